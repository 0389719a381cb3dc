/*
 * Collects a Wi-Fi name and password, checks them, and sends them to the service as one
 * "ssid,password" string with command 990006. The SSID field is pre-filled from the phone's
 * current connection. Every problem or result is reported through one tip dialog, whose yes button
 * either just closes it or also opens the system Wi-Fi settings. onServiceMessage turns the
 * service's replies for action status 4001 into those dialogs.
 */
package com.talvefen.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.service.TalvefenService;

import app.dialog.BaseDialog;

import app.util.AppUtils;

public class WifiSetFragment extends Fragment implements View.OnClickListener{

    private Context mContext;

    private View mRootV;

    /**
     * The most recent tip dialog; each showTipDialog call replaces it, and its yes button closes
     * whichever one is stored here.
     */
    private BaseDialog tipDialog;

    private EditText etWifiSSID;

    private EditText etWifiPassword;

    private EditText etWifiConfirm;

    private TextView tvConfirm;

    private TextView tvWifiSSID, tvWifiPassword, tvWifiConfirm, tvNote;

    private Dialog dialog;

    /**
     * Raw SSID from WifiManager, which may still be wrapped in double quotes.
     */
    private String ssid;

    private void initViews(){
        etWifiSSID = mRootV.findViewById(R.id.et_wifi_ssid);
        etWifiPassword = mRootV.findViewById(R.id.et_wifi_password);
        etWifiConfirm = mRootV.findViewById(R.id.et_wifi_confirm);
        tvConfirm = mRootV.findViewById(R.id.tv_confirm_btn);
        tvConfirm.setOnClickListener(this);

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        ssid = wifiManager.getConnectionInfo().getSSID();
        // Values equal to "0x" or containing "unknown ssid" are not put in the field; it stays
        // empty for the user to fill in.
        if (!ssid.equals("0x") && !ssid.contains("unknown ssid")){
            if (ssid.contains("\"")){
                // Drops the first and last characters, e.g. "\"Home\"" becomes Home; this assumes
                // the quotes wrap the name.
                etWifiSSID.setText(ssid.substring(1, ssid.length() - 1));
            } else {
                etWifiSSID.setText(ssid);
            }
        }

        tvWifiSSID = mRootV.findViewById(R.id.tv_wifi_ssid);
        tvWifiPassword = mRootV.findViewById(R.id.tv_wifi_password);
        tvWifiConfirm = mRootV.findViewById(R.id.tv_wifi_confirm);
        tvNote = mRootV.findViewById(R.id.tv_note);
    }

    /**
     * actionType 0 just closes the dialog; 1 first opens the system Wi-Fi settings; other values
     * also just close it. A touch outside the dialog cancels it too.
     */
    private void showTipDialog(final int messageRes, final int actionType){
        tipDialog = new BaseDialog(mContext, R.layout.dialog_tip) {
            @Override
            public void setupViews() {
                TextView textView = findViewById(R.id.tv_tip_message);
                Button btnYes = findViewById(R.id.btn_tip_yes);
                textView.setText(messageRes);
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (actionType){
                            case 0:
                                break;
                            case 1:
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                WifiSetFragment.this.startActivity(intent);
                        }
                        tipDialog.close();
                    }
                });
            }
        };
        tipDialog.setCanceledOnTouchOutside(true);
        tipDialog.show();
    }

    /**
     * Reapplies every label, hint and the button text from the current resources; initViews must
     * have bound the views first or these calls fail.
     */
    public void refreshLocalizedText(){
        tvWifiSSID.setText(getString(R.string.wifi_ssid));
        tvWifiPassword.setText(getString(R.string.wifi_password));
        tvWifiConfirm.setText(getString(R.string.wifi_confirm));
        tvNote.setText(getString(R.string.wifi_note));
        etWifiSSID.setHint(getString(R.string.wifi_ssid_hint));
        etWifiPassword.setHint(getString(R.string.wifi_password_hint));
        etWifiConfirm.setHint(getString(R.string.wifi_confirm_hint));
        tvConfirm.setText(getString(R.string.wifi_confirm_button));

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootV = inflater.inflate(R.layout.f_wifi, null);
        mContext = getActivity();
        MainActivity mActivity = (MainActivity) mContext;
        initViews();
        return mRootV;
    }

    @Override
    public void onClick(View v){
        if (v.getId() == R.id.tv_confirm_btn){
            // Checks run in order and only the first failure is reported: client connection,
            // non-empty SSID, password length 8–16 inclusive (7 fails, 16 passes), allowed
            // characters in SSID then password, then a matching confirmation.
            if (!TalvefenService.isClientConnected()) {
                showTipDialog(R.string.wifi_network_need, 0);
            } else if (etWifiSSID.getText().length() == 0){
                showTipDialog(R.string.wifi_ssid_enter, 0);
            } else if (etWifiPassword.getText().length() < 8 || etWifiPassword.getText().length() > 16){
                showTipDialog(R.string.wifi_password_hint, 0);
            } else if (!AppUtils.isValidText(etWifiSSID.getText().toString())){
                showTipDialog(R.string.wifi_ssid_valid, 0);
            } else if (!AppUtils.isValidText(etWifiPassword.getText().toString())){
                showTipDialog(R.string.wifi_password_valid, 0);
            } else if (!etWifiPassword.getText().toString().equals(etWifiConfirm.getText().toString())){
                showTipDialog(R.string.wifi_confirm_wrong, 0);
            } else {
                AppUtils.showLoadingDialog(mContext, getString(R.string.wifi_sending));
                // The payload joins the fields with a comma, e.g. SSID Home and password abcd1234
                // give "Home,abcd1234".
                AppUtils.sendServiceCommandWithData(mContext, 990006,1,etWifiSSID.getText().toString()+","+
                        etWifiPassword.getText().toString());

                // end the loading
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isLoadingShowing()){
                            AppUtils.dismissLoadingDialog();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Only action status 4001 is handled, and only results "1", "2" and "3"; other values change
     * nothing. Result "3" uses action type 1, so its yes button leads to the Wi-Fi settings.
     */
    public void onServiceMessage(String result, int actionStatus){
        if (actionStatus == 4001){
            if (result.equals("1")){
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                showTipDialog(R.string.wifi_network_need, 0);
            } else if (result.equals("2")){
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                showTipDialog(R.string.wifi_login_success, 0);
            } else if (result.equals("3")){
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                showTipDialog(R.string.wifi_login_error, 1);
            }
        }
    }
}
