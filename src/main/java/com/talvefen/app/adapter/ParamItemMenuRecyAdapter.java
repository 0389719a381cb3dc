/*
 * Adapter for a strip of parameter values shown in a HorRecyclerView. Each item shows one
 * ValueRange's text and forwards clicks, with its position, to the registered ItemClickListener.
 * As an ItemViewProvider it gives the most recently inflated item view and restyles holders on
 * request: large primary-colored text for the highlighted state and small gray text otherwise.
 */
package com.talvefen.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvefen.app.R;
import com.talvefen.app.entity.ValueRange;
import com.talvefen.app.widget.HorRecyclerView;

import java.util.List;

public class ParamItemMenuRecyAdapter extends RecyclerView.Adapter<ParamItemMenuRecyAdapter.ValueHolder> implements HorRecyclerView.ItemViewProvider {
    private ItemClickListener itemClickListener;
    private List<ValueRange> values;
    /**
     * Last view made by onCreateViewHolder; null until the first holder is created.
     */
    private View currentView;

    private Context context;

    public ParamItemMenuRecyAdapter(Context context, List<ValueRange> values) {
        this.context = context;
        this.values = values;
    }

    @Override
    public View getItemView() {
        return currentView;
    }

    //选中的条目高亮放大，其他条目恢复默认
    @Override
    public void setItemHighlighted(boolean isInit, int pos, RecyclerView.ViewHolder holder, int item) {
        // Only isInit chooses the style. True gives 12 sp text in the primary color and false
        // gives 10 sp text in weak gray; pos and item do not change the result.
        if (isInit) {
            ParamItemMenuRecyAdapter.ValueHolder valueHolder = (ParamItemMenuRecyAdapter.ValueHolder) holder;
            valueHolder.textView.setTextSize(12);
            valueHolder.textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            ParamItemMenuRecyAdapter.ValueHolder valueHolder = (ParamItemMenuRecyAdapter.ValueHolder) holder;
            valueHolder.textView.setTextSize(10);
            valueHolder.textView.setTextColor(ContextCompat.getColor(context, R.color.my_gray_weak));
        }
    }

    static class ValueHolder extends RecyclerView.ViewHolder {
        TextView textView;

        ValueHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_horrecyclrtabvalue);
        }
    }


    @Override
    public void onBindViewHolder(final ParamItemMenuRecyAdapter.ValueHolder holder, final int position) {
        // The click listener captures the bound position. It is replaced on every rebind, so a
        // recycled view reports its new position.
        holder.textView.setText(values.get(position).getValue());
        //给条目加点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before setItemClickListener is called are dropped.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.itemView, position);
                }
            }
        });
    }

    @Override
    public ParamItemMenuRecyAdapter.ValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        currentView = inflater.inflate(R.layout.item_horrecyclertab_value, parent, false);
        return new ParamItemMenuRecyAdapter.ValueHolder(currentView);
    }

    public void setItemClickListener(ParamItemMenuRecyAdapter.ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;//得到点击的监听传回给要使用这个的activity或fragment
    }

    //点击后将点击的Position回传
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }
}
