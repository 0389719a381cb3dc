/*
 * Runs SplashActivity with the storage permission present or missing. When it is granted, the
 * splash goes straight on to MainActivity, finishes itself, starts TalvefenService and stores a
 * SetInfo row. When it is missing, the splash first starts the system permission request. A denial
 * answered through the dialog's cancel button, and an interrupted request, must both still end at
 * MainActivity.
 */
package com.talvefen.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.db.SetInfo;
import com.talvefen.app.service.TalvefenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Splash makes the app's folders on external storage; unmounted, they would go under /system.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void splashStartsServiceAndMainScreenOnFirstStart() {
        // Granted before the activity starts, so no request is made and the first started activity
        // is MainActivity.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(TalvefenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // LitePal's findFirst reads the first SetInfo row, which the splash must have stored with
        // reserve_1 set to off.
        assertEquals("off", DataSupport.findFirst(SetInfo.class).getReserve_1());
    }

    @Test
    public void deniedForGoodShowsTheDialogWhoseCancelGoesOn() {
        // No permission is granted here, so setup makes the activity request it; Robolectric
        // records that request as a started activity with the request-permissions action.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        // Plays the system's answer to request 100 as a denial, which brings up the explanation
        // dialog.
        splash.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.write_external_title),
                ((TextView) dialog.findViewById(R.id.tv_permission_title)).getText().toString());
        // Cancelling the dialog must not leave the user on the splash.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInterruptedRequestGoesOnToTheMainScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        // the system delivers empty arrays when the request is interrupted
        splash.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
