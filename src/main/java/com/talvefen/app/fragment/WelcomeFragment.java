/*
 * Shows the welcome screen that starts a scan for the host device and routes the user onward based
 * on what the service reports. A press on start (with Wi-Fi connected) runs startScan, which sends
 * command 990000 and plays the radar animation. Four seconds later it checks TalvefenService and
 * switches MainActivity to tab 0 or tab 1, or shows an error. The main-thread handler and a
 * one-shot Timer share the job of clearing the status line after a delay. The options panel and
 * its reserve switch read and write the "on"/"off" flag in the first SetInfo row through LitePal.
 */
package com.talvefen.app.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.activity.SettingsActivity;
import com.talvefen.app.db.LocalData;
import com.talvefen.app.db.SetInfo;
import com.talvefen.app.service.TalvefenService;
import com.talvefen.app.utils.StatusBarTool;
import com.talvefen.app.widget.RadarView;
import com.suke.widget.SwitchButton;

import java.util.Timer;
import java.util.TimerTask;

import app.device.DeviceMessageHandler;

import app.util.AppUtils;
import app.util.SharedPrefsUtils;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.litepal.crud.DataSupport;

public class WelcomeFragment extends Fragment implements View.OnClickListener{

    /**
     * Root of the inflated layout; every findViewById in initViews searches it, so onCreateView
     * must set it before initViews runs.
     */
    private View mRootV;

    private Context mContext;

    private TextView tvTitle, tvSubTitle, tvHint;

    private Button btnSettings;

    private FrameLayout flOverlay;

    private LinearLayout statusBar;

    /**
     * Holds the single pending status-clearing task; startTimeout and cancelTimer keep at most one
     * scheduled at a time.
     */
    private Timer timer;

    private Button btnStart;

    private RelativeLayout rltDetailHeader;

    private ExpandableLayout expLayOption;

    private Button btnExpand;

    private TextView tvErrorInfo, tvStatusInfo;

    private SwitchButton checkBoxReserve;

    private AnimationDrawable animationDrawable;

    private ImageView imvScanBackground, ivDot;

    /**
     * The hosting activity, cast from getActivity() in onCreateView; scan results and the overlay
     * use it to switch tabs.
     */
    private MainActivity mActivity;

    private RadarView radarView;

