/*
 * Shows an agreement page in a WebView and finishes when the back control is tapped. The page
 * comes from the "url" intent extra when present; otherwise a bundled HTML asset is chosen by the
 * stored language.
 */
package com.talvefen.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.talvefen.app.R;
import com.talvefen.app.db.LocalData;

import app.util.AppUtils;

import org.litepal.crud.DataSupport;

public class UseAgreementActivity extends BaseActivity {
    private Context context;
    private WebView webView;
    private View backButton;
    //初始化布局控件
    private void initViews(){
        // Every view here comes from findViewById, so initViews needs the layout that onCreate
        // sets first.
        webView=this.findViewById(R.id.web_useagreement);
        backButton=this.findViewById(R.id.back_useagreement);
        //设置返回键的事件
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //设置网页视图的浏览事项
        webView.setWebViewClient(new WebViewClient(){

            //API 24
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false from both shouldOverrideUrlLoading variants lets the WebView
                // load tapped links itself. The String variant serves devices below API 24.
                return false;
            }
            //页面开始加载时被调用
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
            }
            //页面加载完成时调用
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return false;
            }

        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }
        });
        //加载网页
        AppUtils.setupWebView(this,webView,"2");
        Bundle extras=this.getIntent().getExtras();
        String url=null;
        // A missing extras bundle and a missing "url" key both fall back to the bundled page.
        if(extras!=null){
            url=extras.getString("url");
        }
        if(url!=null){
            webView.loadUrl(url);
        }else{
            loadDefaultAgreement();
        }
    }

    private void loadDefaultAgreement() {
        String lng = DataSupport.findFirst(LocalData.class).getLanguage();
        String langStr = AppUtils.normalizeString(lng, 1);
        String url = "";
        // Only a normalized language equal to "English", ignoring case, picks the English asset.
        // Every other value gets the Chinese page.
        if (langStr.equalsIgnoreCase("English")) {
            url = "file:///android_asset/agreement/privacy_policy_en.html";
        } else {
            url = "file:///android_asset/agreement/privacy_policy_zh.html";
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_useragreements_webview);
        context=this;//上下文对象
        initViews();
    }
    @Override
    public void onResume() {
        // The stored language is reapplied on every resume, as SplashActivity does.
        super.onResume();
        //在这个调用App的语言
        LocalData localData = DataSupport.findFirst(LocalData.class);
        String s = localData.getLanguage();
        AppUtils.setLanguage(context, s);
    }

}
