package com.talvefen.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.service.TalvefenService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class WifiSetFragmentTest {

    private final List<Intent> sent = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void openWifiTab() throws Exception {
        // The service's place: commands to it are only recorded.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("Service"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void linkDown() throws Exception {
        setLink(false);
    }

    /** The link is up once the service's socket is open; here it is set as the service sets it. */
    private static void setLink(boolean up) throws Exception {
        Field f = TalvefenService.class.getDeclaredField("clientConnected");
        f.setAccessible(true);
        f.setBoolean(null, up);
    }

    private void submit(String ssid, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.et_wifi_ssid)).setText(ssid);
        ((EditText) activity.findViewById(R.id.et_wifi_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_wifi_confirm)).setText(confirm);
        activity.findViewById(R.id.tv_confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tipFor(String ssid, String password, String confirm) {
        submit(ssid, password, confirm);
        return tip();
    }

    private String tip() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_tip_message)).getText().toString();
    }

    @Test
    public void sendsNameAndPasswordAndShowsTheDeviceReply() throws Exception {
        setLink(true);
        submit("MyEsc", "secret12", "secret12");
        assertEquals(1, sent.size());
        assertEquals(990006, sent.get(0).getIntExtra("COMMAND", 0));
        assertEquals(1, sent.get(0).getIntExtra("STATE", 0));
        assertEquals("MyEsc,secret12", sent.get(0).getStringExtra("DATA"));

        AppUtils.sendActivityCommand(activity, 100004, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.wifi_login_success), tip());

        AppUtils.sendActivityCommand(activity, 100004, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.wifi_login_error), tip());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_tip_yes).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void eachFieldCheckGivesItsTipAndSendsNothing() throws Exception {
        assertEquals(activity.getString(R.string.wifi_network_need), tipFor("MyEsc", "secret12", "secret12"));
        setLink(true);
        assertEquals(activity.getString(R.string.wifi_ssid_enter), tipFor("", "secret12", "secret12"));
        assertEquals(activity.getString(R.string.wifi_password_hint), tipFor("MyEsc", "secret1", "secret1"));
        assertEquals(activity.getString(R.string.wifi_password_hint), tipFor("MyEsc", "secret12345678901", "secret12345678901"));
        assertEquals(activity.getString(R.string.wifi_ssid_valid), tipFor("My Esc", "secret12", "secret12"));
        assertEquals(activity.getString(R.string.wifi_password_valid), tipFor("MyEsc", "secret 12", "secret 12"));
        assertEquals(activity.getString(R.string.wifi_confirm_wrong), tipFor("MyEsc", "secret12", "secret13"));
        assertTrue(sent.isEmpty());
    }
}
