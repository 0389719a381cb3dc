package com.talvefen.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @After
    public void stopService() {
        new WelcomeFragmentTest().stopService();
    }

    @Test
    public void eachTabOpensFromTheTabBar() {
        WelcomeFragmentTest.startService(NetworkInfo.State.DISCONNECTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setCurrentTab(3);
        WelcomeFragmentTest.page(activity);

        int[] tabs = {R.id.tab_param, R.id.tab_realtime_text, R.id.tab_firmware, R.id.tab_wifi};
        Class<?>[] shown = {ParamSetFragment.class, RealTimeFragment.class, FirmwareUpFragment.class,
                WifiSetFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            int visible = 0;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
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
}
