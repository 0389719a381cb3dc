/*
 * Shows the CSV rows as a grid table with a header row. The rows come back from the arguments
 * Bundle under "file_datas", so a recreated fragment can rebuild them, and RecordTablesAdapter
 * supplies the cells. Seven header labels always appear. Two more, for power and the capacitor
 * temperature, are looked up and shown only when CsvFile.getTypeNum() is above 8. resetLanguageUI
 * then fills each label from string resources, so the header follows the app's current locale. The
 * order matters: initView must find the views before resetLanguageUI sets their text.
 */
package com.talvefen.app.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.adapter.RecordTablesAdapter;
import com.talvefen.app.entity.CsvFileData;
import com.talvefen.app.utils.CsvFile;

import java.util.ArrayList;

/**
 * 表格页
 *
 */
@SuppressLint("ValidFragment")
public class RecordTablesFragment extends Fragment {
	
	// 上下文
	private Context mContext;
	// GridRView
	private GridView gridRView;
	// adapter
	private RecordTablesAdapter adapter;
	// fileData
	private ArrayList<CsvFileData> fileData;
	// baseView
	private View baseView;
	
	/**
	 * Header labels. frtTV8 and frtTV9 stay null unless the file has the extra columns, and
	 * resetLanguageUI relies on that null.
	 */
	private TextView frtTV1;
	private TextView frtTV2;
	private TextView frtTV3;
	private TextView frtTV4;
	private TextView frtTV5;
	private TextView frtTV6;
	private TextView frtTV7;
	private TextView frtTV8;
	private TextView frtTV9;

	/**
	 * Used when the system recreates the fragment; the rows come back from its arguments.
	 */
	public RecordTablesFragment() {
		super();
	}

	public RecordTablesFragment(Context mContext, ArrayList<CsvFileData> fileData) {
		super();
		this.mContext = mContext;
		this.fileData = fileData;
		Bundle args = new Bundle();
		// The same key is read back in onCreateView, so both must stay in step.
		args.putSerializable("file_datas", fileData);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout's own root layout parameters are not applied.
		baseView = inflater.inflate(R.layout.fragment_record_tables, null);
		// Replaces any context passed to the constructor with the current activity, which is
		// always set here.
		mContext = getActivity();
		fileData = (ArrayList<CsvFileData>) getArguments().getSerializable("file_datas");
		initView();
		return baseView;
	}
	
	private void initView() {
		gridRView = baseView.findViewById(R.id.gridRView);
		// The adapter gets the rows restored from the arguments, not the constructor's list.
		adapter = new RecordTablesAdapter(mContext, fileData);
		gridRView.setAdapter(adapter);
		// 去掉点击效果
		gridRView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// 表格头
		frtTV1 = baseView.findViewById(R.id.frtTV1);
		frtTV2 = baseView.findViewById(R.id.frtTV2);
		frtTV3 = baseView.findViewById(R.id.frtTV3);
		frtTV4 = baseView.findViewById(R.id.frtTV4);
		frtTV5 = baseView.findViewById(R.id.frtTV5);
		frtTV6 = baseView.findViewById(R.id.frtTV6);
		frtTV7 = baseView.findViewById(R.id.frtTV7);
		// The extra headers are looked up only for wider files; otherwise they keep whatever
		// visibility the layout declares.
		if (CsvFile.getTypeNum() != 0 && CsvFile.getTypeNum() > 8) {
			frtTV8 = baseView.findViewById(R.id.frtTV8);
			frtTV9 = baseView.findViewById(R.id.frtTV9);
			// 显示
			frtTV8.setVisibility(View.VISIBLE);
			frtTV9.setVisibility(View.VISIBLE);
		}
		// Must follow the lookups above, since it writes into the labels they found.
		resetLanguageUI();
	}
	
	private void resetLanguageUI() {
		// getString needs the fragment attached, which holds because this runs from onCreateView.
		frtTV1.setText(getString(R.string.rt_record_no));				// 序号
		frtTV2.setText(getString(R.string.voltage));					// 电压
		frtTV3.setText(getString(R.string.current));					// 电流
		frtTV4.setText(getString(R.string.temperature));				// 温度
		frtTV5.setText(getString(R.string.rev_speed));					// 转速
		frtTV6.setText(getString(R.string.accelerator));				// 油门
		frtTV7.setText(getString(R.string.accelerator2));				// Pwmo

		// This null check keeps narrower files, whose extra headers were never looked up, from
		// failing here.
		if (frtTV9 != null) {
			frtTV9.setText(getString(R.string.temp_capacitor));			// 第二个温度
		}
		if (frtTV8 != null) {
			frtTV8.setText(getString(R.string.power));					// 功率
		}
	}
	
	@Override
	public void onResume() {
		// Adds nothing beyond the superclass behaviour.
		super.onResume();
	}
}
