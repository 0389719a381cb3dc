package com.talvefen.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvefen.app.R;
import com.talvefen.app.fragment.MainFragment;
import com.talvefen.app.fragment.WelcomeFragment;

import app.util.AppUtils;

/**
 * Hosts the welcome screen and, once a tab is chosen, the main screen. Device messages come as
 * local "Activity" broadcasts (COMMAND, STATE, DATA) and go on to MainFragment's handler under the
 * codes it switches on.
 */
public class MainActivity extends BaseActivity {

    private Handler handler;
    private int currentTab;
    private MainFragment mainFragment;

    private final BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("COMMAND", 0);
            int state = intent.getIntExtra("STATE", 0);
            int what;
            int arg1 = state;
            switch (command) {
                case 99999:
                    what = 99999;
                    break;
                case 100000:
                case 100009:
                    what = 110000;
                    break;
                case 100001:
                    // 0 param data, 1..3 write done / error / device info, 8 read acked
                    what = state == 0 ? 110001 : state == 8 ? 110003 : 110002;
                    arg1 = state == 0 || state == 8 ? 0 : state - 1;
                    break;
                case 100002:
                    what = 210001;
                    break;
                case 100003:
                    what = 310001;
                    break;
                case 100004:
                    what = 410001;
                    break;
                default:
                    return;
            }
            // Dropped while MainFragment is not created; obj is never null.
            if (handler != null) {
                handler.obtainMessage(what, arg1, 0,
                        AppUtils.normalizeString(intent.getStringExtra("DATA"), 1)).sendToTarget();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each instance starts on its first page; the last one's fragments are not restored, as
        // the tabs' container lies inside MainFragment's view.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // Registered here, not in onResume: a broadcast sent while none is registered is dropped.
        LocalBroadcastManager.getInstance(this).registerReceiver(activityReceiver, new IntentFilter("Activity"));
        onSelected(0);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activityReceiver);
        super.onDestroy();
    }

    /**
     * Tab switches are on the back stack; Back leaves the screen instead of emptying the tab area.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    protected void showPage(Fragment page) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, page).commitAllowingStateLoss();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Opens the main screen on the given tab, or switches tab when it is already shown.
     */
    public void setCurrentTab(int tab) {
        currentTab = tab;
        if (mainFragment != null) {
            mainFragment.showTab(tab);
        } else {
            showPage(mainFragment = new MainFragment());
        }
    }

    /**
     * State 1 (link lost) goes back to the welcome screen.
     */
    public void setConnectState(int state) {
        if (state == 1 && mainFragment != null) {
            mainFragment.removeFragments();
            onSelected(0);
        }
    }

    public void onDeviceConnected(int tab) {
        setCurrentTab(tab);
    }

    /**
     * Shows this screen's first page: the welcome screen here.
     */
    public void onSelected(int page) {
        mainFragment = null;
        handler = null;
        showPage(new WelcomeFragment());
    }

    public void refreshData() {
        if (mainFragment != null) {
            mainFragment.refreshLocalizedText();
        }
    }
}
