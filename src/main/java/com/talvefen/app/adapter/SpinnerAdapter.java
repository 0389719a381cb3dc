/*
 * Shows a list of strings in a spinner. The closed spinner uses the platform simple_spinner_item
 * with 13 sp red text, and the open drop-down uses the app's spinner_item layout. Both views read
 * from the same list that is handed to the base ArrayAdapter.
 */
package com.talvefen.app.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvefen.app.R;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter {
    private Context mContext;

    private ArrayList<String> dataList;

    public SpinnerAdapter(Context context, ArrayList<String> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        this.mContext = context;
        this.dataList = list;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.spinner_item, parent, false);
        }

        // Positions past the end of the list leave the view as it was inflated or recycled.
        if (position < dataList.size()) {
            String string = dataList.get(position);
            TextView textView = view.findViewById(R.id.item_value);
            textView.setText(string);
        }
        return view;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        if (position < dataList.size()) {
            String string = dataList.get(position);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(string);
            // Size and color are applied only to the closed spinner view; drop-down rows keep the
            // styling of spinner_item.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setTextColor(mContext.getResources().getColor(R.color.main_red));
        }
        return view;
    }



}
