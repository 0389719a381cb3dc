/*
 * Drives MainActivity under Robolectric and checks which page its main content container holds
 * after a lost link and after the activity is recreated. The page helper drains the main looper
 * before looking up the fragment, so fragment transactions queued by setCurrentTab or by a command
 * broadcast are committed first; every check here depends on that order.
 */
package com.talvefen.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.fragment.WelcomeFragment;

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

    /**
     * Package-visible and static so other tests can reuse it; without the idle first, the lookup
     * would still see the page from before the last transaction.
     */
    static Fragment page(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void linkLostGoesBackToWelcome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setCurrentTab(3);
        page(activity);

        // As the socket client reports a closed link: through MainFragment to setConnectState(1).
        AppUtils.sendActivityCommand(app, 99999, 0);
        assertTrue(page(activity) instanceof WelcomeFragment);
        // Exactly one fragment may remain, so the tab page shown before the link was lost must
        // have been removed, not only hidden behind the welcome page.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void recreatingTheMainScreenStartsAgainAtWelcome() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().setCurrentTab(1);
        page(controller.get());

        // recreate destroys and rebuilds the activity; tab 1, chosen before, must not come back.
        controller.recreate();
        assertTrue(page(controller.get()) instanceof WelcomeFragment);
    }
}
