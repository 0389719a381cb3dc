/*
 * Robolectric tests of the Wi-Fi settings tab, which checks a network name, a password and its
 * confirmation, then asks the service to pass them to the device. Before each test, a
 * LocalBroadcastManager receiver records every "Service" intent, so a test can prove that nothing
 * was sent. The activity is opened on tab 3. setLink writes the service's static clientConnected
 * flag by reflection, letting the validation test pass the link check without a socket. The @After
 * hook clears that flag again. The end-to-end test instead runs the real service against an
 * EscStandIn server and reads back the name and password that server accepted.
 */
package com.talvefen.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.util.AppUtils;
import device.EscStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiSetFragmentTest {

    /**
     * Filled on the main looper as "Service" broadcasts arrive; the validation test requires it to
     * stay empty.
     */
    private final List<Intent> sent = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void openWifiTab() throws Exception {
        // Commands to the service are recorded.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("Service"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after switching tabs lets the Wi-Fi fragment attach, so its views can be found by
        // id.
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
        // The field is static, so the instance argument is null.
        f.setBoolean(null, up);
    }

    private void submit(String ssid, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.et_wifi_ssid)).setText(ssid);
        ((EditText) activity.findViewById(R.id.et_wifi_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_wifi_confirm)).setText(confirm);
        // The click only queues the check's work; idling runs it, so the dialog exists when tip()
        // reads it.
        activity.findViewById(R.id.tv_confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tipFor(String ssid, String password, String confirm) {
        submit(ssid, password, confirm);
        return tip();
    }

    private String tip() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_tip_message);
        // Gives an empty string when the latest dialog has no tip message view.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void sendsNameAndPasswordToTheDeviceAndShowsItsReply() throws Exception {
        EscStandIn esc = new EscStandIn(0);
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(esc.getPort()));
        // Unlike the validation test, this one needs a live service, created after the properties
        // are set so it targets the local server.
        ServiceController<TalvefenService> service = Robolectric.buildService(TalvefenService.class).create();
        try {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
            // Sends command 990000 with value 0, the same call TalvefenServiceTest's connect makes
            // to bring up the link.
            AppUtils.sendServiceCommand(activity, 990000, 0);
            await(TalvefenService::isClientConnected);

            submit("MyEsc", "secret12", "secret12");
            // The reply comes back over the socket, so the test waits rather than idling once.
            await(() -> tip().equals(activity.getString(R.string.wifi_login_success)));
            assertEquals("MyEsc", esc.getApName());
            // EscStandIn only stores a name and password after accepting an AT+AP line with four
            // fields, a non-empty name and a password of at least 8 characters.
            assertEquals("secret12", esc.getApPassword());
        } finally {
            service.destroy();
            esc.close();
        }
    }

    /** Moves the clock the service's poll loop waits on until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds, each moving looper time 20 ms and sleeping 20 ms, which gives the
        // socket threads about 5 s of real time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void eachFieldCheckGivesItsTipAndSendsNothing() throws Exception {
        // The link is still down here, so even valid fields get the network tip; setLink(true)
        // lets the following checks reach the field rules.
        assertEquals(activity.getString(R.string.wifi_network_need), tipFor("MyEsc", "secret12", "secret12"));
        setLink(true);
        assertEquals(activity.getString(R.string.wifi_ssid_enter), tipFor("", "secret12", "secret12"));
        assertEquals(activity.getString(R.string.wifi_password_hint), tipFor("MyEsc", "secret1", "secret1"));
        // Passwords of 7 and of 17 characters both get the hint, while the 8-character one in the
        // other test is accepted.
        assertEquals(activity.getString(R.string.wifi_password_hint), tipFor("MyEsc", "secret12345678901", "secret12345678901"));
        assertEquals(activity.getString(R.string.wifi_ssid_valid), tipFor("My Esc", "secret12", "secret12"));
        assertEquals(activity.getString(R.string.wifi_password_valid), tipFor("MyEsc", "secret 12", "secret 12"));
        assertEquals(activity.getString(R.string.wifi_confirm_wrong), tipFor("MyEsc", "secret12", "secret13"));
        // Proves that no rejected submission, including the one made with the link down, sent a
        // command to the service.
        assertTrue(sent.isEmpty());
    }
}
