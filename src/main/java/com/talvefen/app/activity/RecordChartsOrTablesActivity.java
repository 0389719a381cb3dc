/*
 * Shows one record file as either a chart page or a table page, switched by two tabs. Both
 * fragments are built once from the same row list and added to the same container. After that they
 * are only shown or hidden, so each keeps its state while the other tab is up.
 */
package com.talvefen.app.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.entity.CsvFileData;

import java.util.ArrayList;

import app.ui.ChartFragment;
import app.ui.GridFragment;

/**
 * 记录文件的曲线图和表格: the rows come in the extra "file_datas", the column count from
 * CsvLogger.readCsv just before.
 */
public class RecordChartsOrTablesActivity extends BaseActivity implements View.OnClickListener {
    private Fragment chartFragment, gridFragment;
    private TextView tabChart, tabTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments take their data in the constructor and cannot be restored by the framework.
        super.onCreate(null);
        setContentView(R.layout.activity_record_charts_or_tables);
        // The cast is unchecked, and a missing extra gives null, which both fragments then receive
        // as it is.
        ArrayList<CsvFileData> fileDatas = (ArrayList<CsvFileData>) getIntent().getSerializableExtra("file_datas");
        chartFragment = new ChartFragment(this, fileDatas);
        gridFragment = new GridFragment(this, fileDatas);
        // Both fragments go into the one container in a single transaction, and the table is
        // hidden in that same transaction so it never shows over the chart.
        getFragmentManager().beginTransaction().add(R.id.record_content, chartFragment)
                .add(R.id.record_content, gridFragment).hide(gridFragment).commit();
        tabChart = findViewById(R.id.tab_chart);
        tabTable = findViewById(R.id.tab_table);
        tabChart.setOnClickListener(this);
        tabTable.setOnClickListener(this);
        findViewById(R.id.back_record).setOnClickListener(this);
        showTab(true);
    }

    private void showTab(boolean chart) {
        getFragmentManager().beginTransaction().show(chart ? chartFragment : gridFragment)
                .hide(chart ? gridFragment : chartFragment).commit();
        // The picked tab gets the tab_selected background with tab_text_selected text; the other
        // tab gets tab_normal with tab_selected as its text colour.
        tabChart.setBackgroundColor(getResources().getColor(chart ? R.color.tab_selected : R.color.tab_normal));
        tabChart.setTextColor(getResources().getColor(chart ? R.color.tab_text_selected : R.color.tab_selected));
        tabTable.setBackgroundColor(getResources().getColor(chart ? R.color.tab_normal : R.color.tab_selected));
        tabTable.setTextColor(getResources().getColor(chart ? R.color.tab_selected : R.color.tab_text_selected));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_record) {
            finish();
        } else {
            // Any click other than back comes from one of the two tabs, so the chart shows only
            // when the id is tab_chart.
            showTab(v.getId() == R.id.tab_chart);
        }
    }
}
