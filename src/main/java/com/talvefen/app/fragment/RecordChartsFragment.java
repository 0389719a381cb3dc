/*
 * Shows the CSV rows as a line chart inside a WebView. The rows travel in the arguments Bundle
 * under "file_datas", so a fragment recreated through the no-argument constructor gets them back
 * in onCreateView. initView builds the chart JSON before loading a local HTML page chosen by the
 * column count. When the page finishes loading, it calls the page's createChart function with that
 * JSON. The JSON is inserted directly as a JavaScript object literal.
 */
package com.talvefen.app.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvefen.app.R;
import com.talvefen.app.entity.CsvFileData;
import com.talvefen.app.utils.CsvFile;

import java.util.ArrayList;

/**
 * 波形图
 *
 */
@SuppressLint("ValidFragment")
public class RecordChartsFragment extends Fragment {
	
	// 上下文
	private Context mContext;
	// web
	private WebView webView;
	// csv数据源
	public ArrayList<CsvFileData> fileData;
	// CSV数据类型
	public static int typeNum;
	// 基础布局
	private View baseView;
	
	/**
	 * Used when the system recreates the fragment; the rows come back from its arguments.
	 */
	public RecordChartsFragment() {
		super();
	}

	public RecordChartsFragment(Context mContext, ArrayList<CsvFileData> fileData) {
		super();
		this.mContext = mContext;
		this.fileData = fileData;
		// A static copy of the current type, shared by all instances of this fragment.
		typeNum = CsvFile.getTypeNum();
		Bundle args = new Bundle();
		// The rows must be Serializable to survive the Bundle being saved and restored.
		args.putSerializable("file_datas", fileData);
		setArguments(args);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.fragment_record_charts, null);
		// Context is taken from the host activity, because after recreation the constructor that
		// set it never ran.
		mContext = getActivity();
		fileData = (ArrayList<CsvFileData>) getArguments().getSerializable("file_datas");
		initView();
		return baseView;
	}
	
	private void initView() {
		webView = baseView.findViewById(R.id.barchart_webview);
		webView.getSettings().setAllowFileAccess(true);
		// JavaScript is needed because the chart is created through a javascript: URL call.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// Built before the page loads and captured by the client below, so the JSON is ready when
		// onPageFinished runs.
		String strJson = EchartsDataBean.getInstance().getEchartsLineJson(fileData);
		if (CsvFile.getTypeNum() != 0 && CsvFile.getTypeNum() > 8) {
			webView.loadUrl("file:///android_asset/echart/mytwochart.html");
		} else {
			webView.loadUrl("file:///android_asset/echart/mychart.html");
		}
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps followed links inside this WebView instead of handing them to another app.
				view.loadUrl(url);
				return true;
			}
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        //创建波状图
		    	webView.loadUrl("javascript:createChart('line',"+strJson+");");
		    }
		});
	}
}
