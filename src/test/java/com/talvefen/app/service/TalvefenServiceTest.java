/*
 * Robolectric tests of the service's TCP link to an EscStandIn server on loopback. Before each
 * test, the server is started on a free port, the device.host and device.port properties are
 * pointed at it, and a receiver collects every "Activity" broadcast. The service is created only
 * after that. connect() reports Wi-Fi as connected, sends command 990000 and waits for a broadcast
 * carrying COMMAND 118 and STATE 1, which it returns for the test to inspect. After each test, the
 * service is destroyed and the server closed, in that order.
 */
package com.talvefen.app.service;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.util.AppUtils;
import device.EscStandIn;

/**
 * The service's link to the stand-in ESC on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TalvefenServiceTest {

    /**
     * Never cleared, so await also matches broadcasts that arrived before it was called.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private EscStandIn esc;
    private ServiceController<TalvefenService> service;
    private Context context;

    @Before
    public void startService() throws Exception {
        esc = new EscStandIn(0);
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(esc.getPort()));
        context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("Activity"));
        // Created after the receiver is registered, so broadcasts from the service's start onward
        // are captured.
        service = Robolectric.buildService(TalvefenService.class).create();
    }

    private Intent connect() throws InterruptedException {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        AppUtils.sendServiceCommand(context, 990000, 0);
        return await(118, 1);
    }

    @After
    public void disconnect() throws Exception {
        service.destroy();
        esc.close();
    }

    @Test
    public void keepsTryingUntilTheDeviceListens() throws Exception {
        int port = esc.getPort();
        // Closing the server leaves the port refusing connections while the service makes its
        // first attempts.
        esc.close();
        AppUtils.sendServiceCommand(context, 990000, 0);
        idle(1500);
        // Reopening on the same port number means the link can only come up if the service keeps
        // retrying after the refusals.
        esc = new EscStandIn(port);
        connect();
    }

    @Test
    public void statusReportsTheInternetWhenTheNetworkIsConnected() throws Exception {
        // Sent before connect, so the status broadcast that connect returns must report the
        // internet as available.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(connect().getBooleanExtra("Internet_State", false));
    }

    @Test
    public void anAccessPointValueWithoutAPasswordSendsNothing() throws Exception {
        connect();
        // A single value, with no password, cannot form the four-field AT+AP line the server
        // accepts, so its stored name stays empty.
        AppUtils.sendServiceCommandWithData(context, 990006, 1, "MyAp");
        idle(300);
        assertEquals("", esc.getApName());
    }

    private void idle(long millis) throws InterruptedException {
        // Idling before the sleep delivers queued broadcasts. The sleep gives the real socket
        // threads time to run, and the second idle delivers what they posted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent await(int command, int state) {
        // Five seconds of real time, because looper time alone does not advance the socket
        // threads.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // also moves the clock the service's poll loop waits on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Intent intent : received) {
                // Missing extras read as -1, so they never match a real command and state.
                if (intent.getIntExtra("COMMAND", -1) == command && intent.getIntExtra("STATE", -1) == state) {
                    return intent;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        StringBuilder b = new StringBuilder();
        // Lists every received pair as command/state, so a failure shows what did arrive, along
        // with the service's Wi-Fi and client flags.
        for (Intent i : received) b.append(i.getIntExtra("COMMAND", -1)).append('/').append(i.getIntExtra("STATE", -1)).append(' ');
        throw new AssertionError("no broadcast " + command + "/" + state + " got " + b + " wifi " + TalvefenService.isWifiConnected() + " client " + TalvefenService.isClientConnected());
    }
}
