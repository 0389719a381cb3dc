/*
 * Drives the real-time tab of MainActivity under Robolectric against an EscStandIn on a local
 * port, then checks the shown values, the meter, CSV recording, the effects of settings and the
 * records list. Setup grants storage access, creates the app directories and sets reserve_1 to on
 * in SetInfo. It passes the device address to the service through the device.host and device.port
 * system properties and opens tab 1 before finding the fragment. Live-value tests call start,
 * which connects first, and then await polls the main looper while data arrives from other
 * threads. Record tests write CSV files straight into the Records directory and drive the list
 * through its child views.
 */
package com.talvefen.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.suke.widget.SwitchButton;
import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.activity.RecordChartsOrTablesActivity;
import com.talvefen.app.db.SetInfo;
import com.talvefen.app.entity.CsvFileData;
import com.talvefen.app.service.TalvefenService;
import com.talvefen.app.utils.StorageUtils;
import com.talvefen.app.widget.MeterArcView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;
import app.util.SharedPrefsUtils;
import device.EscStandIn;

/**
 * The real-time tab as a user runs it: MainActivity on tab 1 with the service linked to the
 * stand-in ESC on this machine. Frames are also handed to the fragment with code 2001, as
 * MainFragment does with each status frame.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeFragmentTest {

    /**
     * Frame handed straight to onServiceMessage, bypassing the device; with 00 appended it gives
     * the status-zero values, and under a divisor of 2 its rpm is expected to show as 300.
     */
    private static final String PLAIN = "046500322710000A05DC80";
    private Application app;
    private EscStandIn esc;
    private ServiceController<TalvefenService> service;
    private MainActivity activity;
    private RealTimeFragment fragment;
    private View root;
    /**
     * Directory that both a recording run and the record helper write into and that the records
     * tab lists; tests count and check files here.
     */
    private File records;

    @Before
    public void openRealTimeTab() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        StorageUtils.getInstance(app).createAppDirs();
        records = new File(StorageUtils.getInstance(app).getAppDir() + "/Records");
        // Assumes a SetInfo row already exists; if findFirst returned null, the next line would
        // throw NullPointerException.
        SetInfo setInfo = DataSupport.findFirst(SetInfo.class);
        setInfo.setReserve_1("on");
        setInfo.save();
        // Built with 0, then asked for getPort for the port it actually uses; both properties are
        // set before the service is created so they are in place whenever it reads them.
        esc = new EscStandIn(0);
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(esc.getPort()));
        service = Robolectric.buildService(TalvefenService.class).create();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after switching tabs lets pending fragment work run, so the fragment can be found
        // among the support fragments.
        activity.setCurrentTab(1);
        idle();
        // If no RealTimeFragment is attached, fragment stays null and getView below throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RealTimeFragment) {
                fragment = (RealTimeFragment) f;
            }
        }
        root = fragment.getView();
    }

    @After
    public void close() throws Exception {
        // isRecording is static and so outlives one test; code 2004 is sent only while it reports
        // true, before the service and the device are shut down.
        if (RealTimeFragment.isRecording()) {
            fragment.onServiceMessage("", 2004);
        }
        service.destroy();
        esc.close();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for at most 10 s and idles the main looper each round so that UI updates
     * posted from background threads get applied; on timeout the assertion fails rather than
     * looping forever.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Broadcasts a connected Wi-Fi network state, then sends service command 990000 with state 0,
     * and returns only once TalvefenService reports a connected client.
     */
    private void connect() throws InterruptedException {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        AppUtils.sendServiceCommand(app, 990000, 0);
        await(TalvefenService::isClientConnected);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Reads the private progress field by reflection; the tests expect 50 during a run and -1
     * after it stops.
     */
    private int meter() throws Exception {
        Field progress = MeterArcView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        return progress.getInt(root.findViewById(R.id.meter_view));
    }

    /**
     * The start icon toggles, so the same click in a test body stops the run again.
     */
    private void start() throws InterruptedException {
        connect();
        click(R.id.icon_meter_start3);
        assertTrue(RealTimeFragment.isRecording());
    }

    @Test
    public void startShowsTheDeviceValuesAndStopClearsThem() throws Exception {
        start();
        // Waits for the first device frame to reach the screen; the remaining fields are then read
        // without further waiting.
        await(() -> text(R.id.text_value_o3).equals("10.0"));

        assertEquals("4.0", text(R.id.text_value_p3));
        assertEquals("25.0", text(R.id.text_value_q3));
        assertEquals("600", text(R.id.text_value_r3));
        assertEquals("1500", text(R.id.text_value_n3));
        assertEquals(50, meter());

        // A second tap stops the run and resets the value fields to 0 and the meter to -1.
        click(R.id.icon_meter_start3);
        assertFalse(RealTimeFragment.isRecording());
        assertEquals("0", text(R.id.text_value_o3));
        assertEquals("0", text(R.id.text_value_r3));
        assertEquals(-1, meter());
    }

    @Test
    public void onADeviceThatWritesDecimalCommasTheValuesStillShow() throws Exception {
        // The default locale is process-wide, so it is restored in finally even if start or await
        // fails; under GERMANY a locale-dependent formatter would write a comma, yet "10.0" is
        // expected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            start();
            await(() -> text(R.id.text_value_o3).equals("10.0"));
            assertEquals("4.0", text(R.id.text_value_p3));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void withRecordingSwitchedOnInSettingsARunWritesACsvFile() throws Exception {
        click(R.id.tab_settings);
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_tab3).getVisibility());
        // Turning recording on stores rl_record as on and hides the record hint; it has to happen
        // before start for this run to produce a file.
        click(R.id.switch_record);
        assertEquals("on", DataSupport.findFirst(SetInfo.class).getRl_record());
        assertEquals(View.GONE, root.findViewById(R.id.label_record_hint).getVisibility());

        click(R.id.tab_time);
        start();
        await(() -> text(R.id.text_value_o3).equals("10.0"));
        // a tap while recording is refused: the switch is set back as it was
        click(R.id.tab_settings);
        click(R.id.switch_record);
        // Advances the main looper 150 ms so that a delayed revert of the switch has run before
        // its state is checked.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertTrue(((SwitchButton) root.findViewById(R.id.switch_record)).isChecked());
        click(R.id.tab_time);
        // Stopping the run is what the file check relies on: exactly one file must be in Records,
        // and its row 0 must match the values shown on screen.
        click(R.id.icon_meter_start3);

        File[] files = records.listFiles();
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertTrue(lines.get(0).startsWith("No.,Voltage(V)"));
        // The actual line is passed as the failure message; only a prefix is compared because each
        // row ends with a timestamp.
        assertTrue(lines.get(1), lines.get(1).startsWith("0,10.0,4.0,25.0,600,1500,50,"));
    }

    @Test
    public void theRpmDivisorAppliedInSettingsDividesRpm() throws Exception {
        click(R.id.tab_settings);
        ViewGroup stepper = root.findViewById(R.id.stepper);
        // Clicking the stepper's third child enables the apply button, and applying stores 2 under
        // esc0.
        stepper.getChildAt(2).performClick();
        assertTrue(root.findViewById(R.id.button_apply_esc).isEnabled());
        click(R.id.button_apply_esc);
        assertEquals(2, SharedPrefsUtils.getIntPref(app, "esc0", 0));

        click(R.id.tab_time);
        start();
        // Passing PLAIN directly makes the shown rpm depend only on that frame and the stored
        // divisor of 2.
        fragment.onServiceMessage(PLAIN, 2001);

        assertEquals("300", text(R.id.text_value_r3));
    }

    @Test
    public void anExtendedFrameShowsPowerAndCapacitorTemperatureOnTheExtendedPanel() throws Exception {
        start();
        // This longer frame switches the display to layout_esc and hides panel_frame; the
        // capacitor temperature is shown with two decimals.
        fragment.onServiceMessage("0465003227102710000A05DC8001", 2001);

        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_esc).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.panel_frame).getVisibility());
        assertEquals("19.0", text(R.id.text_value_o));
        assertEquals("5.0", text(R.id.text_value_p));
        assertEquals("95.00", text(R.id.text_value_t3));
        assertEquals("25.0", text(R.id.text_value_s3));
        assertEquals("600", text(R.id.text_value_r));
    }

    @Test
    public void statusZeroScalesVoltageAndCurrentByTenthsAndHundredths() throws Exception {
        start();
        // Appending 00 to PLAIN changes the scaling: the test expects voltage 112.5 and current
        // 0.50 and keeps panel_frame visible.
        fragment.onServiceMessage(PLAIN + "00", 2001);

        assertEquals("112.5", text(R.id.text_value_o3));
        assertEquals("0.50", text(R.id.text_value_p3));
        assertEquals(View.VISIBLE, root.findViewById(R.id.panel_frame).getVisibility());
    }

    /**
     * Writes a header and two data rows in the recording's format under Records, creating parent
     * directories for nested names, and sets the file's modification time.
     */
    private File record(String name, long modified) throws Exception {
        File file = new File(records, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("No.,Voltage(V),Current(A),Mos TEMP.(\u2103),RPM,Throttle(\u03bcs),PWM-O(%),Time\n"
                + "0,10.0,4.0,25.0,600,1500,50,2025 01 02 03:04:05:678\n"
                + "1,10.2,4.1,25.3,660,1520,51,2025 01 02 03:04:05:878\n").getBytes("UTF-8"));
        // Must come after the write, since writing the file updates its modification time.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Forces a 480x800 measure and layout so the ListView builds child rows that tests can read by
     * position; getChildAt stays null until layout has run.
     */
    private ListView openRecords() {
        click(R.id.tab_record);
        ListView list = root.findViewById(R.id.myList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowName(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.fileNameTv)).getText().toString();
    }

    /**
     * The row's second child holds the swipe-menu items; the tests use index 1 for rename, 2 for
     * share and 3 for delete.
     */
    private void swipeMenu(ListView list, int position, int index) {
        ((ViewGroup) ((ViewGroup) list.getChildAt(position)).getChildAt(1)).getChildAt(index).performClick();
        idle();
    }

    /**
     * Clicks the positive button of the newest alert dialog and advances the looper 1.6 s so that
     * work posted after confirmation completes.
     */
    private void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theRecordsTabListsCsvFilesNewestFirst() throws Exception {
        record("old.csv", 1_000_000_000_000L);
        record("new.CSV", 1_700_000_000_000L);
        record("sub/older.csv", 900_000_000_000L);
        // The list must contain the upper-case .CSV file and the one in sub, while notes.txt stays
        // out although it is the newest; names are shown without their extension.
        record("notes.txt", 1_800_000_000_000L);

        ListView list = openRecords();

        assertEquals(3, list.getCount());
        assertEquals("new", rowName(list, 0));
        assertEquals("old", rowName(list, 1));
        assertEquals("older", rowName(list, 2));
        // Row times must have the form yyyy-MM-dd HH:mm:ss.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.fileTimeTv)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, root.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void recordsSharingModificationTimesAllList() throws Exception {
        // files copied in together share their times; a sort that never finds two equal breaks
        Random random = new Random(42);
        // The seeded Random gives offsets of 0, 1000, 2000, 3000 or 4000 ms, so 100 files share
        // five times and many compare equal.
        for (int i = 0; i < 100; i++) {
            record("run" + i + ".csv", 1_000_000_000_000L + random.nextInt(5) * 1000L);
        }

        assertEquals(100, openRecords().getCount());
    }

    @Test
    public void tappingARecordOpensTheViewerWithItsRows() throws Exception {
        record("run.csv", 1_000_000_000_000L);
        ListView list = openRecords();

        // Row 0 opens RecordChartsOrTablesActivity with the parsed rows in file_datas: two rows
        // without the header, and row 1 has voltage 10.2.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordChartsOrTablesActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<CsvFileData> rows = (ArrayList<CsvFileData>) intent.getSerializableExtra("file_datas");
        assertEquals(2, rows.size());
        assertEquals("10.2", rows.get(1).getV_str());
    }

    @Test
    public void renameShareAndDeleteFromTheSwipeMenu() throws Exception {
        record("first.csv", 1_000_000_000_000L);
        ListView list = openRecords();

        swipeMenu(list, 0, 1);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_name)).setText("renamed");
        rename.findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(new File(records, "renamed.csv").exists());
        assertFalse(new File(records, "first.csv").exists());
        // Laying out again rebuilds the child views after the adapter changed, so row 0 shows the
        // new name.
        list.layout(0, 0, 480, 800);
        assertEquals("renamed", rowName(list, 0));

        // Sharing goes through a chooser that wraps ACTION_SEND with a content URI rather than a
        // file path.
        swipeMenu(list, 0, 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // After confirming, the file is gone, the list is empty and the empty-list view is shown.
        swipeMenu(list, 0, 3);
        confirm();
        assertFalse(new File(records, "renamed.csv").exists());
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void multiDeleteRemovesTheTickedFilesAndRefusesAnEmptySelection() throws Exception {
        record("a.csv", 1_000_000_000_000L);
        record("b.csv", 1_100_000_000_000L);
        File c = record("c.csv", 1_200_000_000_000L);
        ListView list = openRecords();
        // Calls the long-click listener directly to enter multi-select mode; the checkboxes are
        // visible only after a fresh layout.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        list.layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.list_checkbox).getVisibility());

        // Delete with nothing ticked only shows the warning toast and opens no dialog.
        click(R.id.text_delete);
        assertEquals(app.getString(R.string.warn_no_file_selected), ShadowToast.getTextOfLatestToast());

        // Newest first puts c at 0, b at 1 and a at 2, so ticking rows 1 and 2 and deleting leaves
        // only c.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.list_checkbox)).isChecked());
        click(R.id.text_delete);
        confirm();

        File[] left = records.listFiles();
        assertEquals(1, left.length);
        assertEquals(c.getName(), left[0].getName());
        assertEquals(1, list.getCount());
    }
}
