package com.talvefen.app.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.manager.AppManager;

/**
 * Base of the app's screens. Each one is listed with AppManager while it lives, so that
 * AppUtils.exitApp can close them all.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
