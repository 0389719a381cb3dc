/*
 * Feeds hex frames through the static DeviceMessageHandler.onMessageReceived and checks two
 * things: the shared NetInfo it fills, and the local broadcasts it sends to the "Activity" and
 * "Service" actions. The handler keeps its state in static fields. For that reason setUp resets
 * NetInfo and sets the pending command before each test, so nothing carries over between tests.
 * Each receive then drains the main looper, so broadcasts that were queued reach the collectors
 * before the assertions run.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.service.SocketClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.ChecksumUtils;

/** The rules the 230-character info frame passes before DeviceMessageHandler takes it in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMessageHandlerTest {

    // header 01..30, values 1,0,2,1,3,0 (count 6), PLANE-DEMO, DEMO_ESC_40A, V9999_TEST_00001, CRC EC46, trailer
    private static final String INFO = "0102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F30"
            + "01000201030000000000000000000006" + "00504C414E452D44454D4F000000" + "0000" + "44454D4F5F4553435F34304100000000"
            + "56393939395F544553545F3030303031" + "EC46" + "00";

    /**
     * Holds the intents broadcast with the "Activity" action, in arrival order. toService collects
     * the "Service" ones in the same way.
     */
    private final List<Intent> toActivity = new ArrayList<>();
    private final List<Intent> toService = new ArrayList<>();
    private Context context;
    private SocketClient client;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(collect(toActivity), new IntentFilter("Activity"));
        LocalBroadcastManager.getInstance(context).registerReceiver(collect(toService), new IntentFilter("Service"));
        DeviceMessageHandler.resetNetInfo();
        // Sets the command the handler treats as pending before any frame arrives. The
        // version-read test replaces it with 1003.
        DeviceMessageHandler.setCommand(1000, 1);
        client = new SocketClient(context, "127.0.0.1", 0);
    }

    @Test
    public void frameWithBadCrcIsNotTakenIn() {
        // The first 224 hex characters are the frame without its CRC and trailer (96 + 32 + 28 + 4
        // + 32 + 32). Putting EC47 in place of EC46 therefore changes only the checksum.
        receive(INFO.substring(0, 224) + "EC47" + "00");

        NetInfo netInfo = DeviceMessageHandler.getNetInfo();
        // The ESC name keeps the "***" that the split test also sees before its second half
        // arrives, so nothing from the rejected frame was stored.
        assertEquals("***", netInfo.getEsc1Str());
        assertEquals("", netInfo.getAllNetData());
        // no version known yet, so the handler asks for the version tail
        assertSent(toService, 990001, 2);
    }

    @Test
    public void frameSplitOverTwoReadsIsJoined() {
        // 100 hex characters are 50 bytes, well short of a frame. The handler must hold them and
        // store nothing until the rest comes.
        receive(INFO.substring(0, 100));
        assertEquals("***", DeviceMessageHandler.getNetInfo().getEsc1Str());
        receive(INFO.substring(100));

        NetInfo netInfo = DeviceMessageHandler.getNetInfo();
        assertEquals("PLANE-DEMO", netInfo.getEsc1Str());
        assertEquals("DEMO_ESC_40A", netInfo.getEsc2Str());
        assertEquals("V9999_TEST_00001", netInfo.getEsc3Str());
        // The six values 1,0,2,1,3,0 come back as two hex digits each, which gives "010002010300".
        assertEquals("010002010300", netInfo.getNumSaveStrs());
        assertEquals("DEMO_ESC_40A", assertSent(toService, 990009, 2).getStringExtra("DATA"));
        // The activity gets the frame body without the CRC and the trailer byte.
        assertEquals(INFO.substring(0, 224), assertSent(toActivity, 100001, 0).getStringExtra("DATA"));
    }

    @Test
    public void ffffffFrameMarksAnEscWithoutParameters() {
        // "FFFFFF" replaces the first three header bytes and the next 90 characters keep the rest
        // of the header. 64 zero bytes fill the body, so with the CRC and the trailer the length
        // is again 6 + 90 + 128 + 4 + 2 = 230.
        String data = "FFFFFF" + INFO.substring(6, 96) + "00".repeat(64);
        receive(data + "A41A" + "00");

        assertTrue(DeviceMessageHandler.getNetInfo().isReadToFFF());
        // Only the marker is forwarded to the activity, not the zero-filled body.
        assertEquals("FFFFFF", assertSent(toActivity, 100001, 0).getStringExtra("DATA"));
    }

    @Test
    public void shortReplyToTheVersionReadStillEndsTheRead() {
        DeviceMessageHandler.setCommand(1003, 1);
        // Five bytes, far shorter than an info frame. With 1003 pending, the handler still reports
        // the read as ended, with empty DATA.
        receive("5300015254");

        assertEquals("***", DeviceMessageHandler.getNetInfo().getEsc3Str());
        assertEquals("", assertSent(toActivity, 100001, 0).getStringExtra("DATA"));
    }

    /**
     * The handler receives bytes, so the hex is converted first. idle() then runs the pending
     * main-looper work.
     */
    private void receive(String hex) {
        DeviceMessageHandler.onMessageReceived(context, client, ChecksumUtils.hexStringToBytes(hex));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first collected intent that matches both extras. The -1 defaults keep an intent
     * that lacks either extra from matching a real command or state.
     */
    private static Intent assertSent(List<Intent> sent, int command, int state) {
        for (Intent intent : sent) {
            if (intent.getIntExtra("COMMAND", -1) == command && intent.getIntExtra("STATE", -1) == state) {
                return intent;
            }
        }
        throw new AssertionError("not sent: " + command + "/" + state);
    }

    private static BroadcastReceiver collect(final List<Intent> into) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        };
    }
}
