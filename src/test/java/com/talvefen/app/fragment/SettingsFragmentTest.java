/*
 * Opens SettingsActivity under Robolectric and checks the language choice, cache clearing and the
 * reserve switch. Before each test a receiver for the local broadcast action "Service" collects
 * every intent sent to it, so tests can read the command and state that the screen sent. open sets
 * up the activity and idles the main looper; tests then drive its views and dialogs.
 */
package com.talvefen.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.suke.widget.SwitchButton;
import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.activity.SettingsActivity;
import com.talvefen.app.db.LocalData;
import com.talvefen.app.db.ParamSetData;
import com.talvefen.app.db.SetInfo;
import com.talvefen.app.utils.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Filled in the order broadcasts arrive; the language test reads the first entry.
     */
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void recordServiceCommands() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("Service"));
    }

    private SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void languageChoiceIsStoredAndTheTextsFollow() {
        SettingsActivity activity = open();
        assertEquals("English", ((TextView) activity.findViewById(R.id.namevalue)).getText().toString());
        activity.findViewById(R.id.english).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.language_list);
        // Picks item 0, which the test expects to be 简体中文; confirming stores it in LocalData,
        // sends command 990009 with state 1 and relabels the screen in that language.
        list.performItemClick(null, 0, 0);
        dialog.findViewById(R.id.confirm_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("简体中文", DataSupport.findFirst(LocalData.class).getLanguage());
        assertEquals(990009, sent.get(0).getIntExtra("COMMAND", 0));
        assertEquals(1, sent.get(0).getIntExtra("STATE", 0));
        assertEquals("语言", ((TextView) activity.findViewById(R.id.language)).getText().toString());
        assertEquals("简体中文", ((TextView) activity.findViewById(R.id.namevalue)).getText().toString());
    }

    @Test
    public void clearCacheEmptiesCachesRecordsAndSetsAndShowsTheNewSize() throws Exception {
        StorageUtils storage = StorageUtils.getInstance(RuntimeEnvironment.getApplication());
        File record = new File(storage.getAppDir() + "/Records/run.csv");
        record.getParentFile().mkdirs();
        // 2048 zero bytes make the shown size "2.00 K", that is 2048 / 1024.
        try (FileOutputStream out = new FileOutputStream(record)) {
            out.write(new byte[2048]);
        }
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.tmp");
        cached.createNewFile();
        // A parameter set saved under its own name must also be removed by the reset.
        ParamSetData set = new ParamSetData();
        set.setS_name("mine");
        set.save();

        SettingsActivity activity = open();
        TextView size = activity.findViewById(R.id.cache_size);
        assertEquals("2.00 K", size.getText().toString());
        activity.findViewById(R.id.resetdata).performClick();
        // Confirming the reset deletes the record file, the cached file and the saved set, and the
        // shown size drops to "0.00 Byte".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(record.exists());
        assertFalse(cached.exists());
        assertTrue(DataSupport.where("s_name = ?", "mine").find(ParamSetData.class).isEmpty());
        assertEquals("0.00 Byte", size.getText().toString());
    }

    @Test
    public void reserveSwitchSetFromWelcomeStaysOnWhenTheScreenIsRecreated() {
        // Starts from MainActivity and idles one second so its delayed start-up work runs before
        // the settings button is tapped.
        ActivityController<MainActivity> welcome = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        welcome.get().findViewById(R.id.btn_settings).performClick();
        // Follows the lifecycle order of a real screen change: pause the caller, build the next
        // activity from the intent it started, then stop the caller.
        welcome.pause();
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        welcome.stop();

        settings.get().findViewById(R.id.sbtn_reserve).performClick();
        assertEquals("on", DataSupport.findFirst(SetInfo.class).getReserve_1());
        // recreate destroys and rebuilds the activity; the switch must still be checked
        // afterwards, matching the stored reserve_1.
        settings.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SwitchButton) settings.get().findViewById(R.id.sbtn_reserve)).isChecked());
    }
}