    // 1: show the given status text, 2: clear the status after a timeout
    Handler handler = new Handler() {
        // The Handler is created on the thread that builds the fragment, so the Timer thread posts
        // message 2 here rather than touching views itself.
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    if (tvStatusInfo != null){
                        String text = (String) msg.obj;
                        if (text != null){
                            tvStatusInfo.setText(text);
                        }
                    }
                    break;
                case 2:
                    // showStatus("") also hides the error line, so a timeout clears an error shown
                    // by showError as well.
                    showStatus("");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void initViews(){

        // On KitKat and later a placeholder view takes the status bar's height so the content
        // starts below the system bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBar = mRootV.findViewById(R.id.main_task_bar);
            statusBar.setVisibility(View.VISIBLE);
            //设置虚拟状态栏的高度
            ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            layoutParams.height = StatusBarTool.getStatusBarHeight(mContext, 1);
            // 6.0以下，设置状态栏背景颜色
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                statusBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.talvefen_blue));
            }
        }

        tvTitle = mRootV.findViewById(R.id.tv_title);
        tvSubTitle = mRootV.findViewById(R.id.tv_sub_title);
        tvHint = mRootV.findViewById(R.id.tv_description);
        btnSettings = mRootV.findViewById(R.id.btn_settings);
        flOverlay = mRootV.findViewById(R.id.fl_overlay);
        btnStart = mRootV.findViewById(R.id.btn_start);

        tvStatusInfo = mRootV.findViewById(R.id.tv_status_info);

        tvErrorInfo = mRootV.findViewById(R.id.tv_error_info);

        imvScanBackground = mRootV.findViewById(R.id.scan_anim);

        ivDot = mRootV.findViewById(R.id.iv_dot);

        radarView = mRootV.findViewById(R.id.radar_view);

        flOverlay.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        // The scan background's drawable must be an AnimationDrawable for this cast; it starts
        // animating as soon as the views are bound.
        animationDrawable = (AnimationDrawable) imvScanBackground.getDrawable();
        animationDrawable.start();

        // reset the realtime fragment mode
        if (SharedPrefsUtils.getStringPref(mContext, "realTimeFragmentKey", null) != null && !SharedPrefsUtils.getStringPref(
                mContext, "realTimeFragmentKey", null).equals("false") ) {
            SharedPrefsUtils.removePref(mContext, "realTimeFragmentKey");
            SharedPrefsUtils.putStringPref(mContext, "realTimeFragmentKey", "false");
        }

        rltDetailHeader = mRootV.findViewById(R.id.rlt_detail_header);
        rltDetailHeader.setOnClickListener(this);
        expLayOption = mRootV.findViewById(R.id.exp_lay_option);
        btnExpand = mRootV.findViewById(R.id.btn_expand);
        btnExpand.setOnClickListener(this);

        checkBoxReserve = mRootV.findViewById(R.id.checkbox_reserve);
        checkBoxReserve.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Sets the reserve flag on the first SetInfo row to "on" or "off" to match the
                // switch.
                SetInfo setInfo = DataSupport.findFirst(SetInfo.class);
                if (isChecked){
                    setInfo.setReserve_1("on");
                }else {
                    setInfo.setReserve_1("off");
                }
                // Reads the stored row again before the change is written: if it already has a
                // non-empty reserve value, the row with id 1 is updated; otherwise the object is
                // saved as a new row.
                if (!AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getReserve_1(), 1).equals("")){
                    setInfo.update(1);
                }else {
                    setInfo.save();
                }
            }
        });
    }

    /**
     * Stops the radar sweep and scales the centre dot back in; this undoes startRadar once a scan
     * ends.
     */
    private void resetRadar(){
        radarView.stop();
        animateRadarIn();
    }

    /**
     * Timeline: at 0 ms the command is sent, controls are dimmed and disabled, and the dot
     * shrinks. At 300 ms the radar starts. At 4000 ms the outcome is chosen and controls are
     * restored. At 12000 ms startTimeout clears the status.
     */
    private void startScan() {
        DeviceMessageHandler.setMode("welcome");
        AppUtils.sendServiceCommand(mContext, 990000, 0);
        startRadar();
        showStatus(getString(R.string.loaded_scanning_server));
        btnStart.setEnabled(false);
        btnStart.setAlpha(0.5f);
        flOverlay.setEnabled(false);
        flOverlay.setAlpha(0.5f);
        checkBoxReserve.setEnabled(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            // Order matters: an active service mode wins over a connected client, and only when
            // neither holds is the host error shown.
            if (TalvefenService.isModeActive()) {
                AppUtils.sendServiceCommand(mContext, 990001, 0);
                if (mActivity != null)
                    mActivity.setCurrentTab(0);
                // The loading dialog is closed after 3 s by a separate Handler, so onDestroy's
                // removeCallbacksAndMessages does not cancel that step.
                AppUtils.showLoadingDialog(mContext, getString(R.string.loading_sending));
                // end the loading
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isLoadingShowing()){
                            AppUtils.dismissLoadingDialog();
                        }
                    }
                }, 3000);
            }

            else if (TalvefenService.isClientConnected()) {
                if (mActivity != null)
                    mActivity.setCurrentTab(1);
            }
            else {
                showError(getString(R.string.error_host), getString(R.string.error_host_detail));
            }
            resetRadar();
            btnStart.setEnabled(true);
            btnStart.setAlpha(1f);
            flOverlay.setEnabled(true);
            flOverlay.setAlpha(1f);
            checkBoxReserve.setEnabled(true);
            // Keeps the outcome or error visible for 8 s before message 2 clears it.
            startTimeout(8000);
            }
        }, 4000);
    }

    private void stopScan(){
        // Switches MainActivity to tab 0 after 200 ms; if mActivity is null, nothing happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null)
                    mActivity.setCurrentTab(0);
            }
        }, 200);
        btnStart.setEnabled(false);
        btnStart.setAlpha(0.5f);
    }

    private void cancelTimer(){
        if (timer != null){
            timer.cancel();
            timer = null;
            handler.removeMessages(100);
        }
    }

    /**
     * Any earlier timer is cancelled first, so a new call restarts the countdown instead of adding
     * a second one; for example, 4000 means the status clears 4 s after the last call.
     */
    private void startTimeout(int delayMillis) {
        if (timer != null){
            cancelTimer();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(2);
            }
        }, delayMillis);
    }

    /**
     * Reloads the fixed texts from resources so they follow the language set in onResume.
     */
    private void refreshTexts() {
        tvTitle.setText(R.string.welcome_title);
        tvSubTitle.setText(R.string.welcome_instruction);
        tvHint.setText(R.string.welcome_note);
        btnStart.setText(R.string.start_scan);

        //after refresh the text, reset the status
        showStatus("");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters from XML are not
        // applied against the container.
        mRootV = inflater.inflate(R.layout.f_welcome,null);
        mContext = getActivity();
        mActivity = (MainActivity) mContext;
        initViews();
        // On tablets where AppUtils.getScreenDimension returns more than 414, the options panel
        // width is capped at 414 dp; the cast assumes its parent is a LinearLayout.
        if (AppUtils.isTablet(mContext) && AppUtils.getScreenDimension(mContext, 0, 1) > 414) {
            ViewGroup.LayoutParams layoutParams = expLayOption.getLayoutParams();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            params.width = AppUtils.dpToPx(mContext, 414);
            expLayOption.setLayoutParams(params);
        }

        return mRootV;
    }

    @Override
    public void onDestroy() {
        // Cancels the pending timeout and the scan's and overlay's delayed steps, so none of them
        // runs after the fragment is gone.
        super.onDestroy();
        if (timer != null){
            cancelTimer();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen: resets the network info, reapplies the stored
        // language, then refreshes the texts.
        DeviceMessageHandler.resetNetInfo();
        // init the text for language
        AppUtils.setLanguage(mContext, DataSupport.findFirst(LocalData.class).getLanguage());
        refreshTexts();
        // while the switch is off, show the options for a short time
        if (AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getReserve_1(), 1).equals("off")){
            expLayOption.expand();
            updateExpandButton(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (expLayOption.isExpanded()){
                        expLayOption.collapse();
                        updateExpandButton(false);
                    }
                }
            }, 4500);
        }

        // Syncs the switch with the stored flag; any value other than "on", including an empty
        // one, leaves it unchecked.
        checkBoxReserve.setChecked(AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getReserve_1(), 1).equals("on"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                // Without Wi-Fi no scan starts; the prompt is shown for 4 s instead.
                if (TalvefenService.isWifiConnected()) {
                    startScan();
                }
                else{
                    showStatus(getString(R.string.please_select_wifi));
                    startTimeout(4000);
                }
                break;
            case  R.id.fl_overlay:
                stopScan();
                break;
            case R.id.btn_settings:
                // Settings opens only when AppUtils.isNotFastClick() returns true.
                if (AppUtils.isNotFastClick()){
                    Intent intent = new Intent(mContext, SettingsActivity.class);
                    startActivity(intent);
                    mActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
                break;
            // The header only collapses the panel; opening it is left to the expand button.
            case R.id.rlt_detail_header:
                if (expLayOption.isExpanded()){
                    expLayOption.collapse();
                }
                updateExpandButton(expLayOption.isExpanded());
                break;
            case R.id.btn_expand:
                if (!expLayOption.isExpanded()){
                    expLayOption.expand();
                }
                else {
                    expLayOption.collapse();
                }
                updateExpandButton(expLayOption.isExpanded());
                break;
        }
    }

    /**
     * Error mode: the error line becomes visible and the status text, here the detail message, is
     * left-aligned; showStatus reverses both.
     */
    private void showError(String error, String status){
        tvErrorInfo.setText(error);
        tvErrorInfo.setVisibility(View.VISIBLE);
        tvStatusInfo.setText(status);
        tvStatusInfo.setGravity(Gravity.LEFT);
    }

    private void updateExpandButton(boolean expand){
        if (expand){
            btnExpand.setBackgroundResource(R.drawable.up_arrow);
        }
        else {
            btnExpand.setBackgroundResource(R.drawable.down_arrow);
        }
    }

    private void showStatus(String text){
        tvErrorInfo.setVisibility(View.GONE);
        tvStatusInfo.setText(text);
        tvStatusInfo.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Scales the dot from 0 to 1 over 300 ms; returns early if either view was not bound.
     */
    private void animateRadarIn() {
        if (imvScanBackground == null || ivDot == null)
            return;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(ivDot, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(ivDot, "scaleY", 0f, 1f),
                ObjectAnimator.ofFloat(imvScanBackground, "translationY", 0, 0));
        set.setDuration(300).start();
    }

    private void animateRadarOut() {
        if (imvScanBackground == null || ivDot == null)
            return;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(ivDot, "scaleX", 1f, 0f),
                ObjectAnimator.ofFloat(ivDot, "scaleY", 1f, 0f),
                ObjectAnimator.ofFloat(imvScanBackground, "translationY", 0, 0));
        set.setDuration(300).start();
    }

    /**
     * The 300 ms delay matches animateRadarOut's duration, so the sweep starts after the dot has
     * shrunk; isAdded() skips the start if the fragment was detached in the meantime.
     */
    private void startRadar() {
        animateRadarOut();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (radarView != null && isAdded()) {
                    radarView.start();
                }
            }
        }, 300);
    }
}
