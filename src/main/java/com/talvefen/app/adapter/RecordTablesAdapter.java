/*
 * Fills the rows of a data table from a list of CsvFileData, one row per entry, with each cell a
 * TextView bound from one string getter. Rows are striped by position. The two optional columns W
 * and T2 appear only for entries that carry both values.
 */
package com.talvefen.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.entity.CsvFileData;

import java.util.ArrayList;

public class RecordTablesAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Only a reference to the caller's list is kept and it is read by index on every bind, so
     * changes to it show after notifyDataSetChanged.
     */
    private ArrayList<CsvFileData> fileData;

    public RecordTablesAdapter(Context mContext, ArrayList<CsvFileData> fileData) {
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
        this.fileData = fileData;
    }

    @Override
    public int getCount() {
        return fileData.size();
    }

    @Override
    public Object getItem(int position) {
        return fileData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Cells of one table row; sVaLue is filled from getI_str.
     */
    class ViewHolder {
        TextView dataNo;
        TextView vValue;
        TextView aValue;
        TextView wValue;
        TextView t2Value;
        TextView tValue;
        TextView rValue;
        TextView sVaLue;
        TextView oValue;
        LinearLayout rclayout;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_record_tables_item, null);
            viewHolder = new ViewHolder();
            viewHolder.dataNo = convertView.findViewById(R.id.dataNo);
            viewHolder.vValue = convertView.findViewById(R.id.vValue);
            viewHolder.aValue = convertView.findViewById(R.id.aValue);
            viewHolder.wValue = convertView.findViewById(R.id.wValue);
            viewHolder.t2Value = convertView.findViewById(R.id.t2Value);
            viewHolder.tValue = convertView.findViewById(R.id.tValue);
            viewHolder.rValue = convertView.findViewById(R.id.rValue);
            viewHolder.sVaLue = convertView.findViewById(R.id.sVaLue);
            viewHolder.oValue = convertView.findViewById(R.id.oValue);
            viewHolder.rclayout = convertView.findViewById(R.id.rclayout);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row reuses its holder. Every cell is rebound below, so no text from the
            // earlier position stays, except in W and T2, which are hidden when absent.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CsvFileData itemData = fileData.get(position);

        viewHolder.dataNo.setText(itemData.getNoStr());
        viewHolder.vValue.setText(itemData.getV_str());
        viewHolder.aValue.setText(itemData.getA_str());
        viewHolder.tValue.setText(itemData.getT_str());
        viewHolder.rValue.setText(itemData.getR_str());
        viewHolder.sVaLue.setText(itemData.getI_str());
        viewHolder.oValue.setText(itemData.getO_str());
        // The W and T2 columns are made visible and filled only when both values are non-null,
        // and hidden otherwise.
        if (itemData.getT_str2() != null && itemData.getW_str() != null) {
            viewHolder.wValue.setVisibility(View.VISIBLE);
            viewHolder.t2Value.setVisibility(View.VISIBLE);
            viewHolder.wValue.setText(itemData.getW_str());
            viewHolder.t2Value.setText(itemData.getT_str2());
        } else {
            viewHolder.wValue.setVisibility(View.GONE);
            viewHolder.t2Value.setVisibility(View.GONE);
        }
        // Odd positions are gray and even ones white, so rows 0, 1 and 2 are white, gray and
        // white.
        if (position % 2 != 0) {
            setTextViewBg(viewHolder, R.drawable.square_gray_bg);
        } else {
            setTextViewBg(viewHolder, R.drawable.square_white_bg);
        }
        return convertView;
    }

    /**
     * Sets the same background on all nine cells, including W and T2 while hidden, so a recycled
     * row shows the right stripe when those columns appear again.
     */
    private void setTextViewBg(ViewHolder viewHolder, int backGR) {
        viewHolder.dataNo.setBackgroundResource(backGR);
        viewHolder.vValue.setBackgroundResource(backGR);
        viewHolder.aValue.setBackgroundResource(backGR);
        viewHolder.tValue.setBackgroundResource(backGR);
        viewHolder.rValue.setBackgroundResource(backGR);
        viewHolder.sVaLue.setBackgroundResource(backGR);
        viewHolder.oValue.setBackgroundResource(backGR);
        viewHolder.wValue.setBackgroundResource(backGR);
        viewHolder.t2Value.setBackgroundResource(backGR);
    }


}
