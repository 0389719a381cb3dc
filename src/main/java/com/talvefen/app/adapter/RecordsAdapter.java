/*
 * Lists saved record files as rounded card rows showing each file's name and creation time. All
 * rows switch together between a browse mode, with a tip icon, and an edit mode, with a checkbox
 * per row. The mode comes from setAllEdit. In edit mode each checkbox mirrors the file's
 * getClickBoxStatus, and isItemEnabled reports every row as disabled.
 */
package com.talvefen.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.entity.CsvInfo;
import app.menu.MenuAdapter;

import java.util.ArrayList;

public class RecordsAdapter extends MenuAdapter {

    private ArrayList<CsvInfo> csvInfos;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * This boxed flag is unboxed in getView and isItemEnabled. setAllEdit must give it a
     * non-null value before the list is drawn.
     */
    private Boolean isAllEdit;

    public RecordsAdapter(Context mContext, ArrayList<CsvInfo> csvInfos) {
        this.mContext = mContext;
        inflater = LayoutInflater.from(this.mContext);
        this.csvInfos = csvInfos;
    }

    @Override
    public int getCount() {
        return csvInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return csvInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView fileNameTv;
        TextView fileTimeTv;
        TextView fileNameTitle;
        TextView fileTimeTitle;
        LinearLayout itemLayout;
        View lineView;
        CheckBox cBox;
        ImageView tipLeftImg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_realtime_records_item, null);
            viewHolder = new ViewHolder();
            viewHolder.fileNameTv = convertView.findViewById(R.id.fileNameTv);
            viewHolder.fileTimeTv = convertView.findViewById(R.id.fileTimeTv);
            viewHolder.fileNameTitle = convertView.findViewById(R.id.file_name_title);
            viewHolder.fileTimeTitle = convertView.findViewById(R.id.file_time_title);
            viewHolder.itemLayout = convertView.findViewById(R.id.itemLayout);
            viewHolder.lineView = convertView.findViewById(R.id.lineView);
            viewHolder.cBox = convertView.findViewById(R.id.list_checkbox);
            viewHolder.tipLeftImg= convertView.findViewById(R.id.tipLeftImg);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CsvInfo csvInfo = csvInfos.get(position);

        viewHolder.fileNameTv.setText(csvInfo.getFileName());
        viewHolder.fileTimeTv.setText(csvInfo.getCreateTime());
        // The divider line is hidden above the first row only.
        viewHolder.lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        // A single row is fully rounded. Otherwise the first row is rounded on top, the last at
        // the bottom, and rows between use the plain shape; with three files, rows 0, 1 and 2 get
        // top, middle and bottom.
        if (csvInfos.size() <= 1) {
            viewHolder.itemLayout.setBackgroundResource(R.drawable.param_bg_round);
        } else {
            if (position == 0) {
                viewHolder.itemLayout.setBackgroundResource(R.drawable.param_bg_top);
            } else if (position == (csvInfos.size() - 1)) {
                viewHolder.itemLayout.setBackgroundResource(R.drawable.param_bg_bottom);
            } else {
                viewHolder.itemLayout.setBackgroundResource(R.drawable.param_bg_shape);
            }
        }
        // The titles come from string resources and are set again on every bind.
        viewHolder.fileNameTitle.setText(R.string.record_data_name);
        viewHolder.fileTimeTitle.setText(R.string.record_create_time);
        // Both branches set the visibility of the checkbox and the icon, because a recycled row
        // may come from the other mode.
        if (isAllEdit) {
            viewHolder.cBox.setVisibility(View.VISIBLE);
            viewHolder.tipLeftImg.setVisibility(View.GONE);
            // The check state is taken from the data on each bind, so a visible checkbox never
            // shows another file's state after recycling.
            viewHolder.cBox.setChecked(csvInfo.getClickBoxStatus());
        } else {
            viewHolder.cBox.setVisibility(View.GONE);
            viewHolder.tipLeftImg.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean isItemEnabled(int position) {
        // Rows count as disabled while editing and enabled otherwise.
        return !isAllEdit;
    }

    public void setAllEdit(Boolean isEdit) {
        // Does not redraw; call notifyDataSetChanged so the visible rows switch mode.
        isAllEdit = isEdit;
    }
}
