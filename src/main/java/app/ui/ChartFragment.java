/*
 * Shows logged CSV rows as a line chart in a WebView. At setup, dataList is turned into chart JSON
 * through EchartsDataBean, and one of two bundled HTML pages is loaded, the two-chart page when
 * CsvLogger reports more than 8 columns. When the page finishes loading, its createChart function
 * is called with that JSON. onCreateView must set rootView before setupWebView, which looks up the
 * WebView inside it.
 */
package app.ui;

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
import com.talvefen.app.entity.EchartsDataBean;

import java.util.ArrayList;

import app.util.CsvLogger;

@SuppressLint("ValidFragment")
public class ChartFragment extends Fragment {

	private WebView webView;
	private View rootView;

	// 数据集合
	public ArrayList<CsvFileData> dataList;

	public ChartFragment(Context context, ArrayList<CsvFileData> dataList) {
		this.dataList = dataList;
	}

	/**
	 * 初始化WebView控件
	 */
	/******************************************************************/
	private void setupWebView() {
		this.webView = rootView.findViewById(R.id.webview);
		// File access and JavaScript are both needed: the page is loaded from android_asset, and
		// the chart is drawn by calling a JavaScript function.
		this.webView.getSettings().setAllowFileAccess(true);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setDefaultTextEncodingName("utf-8");

		// The JSON is built once before loading, so the callback below uses this snapshot of
		// dataList.
		final String json = EchartsDataBean.getInstance().getEchartsLineJson(dataList);
		// 加载assets目录下的图表页面
		if (CsvLogger.getColumnCount() != 0 && CsvLogger.getColumnCount() > 8) {
			webView.loadUrl("file:///android_asset/echart/mytwochart.html");
		} else {
			webView.loadUrl("file:///android_asset/echart/mychart.html");
		}
		// 设置WebViewClient
		webView.setWebViewClient(new WebViewClient() {
			// 页面加载完成后执行
			@Override
			public void onPageFinished(WebView view, String url) {

				// This runs after every page finishes loading, including links followed through
				// shouldOverrideUrlLoading, so createChart is called again for each one.
				webView.loadUrl("javascript:createChart('line'," + json + ");");
			}

			// 如果不需要其他对点击链接事件的处理返回true,否则返回false
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open inside this WebView instead of an external browser; returning true
				// reports that the load was already handled.
				view.loadUrl(url);
				return true;
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_sony_two, null);
		setupWebView();
		return rootView;
	}
}
