/*
 * Shows logged CSV rows in a GridView under a row of header labels. RecordTablesAdapter binds
 * dataList to the grid, and seven fixed headers get their text from string resources. Two extra
 * headers are looked up and shown only when CsvLogger reports more than 8 columns; otherwise their
 * fields stay null. onCreateView replaces the stored context with the host activity before
 * initViews, so the adapter is built with the activity.
 */
package app.ui;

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

import java.util.ArrayList;

import app.util.CsvLogger;

@SuppressLint("ValidFragment")
public class GridFragment extends Fragment {

	private GridView gridView;
    private TextView label3;
    private TextView label1;
    private TextView label2;
    private TextView label4;
    private TextView label5;
    private TextView label6;
    private TextView label7;

	private TextView optionalLabel2;

	private TextView optionalLabel1;
	private View rootView;

	/**
	 * Built in initViews from the context and dataList current at that time.
	 */
	private RecordTablesAdapter adapter;

	// 上下文
	private Context context;

	// 数据集合
	private ArrayList<CsvFileData> dataList;

	public GridFragment(Context context, ArrayList<CsvFileData> dataList) {
		// This value is replaced by getActivity() in onCreateView before any view uses it.
		this.context = context;
		this.dataList = dataList;
	}

	/**
	 * 初始化GridView控件
	 */
	/******************************************************************/
	private void initViews() {
		this.gridView = rootView.findViewById(R.id.gridview);

		// 初始化一个适配器
		this.adapter = new RecordTablesAdapter(this.context, dataList);
		// 添加一个gridview的显示适配器
		this.gridView.setAdapter(adapter);
		// 去除默认选中背景
		this.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        this.label1 = rootView.findViewById(R.id.label1);
        this.label2 = rootView.findViewById(R.id.label2);
        this.label3 = rootView.findViewById(R.id.label3);
        this.label4 = rootView.findViewById(R.id.label4);
        this.label5 = rootView.findViewById(R.id.label5);
        this.label6 = rootView.findViewById(R.id.label6);
        this.label7 = rootView.findViewById(R.id.label7);
		// With 8 or fewer columns the optional labels are never looked up, so their fields stay
		// null and bindLabels skips them. With 10 columns, for example, both are found and made
		// visible.
		if (CsvLogger.getColumnCount() != 0) {
			if (CsvLogger.getColumnCount() > 8) {
				this.optionalLabel1 = rootView.findViewById(R.id.optional_label1);
				this.optionalLabel2 = rootView.findViewById(R.id.optional_label2);

				this.optionalLabel1.setVisibility(View.VISIBLE);
				this.optionalLabel2.setVisibility(View.VISIBLE);
			}
		}

        bindLabels();
	}

	private void bindLabels() {
        // getString needs the fragment to be attached; this runs from onCreateView, where it is.
        label1.setText(getString(R.string.num));
        label2.setText(getString(R.string.time));
        label3.setText(getString(R.string.Engine_speed));
        label4.setText(getString(R.string.channel_output));
        label5.setText(getString(R.string.duty_cycle));
        label6.setText(getString(R.string.Battery_voltage));
        label7.setText(getString(R.string.T));

		// These null checks cover the case where initViews skipped the lookup because there were 8
		// or fewer columns.
		if (optionalLabel2 != null)
        optionalLabel2.setText(getString(R.string.Esc_Phase_Advance));
		if (optionalLabel1 != null)
        optionalLabel1.setText(getString(R.string.ESC_TEMP));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_sony_grid, null);
		// The host activity is taken here so the adapter created in initViews uses it instead of
		// the constructor's context.
		this.context = getActivity();
		initViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
