package com.talvefen.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.service.TalvefenService;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppUtils;
import device.EscStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @After
    public void stopService() {
        // Stops the service started through WelcomeFragmentTest.startService, so each test starts
        // without one.
        new WelcomeFragmentTest().stopService();
    }

    @Test
    public void eachTabOpensFromTheTabBar() {
        WelcomeFragmentTest.startService(NetworkInfo.State.DISCONNECTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setCurrentTab(3);
        WelcomeFragmentTest.page(activity);

        // Parallel arrays: clicking tabs[i] must leave shown[i] as the only non-hidden page.
        int[] tabs = {R.id.tab_param, R.id.tab_realtime_text, R.id.tab_firmware, R.id.tab_wifi};
        Class<?>[] shown = {ParamSetFragment.class, RealTimeFragment.class, FirmwareUpFragment.class,
                WifiSetFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            int visible = 0;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // The pages share the realtime_content container and are switched by hiding, so
                // hidden ones are skipped and only one may count.
                if (f.getId() == R.id.realtime_content) {
                    if (!f.isHidden()) {
                        assertTrue(shown[i].isInstance(f));
                        visible++;
                    }
                }
            }
            assertEquals(1, visible);
        }
    }

    @Test
    public void leavingTheScreenWhileConnectingDoesNotCrash() throws Exception {
        EscStandIn esc = new EscStandIn(0);
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(esc.getPort()));
        try {
            WelcomeFragmentTest.startService(NetworkInfo.State.CONNECTED);
            AppUtils.sendServiceCommand(RuntimeEnvironment.getApplication(), 990000, 0);
            // Waits up to 150 rounds of 100 ms, about 15 s, draining the main looper each round;
            // the loop does not fail by itself if the client never connects.
            for (int i = 0; i < 150 && !TalvefenService.isClientConnected(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.get().setCurrentTab(0);
            WelcomeFragmentTest.page(controller.get());
            View connect = controller.get().findViewById(R.id.connect_bt);
            assertEquals(View.VISIBLE, connect.getVisibility());
            connect.performClick();
            // the handshake's answer is compared with a hidden constant: the ESC is taken as answered
            TalvefenService.setModeActive(true);

            // rotated within the three seconds the connect waits
            controller.recreate();
            // Runs three seconds of main-looper time so that anything the old screen posted falls
            // due after recreation; that must neither crash nor leave a loading dialog.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertTrue(WelcomeFragmentTest.page(controller.get()) instanceof WelcomeFragment);
            assertNull(AppUtils.loadingDialog);
        } finally {
            TalvefenService.setModeActive(false);
            stopService();
            esc.close();
        }
    }
}
