/*
 * Keeps process-wide Wi-Fi and internet flags in static fields and updates them from each
 * broadcast it receives.
 */
package com.talvefen.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.talvefen.app.utils.WifiAdmin;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Static, so the flags outlive each receiver instance and are shared by every broadcast
     * handled in the process.
     */
    private static boolean isWifiConnected = false;
    private static boolean isInternet = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // 判断WIFI状态
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A disabled Wi-Fi adapter clears the connected flag whatever the action; when Wi-Fi is
        // enabled, only a CONNECTED network-info extra sets it.
        if (wifiManager.isWifiEnabled()) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {

                    if (!isWifiConnected) {
                        isWifiConnected = true;
                    }

                }
            }
        } else {
            isWifiConnected = false;
        }

        // 判断WIFI状态
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // On a network-state change, DISCONNECTED clears the flag and CONNECTED sets it; any
            // other state leaves it as it was.
            if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                isWifiConnected = false;
            } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                if (!isWifiConnected) {
                    isWifiConnected = true;
                }
            }
        }

        // 判断互联网是否链接
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = WifiAdmin.getActiveNetwork(context.getApplicationContext());
            // isInternet is only cleared here, when there is no active network or the active one
            // is not available.
            if (null == networkInfo || !networkInfo.isAvailable()) {
                isInternet = false;
            }

        }

    }

}
