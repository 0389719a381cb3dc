/*
 * Robolectric tests of the welcome screen's start button and overlay, checking which fragment
 * fills the main_content container afterwards. Each test calls startService first, which creates
 * the service and broadcasts a Wi-Fi state, and only then builds MainActivity. The static service
 * controller is shared between startService and the @After hook, which destroys it. The
 * device.host and device.port system properties point the link at a loopback port: an EscStandIn
 * server for a successful scan, or a port nobody listens on.
 */
package com.talvefen.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.service.TalvefenService;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import device.EscStandIn;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentTest {

    /**
     * Null whenever no service is running; stopService resets it, so a second stopService call
     * does nothing.
     */
    private static ServiceController<TalvefenService> service;

    /** Creates the service the app starts, as the system would, and reports Wi-Fi as given. */
    static void startService(NetworkInfo.State wifi) {
        // create() runs only onCreate, so the receivers the service registers exist before the
        // broadcast below is sent.
        service = Robolectric.buildService(TalvefenService.class).create();
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Arguments are detailed state (left null), type Wi-Fi, subtype 0, available, and the
        // given coarse state.
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcasts are only queued on the paused main looper; idling delivers them before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment page(MainActivity activity) {
        // Idling first lets pending fragment transactions commit, so the lookup sees the current
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @After
    public void stopService() {
        // The success test also calls this in its finally block, so the @After call may find
        // nothing left to destroy.
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    @Test
    public void startWithoutWifiAsksForIt() {
        startService(NetworkInfo.State.DISCONNECTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btn_start).performClick();
        TextView status = activity.findViewById(R.id.tv_status_info);
        assertEquals(activity.getString(R.string.please_select_wifi), status.getText().toString());
        assertTrue(page(activity) instanceof WelcomeFragment);
    }

    @Test
    public void startFindsTheDeviceAndOpensTheMainScreen() throws Exception {
        // Port 0 lets the OS pick a free port, which getPort then reports.
        EscStandIn esc = new EscStandIn(0);
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(esc.getPort()));
        try {
            startService(NetworkInfo.State.CONNECTED);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            // Frames wait for the clock, or the radar animation would run it past the scan's 4 s
            // before the link is up on its real threads.
            ShadowChoreographer.setPaused(true);
            activity.findViewById(R.id.btn_start).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Polls for up to 150 × 100 ms = 15 s of real time, since the socket work runs on real
            // threads that idling does not drive; a failed connect is caught by the final
            // assertion.
            for (int i = 0; i < 150 && !TalvefenService.isClientConnected(); i++) {
                Thread.sleep(100);
            }
            ShadowChoreographer.setPaused(false);
            // Four seconds of looper time let the scan's timer fire and switch the page.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertTrue(page(activity) instanceof MainFragment);
        } finally {
            stopService();
            esc.close();
        }
    }

    @Test
    public void leavingTheScreenDuringTheScanDoesNotCrash() throws Exception {
        // no ESC answers on this port
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(closed.getLocalPort()));
        closed.close();
        startService(NetworkInfo.State.CONNECTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btn_start).performClick();

        // rotated during the scan's 4 s
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After recreate, controller.get() returns the new activity, so this checks the page that
        // the rebuilt activity shows.
        assertTrue(page(controller.get()) instanceof WelcomeFragment);
    }

    @Test
    public void overlayOpensTheMainScreenWithoutScan() {
        startService(NetworkInfo.State.DISCONNECTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.fl_overlay).performClick();
        // 200 ms of looper time is enough for the overlay's switch; no scan or device is involved,
        // since Wi-Fi is reported down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(page(activity) instanceof MainFragment);
        assertEquals(0, activity.getCurrentTab());
    }
}
