/*
 * Supplies the option rows for one parameter's selector grid: each row shows the text of one
 * ValueRange. The row whose index equals the stored position is drawn in the red highlight color,
 * and all others use the normal text color. The owner picks the highlighted row through
 * setPosition and must then call notifyDataSetChanged, since setting the position alone redraws
 * nothing.
 */
package com.talvefen.app.adapter;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.entity.ValueRange;

import java.util.List;

public class ParamItemMenuAdapter extends BaseAdapter {
    private List<ValueRange> itemValueList;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Index of the highlighted row; it starts at 0, so the first option is highlighted until
     * setPosition is called.
     */
    private int mPosition;

    public ParamItemMenuAdapter(Context context, List<ValueRange> items) {
        this.mContext = context;
        this.itemValueList = items;
        inflater = LayoutInflater.from(mContext);
    }


    @Override
    public int getCount() {
        return itemValueList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemValueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder ;
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_param_settings_menu_item, null);
            viewHolder = new ViewHolder();
            viewHolder.menuItemValue = view.findViewById(R.id.param_settings_menu_item);
            view.setTag(viewHolder );
        }else{
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.menuItemValue.setText(itemValueList.get(position).getValue());

        // Both branches set a color because a recycled row may still carry the highlight from its
        // previous position.
        if (this.mPosition == position) {
            //当前选中的项显示为红色
            viewHolder.menuItemValue.setTextColor(ContextCompat.getColor(mContext,R.color.main_red));

        } else {
            viewHolder.menuItemValue.setTextColor(ContextCompat.getColor(mContext,R.color.text_color));
        }
        return view;
    }

    public void setPosition(int position){
        this.mPosition = position;
    }

     class ViewHolder {
        TextView menuItemValue;
    }

}
