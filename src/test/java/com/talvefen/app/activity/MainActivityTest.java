package com.talvefen.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.fragment.MainFragment;
import com.talvefen.app.fragment.WelcomeFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static Fragment page(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void welcomeFirstThenMainScreenOnTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(page(activity) instanceof WelcomeFragment);

        activity.setCurrentTab(3);
        assertTrue(page(activity) instanceof MainFragment);
        assertEquals(3, activity.getCurrentTab());
    }

    @Test
    public void linkLostGoesBackToWelcome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setCurrentTab(3);
        page(activity);

        // As the socket client reports a closed link: through MainFragment to setConnectState(1).
        AppUtils.sendActivityCommand(app, 99999, 0);
        assertTrue(page(activity) instanceof WelcomeFragment);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void recreatingTheMainScreenStartsAgainAtWelcome() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().setCurrentTab(1);
        page(controller.get());

        controller.recreate();
        assertTrue(page(controller.get()) instanceof WelcomeFragment);
    }

    @Test
    public void deviceBroadcastsReachTheHandlerUnderItsCodes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Message> got = new ArrayList<>();
        activity.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        });

        AppUtils.sendActivityCommandWithData(app, 100001, 0, "0A0B");
        AppUtils.sendActivityCommand(app, 100001, 3);
        AppUtils.sendActivityCommand(app, 100001, 8);
        AppUtils.sendActivityCommand(app, 100009, 0);
        AppUtils.sendActivityCommand(app, 118, 1);
        AppUtils.sendActivityCommand(app, 100004, 3);
        shadowOf(Looper.getMainLooper()).idle();

        int[][] expected = {{110001, 0}, {110002, 2}, {110003, 0}, {110000, 0}, {410001, 3}};
        assertEquals(expected.length, got.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], got.get(i).what);
            assertEquals(expected[i][1], got.get(i).arg1);
        }
        assertEquals("0A0B", got.get(0).obj);
        assertEquals("", got.get(1).obj);
    }
}
