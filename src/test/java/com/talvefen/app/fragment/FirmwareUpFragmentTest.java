package com.talvefen.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.db.PlaneSoftData;
import com.talvefen.app.service.TalvefenService;
import com.talvefen.app.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.device.DeviceCommandSender;
import app.device.DeviceMessageHandler;
import app.util.AppUtils;
import app.util.HexUtils;
import device.EscStandIn;

/**
 * The firmware tab as a user runs it: MainActivity on tab 2, the service linked to the stand-in
 * ESC, whose names were read first. A relay between the two keeps what the app sends. The ESC's
 * acknowledgements of the transfer steps compare with hidden constants, so each step is driven
 * with what it does on one: Activity 100003/0, sendPayload, resumeTransfer.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpFragmentTest {

    /**
     * Written by the relay thread and read by the test thread, so every access locks on it.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private Application app;
    private EscStandIn esc;
    private ServerSocket relay;
    private ServiceController<TalvefenService> service;
    private MainActivity activity;
    private FirmwareUpFragment fragment;

    @Before
    public void openFirmwareTab() throws Exception {
        app = RuntimeEnvironment.getApplication();
        esc = new EscStandIn(0);
        // Port 0 picks a free port; a backlog of 1 is enough because the relay accepts only one
        // connection.
        relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept blocks, so the relay runs on its own thread.
        new Thread(this::relay).start();
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(relay.getLocalPort()));
        service = Robolectric.buildService(TalvefenService.class).create();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        AppUtils.sendServiceCommand(app, 990000, 0);
        await(TalvefenService::isClientConnected);
        // the handshake timers end 400 ms after connecting
        Thread.sleep(500);
        AppUtils.sendServiceCommand(app, 990001, 1);
        await(() -> "DEMO_ESC_40A".equals(DeviceMessageHandler.getNetInfo().getEsc2Str()));

        activity.setCurrentTab(2);
        idle();
        fragment = (FirmwareUpFragment) find(FirmwareUpFragment.class);
    }

    @After
    public void close() throws Exception {
        // isUpgrading is static, so an upgrade left running would still count as running in the
        // next test; this message ends it first.
        if (FirmwareUpFragment.isUpgrading()) {
            fragment.onServiceMessage("", 3002);
        }
        service.destroy();
        esc.close();
        relay.close();
    }

    /** Passes bytes both ways between the app and the stand-in, keeping those the app sends. */
    private void relay() {
        try (Socket app = relay.accept(); Socket device = new Socket(InetAddress.getLoopbackAddress(), esc.getPort())) {
            // The device-to-app direction runs on its own thread and is copied into a throwaway
            // buffer, so only the app's bytes land in sent.
            new Thread(() -> pipe(device, app, new ByteArrayOutputStream())).start();
            pipe(app, device, sent);
        } catch (IOException e) {
            // closed at the end of the test
        }
    }

    /**
     * Forwards chunks until end of stream or an I/O error; each chunk goes into copy under its
     * lock before it is written on.
     */
    private static void pipe(Socket from, Socket to, ByteArrayOutputStream copy) {
        byte[] b = new byte[512];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            // A blocking read returns at least one byte or -1, so the loop stops only at end of
            // stream.
            for (int n; (n = in.read(b)) > 0; ) {
                synchronized (copy) {
                    copy.write(b, 0, n);
                }
                out.write(b, 0, n);
            }
        } catch (IOException e) {
            // one side closed
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 5 s, draining the main looper each round, and fails with timed
     * out if the condition never holds.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Spaces are removed so expected frames can be written as one run of hex digits, two per byte.
     */
    private String sentHex() {
        synchronized (sent) {
            return HexUtils.bytesToHex(sent.toByteArray()).replaceAll(" ", "");
        }
    }

    /**
     * Waits for at least as many hex digits as expected, then requires an exact match, so any
     * extra bytes also fail the assert.
     */
    private void awaitSent(String hex) throws InterruptedException {
        await(() -> sentHex().length() >= hex.length());
        assertEquals(hex, sentHex());
    }

    /**
     * Returns the first top-level fragment of the given type, or null.
     */
    private Fragment find(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /**
     * The version picker opens as a popup window; its list is reached through the latest popup
     * that Robolectric recorded.
     */
    private ListView openVersions() {
        click(R.id.ll_firmware_select);
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.plane_soft_list_view);
    }

    @Test
    public void theTabListsTheBundledVersionsForTheConnectedEsc() {
        assertEquals("DEMO_ESC_40A", text(R.id.tv_firmware_esc));
        assertEquals("V9999_TEST_00001", text(R.id.tv_firmware_current));

        ListView list = openVersions();
        assertEquals(2, list.getCount());
        assertEquals("V9999_TEST_00002", ((PlaneSoftData) list.getItemAtPosition(0)).getFirm_ver());
        assertEquals("V9999_TEST_00003", ((PlaneSoftData) list.getItemAtPosition(1)).getFirm_ver());

        // A null view with position and id 1 selects the second entry, V9999_TEST_00003.
        list.performItemClick(null, 1, 1);
        assertEquals("V9999_TEST_00003", text(R.id.tv_firmware_new));
    }

    @Test
    public void anUpgradeSendsTheTransferFramesAndReportsItsEnd() throws Exception {
        // V9999_TEST_00002 holds one byte, 00: one block
        openVersions().performItemClick(null, 0, 0);
        // Drops the handshake bytes from setup so that the expected frames start at the beginning
        // of sent.
        synchronized (sent) {
            sent.reset();
        }
        click(R.id.btn_firmware_upgrade);
        assertTrue(FirmwareUpFragment.isUpgrading());
        // The upgrade opens with two zero bytes.
        awaitSent("0000");

        // State 0 for command 100003 moves the transfer on here; state 1 in the last test stops
        // it.
        AppUtils.sendActivityCommand(app, 100003, 0);
        idle();
        // address frame FF 00 <block 0> <1 block> + CRC
        awaitSent("0000" + "FF000001F1D4");
        // These two calls add the length frame, the block with its CRC and the resume frame, in
        // the order awaitSent checks.
        DeviceCommandSender.sendPayload();
        DeviceCommandSender.resumeTransfer();
        // length frame, the block 00 + CRC, then the resume frame
        awaitSent("0000" + "FF000001F1D4" + "0000" + "000000" + "0000");
        // A last acknowledgement after the resume frame ends the upgrade with the success text.
        AppUtils.sendActivityCommand(app, 100003, 0);
        idle();

        assertFalse(FirmwareUpFragment.isUpgrading());
        assertEquals(app.getString(R.string.firmware_success), text(R.id.tv_firmware_status));
    }

    @Test
    public void whileUpgradingTheRecordsOpenNoFileAndARefusedStepStopsIt() throws Exception {
        // The records list reads run.csv from the app's folder on external storage, which needs
        // mounted storage, both storage permissions and the app's folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        StorageUtils.getInstance(app).createAppDirs();
        File record = new File(StorageUtils.getInstance(app).getAppDir() + "/Records/run.csv");
        Files.write(record.toPath(), ("No.,Voltage(V),Current(A),Mos TEMP.(\u2103),RPM,Throttle(\u03bcs),PWM-O(%),Time\n"
                + "0,10.0,4.0,25.0,600,1500,50,2025 01 02 03:04:05:678\n").getBytes("UTF-8"));
        openVersions().performItemClick(null, 0, 0);
        click(R.id.btn_firmware_upgrade);

        // Moves to the records tab while the upgrade is still running.
        activity.setCurrentTab(1);
        idle();
        View records = find(RealTimeFragment.class).getView();
        records.findViewById(R.id.tab_record).performClick();
        idle();
        ListView list = records.findViewById(R.id.myList);
        // Measured and laid out by hand so the list has a child view at position 0 to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Null means no record viewer was started for the file during the upgrade.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // State 1 for the step makes the fragment stop the upgrade and show the failure text.
        AppUtils.sendActivityCommand(app, 100003, 1);
        idle();
        assertFalse(FirmwareUpFragment.isUpgrading());
        assertEquals(app.getString(R.string.firmware_failure), text(R.id.tv_firmware_status));
    }
}
