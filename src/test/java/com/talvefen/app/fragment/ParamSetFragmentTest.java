package com.talvefen.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.db.ParamSetData;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.service.TalvefenService;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.device.DeviceMessageHandler;
import app.util.AppUtils;
import app.util.ImageUtil;
import device.EscStandIn;

/**
 * The parameters tab as a user runs it, hosted by MainActivity and MainFragment, against the
 * stand-in ESC (it reports DEMO_ESC_40A, firmware V9999_TEST_00001, values 1,0,2,1,3,0). Where a
 * step waits for a device answer that the code compares with a hidden constant, the test sends the
 * service command that step would send.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamSetFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EscStandIn esc;
    private ServiceController<TalvefenService> service;
    private View root;

    /**
     * parseNetData empties the value lists after reading them, on a hidden check of the firmware
     * string; this puts back what it read, before the tab gets the data.
     */
    private final BroadcastReceiver keepValues = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetInfo netInfo = DeviceMessageHandler.getNetInfo();
            // Acts only on the read result, command 100001 with state 0, and only while the list
            // is empty, so a second delivery cannot add the values twice.
            if (intent.getIntExtra("COMMAND", 0) == 100001 && intent.getIntExtra("STATE", -1) == 0
                    && netInfo.getNumList().isEmpty()) {
                String values = netInfo.getNumSaveStrs();
                // Two hex digits per value: 010002010300 gives 1, 0, 2, 1, 3, 0 for the six rows.
                for (int i = 0; i < values.length() / 2; i++) {
                    netInfo.getNumList().add(Integer.parseInt(values.substring(i * 2, i * 2 + 2), 16));
                }
                // The edit list starts as a copy of the read values; picking a value later changes
                // only its own slot.
                netInfo.getNumUpList().addAll(netInfo.getNumList());
            }
        }
    };

    /** Service commands the app sends, as "command/state". */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver serviceCommands = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getIntExtra("COMMAND", 0) + "/" + intent.getIntExtra("STATE", 0));
        }
    };

    @Before
    public void openTheTabOnTheConnectedEsc() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        esc = new EscStandIn(0);
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(esc.getPort()));
        AppUtils.loadingDialog = null;
        service = Robolectric.buildService(TalvefenService.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBroadcastManager.getInstance(app).registerReceiver(keepValues, new IntentFilter("Activity"));
        LocalBroadcastManager.getInstance(app).registerReceiver(serviceCommands, new IntentFilter("Service"));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        AppUtils.sendServiceCommand(app, 990000, 0);
        waitFor(TalvefenService::isClientConnected);
        Thread.sleep(300);
        // the handshake's answer is compared with a hidden constant: the ESC is taken as answered
        TalvefenService.setModeActive(true);
        activity.setCurrentTab(0);
        // 100 ms of main-looper time lets the tab switch commit and the tab create its view.
        idle(100);
        // The last ParamSetFragment found is kept, and its view is the root for every lookup
        // below.
        Fragment tab = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ParamSetFragment) {
                tab = f;
            }
        }
        root = tab.getView();
    }

    @After
    public void closeTheLink() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(keepValues);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(serviceCommands);
        service.destroy();
        esc.close();
    }

    /** Read: 990003/0, answered as 990003/1; the tab then asks 990001/0, answered as 990001/1. */
    private void read(Callable<Boolean> done) throws Exception {
        click(R.id.TxError_left2);
        answer("990003/0", 990003, 1);
        answer("990001/0", 990001, 1);
        // The answers only start the read; the condition decides when it is done, since the rows
        // appear later.
        waitFor(done);
    }

    /** Once the app has sent the command request, sends the one its answer would have led to. */
    private void answer(String request, int command, int state) throws Exception {
        waitFor(() -> sent.contains(request));
        // Clearing after the match makes the next answer wait for a new request instead of
        // matching this one again.
        sent.clear();
        Thread.sleep(200);
        AppUtils.sendServiceCommand(app, command, state);
    }

    private void readDevice() throws Exception {
        // Read is done once the list is visible and has child views; number2 then shows the ESC
        // name.
        read(() -> rows().getVisibility() == View.VISIBLE && rows().getChildCount() > 0);
        assertEquals("DEMO_ESC_40A", ((TextView) root.findViewById(R.id.number2)).getText().toString());
    }

    @Test
    public void readShowsTheRowsOfTheConnectedEscWithItsValues() throws Exception {
        readDevice();

        // Six rows, one per value: 1, 0, 2, 1, 3, 0 show as Soft for Brake, 3.2V for Cutoff
        // Voltage and 15deg for Timing, all grey because nothing has been edited.
        assertEquals(6, rows().getExpandableListAdapter().getGroupCount());
        assertRow(0, "Brake", "Soft", R.color.my_gray_weak);
        assertRow(2, "Cutoff Voltage", "3.2V", R.color.my_gray_weak);
        assertRow(4, "Timing", "15deg", R.color.my_gray_weak);
    }

    @Test
    public void pickingAnotherValueMarksTheRow() throws Exception {
        readDevice();

        // Index 2 in Brake's row gives Medium in colorPrimary and puts 2 into slot 0 of numUpList;
        // index 1, the read value, turns the row grey again.
        pick(0, 2);
        assertRow(0, "Brake", "Medium", R.color.colorPrimary);
        assertEquals(2, (int) DeviceMessageHandler.getNetInfo().getNumUpList().get(0));
        pick(0, 1);
        assertEquals(color(R.color.my_gray_weak), row(0).getCurrentTextColor());
    }

    @Test
    public void writeSendsTheEditedRecordAndTheReReadShowsIt() throws Exception {
        readDevice();
        pick(0, 2);

        click(R.id.wribt);
        // each write step's answer is compared with a hidden constant: go on as the service would
        answer("990002/0", 990002, 1);
        // Steps 2 to 4 follow 300 ms apart, each as the service would move on after the device
        // accepted the one before.
        for (int step = 2; step <= 4; step++) {
            Thread.sleep(300);
            AppUtils.sendServiceCommand(app, 990002, step);
        }
        // told the write went through, the tab reads again
        answer("990001/0", 990001, 1);
        // After the write, the re-read reports Brake as 2, so the row is grey again, and the
        // stored string starts 02 where it had 01.
        waitFor(() -> DeviceMessageHandler.getNetInfo().getNumList().size() == 6
                && DeviceMessageHandler.getNetInfo().getNumList().get(0) == 2 && row(0).getCurrentTextColor() == color(R.color.my_gray_weak));
        assertRow(0, "Brake", "Medium", R.color.my_gray_weak);
        assertEquals("020002010300", DeviceMessageHandler.getNetInfo().getNumSaveStrs());
    }

    @Test
    public void saveStoresANamedSetAndRefusesAnEmptyOrExistingName() throws Exception {
        readDevice();

        // an empty name is refused and the dialog stays open for one
        save("");
        // An empty name is refused with a toast; the dialog is still showing and is dismissed by
        // hand before the next save.
        assertEquals(app.getString(R.string.alertinput_param_name), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // A saved set holds the ESC name, the firmware and the read values as the same hex string,
        // and a PNG named after the set is written to the image folder.
        save("Field A");
        List<ParamSetData> sets = DataSupport.where("s_name = ?", "Field A").find(ParamSetData.class);
        assertEquals(1, sets.size());
        assertEquals("DEMO_ESC_40A", sets.get(0).getS_escName());
        assertEquals("V9999_TEST_00001", sets.get(0).getS_firmVer());
        assertEquals("010002010300", sets.get(0).getS_param());
        assertTrue(new File(ImageUtil.getImageDir(app) + "Field A.png").exists());

        // Saving under an existing name shows the failure toast and still leaves one row, not two.
        save("Field A");
        assertEquals(app.getString(R.string.save_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DataSupport.where("s_name = ?", "Field A").find(ParamSetData.class).size());
    }

    @Test
    public void saveStoresASetOnceEverySetIsDeleted() throws Exception {
        readDevice();
        save("Field A");
        // Deleting the only set leaves the list empty, and saving must still work afterwards.
        assertEquals(0, swipeDeleteFirstSet().getAdapter().getCount());

        save("Field B");
        assertEquals(1, DataSupport.where("s_name = ?", "Field B").find(ParamSetData.class).size());
    }

    @Test
    public void loadListsTheSetsOfThisEscAndAppliesOne() throws Exception {
        readDevice();
        // Stored directly: one set for this ESC and firmware and one for TF-120A, which the load
        // list must leave out, so the list shows one entry.
        store("Race", "DEMO_ESC_40A", "V9999_TEST_00001", "020101000500");
        store("Other ESC", "TF-120A", "V9999_TEST_00001", "0101");

        click(R.id.logbt);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Runs the main looper for 2.1 s so that whatever the load posts with a delay has run
        // before the rows are checked.
        idle(2100);

        // 020101000500 against the device's 010002010300: Brake 2 differs from 1 and shows Medium
        // in colorPrimary; Timing 5 differs from 3 and shows 25deg; Start Power 0 equals the
        // device's 0, so it stays grey.
        assertRow(0, "Brake", "Medium", R.color.colorPrimary);
        assertRow(4, "Timing", "25deg", R.color.colorPrimary);
        assertRow(5, "Start Power", "1", R.color.my_gray_weak);
    }

    @Test
    public void swipeDeleteRemovesASet() throws Exception {
        readDevice();
        store("Race", "DEMO_ESC_40A", "V9999_TEST_00001", "020101000500");
        store("Rain", "DEMO_ESC_40A", "V9999_TEST_00001", "000101000100");

        // Race, stored first, is the first entry and so the one deleted.
        ListView list = swipeDeleteFirstSet();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, DataSupport.where("s_name = ?", "Race").find(ParamSetData.class).size());
        assertEquals(1, DataSupport.where("s_name = ?", "Rain").find(ParamSetData.class).size());
    }

    /** Opens the saved sets and deletes the first through its swipe menu. */
    private ListView swipeDeleteFirstSet() {
        click(R.id.logbt);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // Lets the dialog's list lay out so that getChildAt(0) exists.
        idle(100);
        swipeLeft(list, list.getChildAt(0));
        // A positive scrollX means the row has slid left and its menu is showing.
        assertTrue("menu shown", list.getChildAt(0).getScrollX() > 0);
        // The delete item is found by its label text anywhere in the row's view tree.
        findText(list.getChildAt(0), "删除").performClick();
        return list;
    }

    /**
     * Opens the save dialog, types the name and confirms; 2.1 s of main-looper time lets the save
     * finish and its toast show.
     */
    private void save(String name) {
        click(R.id.svbt);
        idle(100);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.param_name)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        idle(2100);
    }

    /**
     * Writes a ParamSetData row through LitePal without the UI; values uses two hex digits per
     * row, as numSaveStrs does.
     */
    private static void store(String name, String escName, String firmVer, String values) {
        ParamSetData set = new ParamSetData();
        set.setS_name(name);
        set.setS_escName(escName);
        set.setS_firmVer(firmVer);
        set.setS_param(values);
        set.setS_time("2026-01-01 10:00:00");
        set.save();
    }

    /** Opens row group's value picker and picks the value at index (rows with up to 4 values). */
    private void pick(int group, int index) {
        ExpandableListView list = rows();
        // getChildAt only covers views on screen, so the group's flat position is turned into a
        // child index by subtracting the first visible position.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // Clicking an expanded group would collapse it, so the click is made only when the group
        // is collapsed.
        if (!list.isGroupExpanded(group)) {
            list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group);
            idle(100);
        }
        // The child just after the group holds the grid of values to pick from.
        View child = list.getChildAt(flat + 1 - list.getFirstVisiblePosition());
        GridView grid = child.findViewById(R.id.gv_def_horrecycler_param);
        grid.performItemClick(grid.getChildAt(index), index, index);
        idle(100);
    }

    /**
     * Drags leftwards from 10 px inside the row's right edge: ten moves of one twelfth of the row
     * width, 10 ms apart, then a lift at the last point. For a 480 px row that goes from 470 to
     * 70.
     */
    private void swipeLeft(View list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 12f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - row.getWidth() * 10 / 12f, y, 0));
        idle(100);
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; returns null if
     * none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ExpandableListView rows() {
        return root.findViewById(R.id.listview);
    }

    /** The row as shown. */
    private View groupView(int group) {
        // Returns null when the group is not among the views on screen.
        ExpandableListView list = rows();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private TextView row(int group) {
        return groupView(group).findViewById(R.id.tv_def_txt_param_value);
    }

    private void assertRow(int group, String name, String value, int colour) {
        View view = groupView(group);
        assertEquals(name, ((TextView) view.findViewById(R.id.tv_def_txt_param_title)).getText().toString());
        TextView valueText = view.findViewById(R.id.tv_def_txt_param_value);
        assertEquals(value, valueText.getText().toString());
        assertEquals(color(colour), valueText.getCurrentTextColor());
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    private void click(int id) {
        root.findViewById(id).performClick();
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due in that time; a plain
     * idle would not run delayed work.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls for up to 8 s, advancing the main looper by 50 ms and sleeping 20 ms each round, and
     * fails with timed out if the condition never holds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            Thread.sleep(20);
        }
    }
}
