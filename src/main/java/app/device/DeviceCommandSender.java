/*
 * Builds command frames for the device, writes them over a SocketClient, and records in
 * DeviceMessageHandler which command type and step is waiting for a reply, so that the reply
 * reaches the right handler. Most commands pass through writeFrame, which writes the bytes and
 * then a CRC16 computed over them. The handshake is a timed chain: one byte now, the second phase
 * 300 ms later, and a last burst 100 ms after that which sets command type 0. The transfer methods
 * share the static connection and payload, so startTransfer must run before resumeTransfer,
 * startPayload or sendPayload, and startPayload must run before sendPayload.
 */
package app.device;

import java.util.Timer;
import java.util.TimerTask;

import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.service.SocketClient;
import app.util.ChecksumUtils;

public class DeviceCommandSender {
    /**
     * Stored only by startTransfer, and only while still null; resumeTransfer, startPayload and
     * sendPayload send through it without taking a connection.
     */
    private static SocketClient connection;
    /**
     * True after stage type 3 and false after stage type 0; the other stage types leave it
     * unchanged. sendSearchRequestType reads it to choose between stage 1 and stage 4.
     */
    private static boolean fastMode = false;
    /**
     * Set by startPayload and written out by sendPayload; null until startPayload has run.
     */
    private static byte[] payload;

    public static boolean isFastMode() {
        return fastMode;
    }

    /**
     *
     * 握手指令
     */
    public static void startHandshake(final SocketClient connection) {
        connection.sendBytes(new byte[]{(byte) 0xA5});
        // Each handshake gets its own Timer, and the task cancels it after running so the timer
        // thread does not stay alive.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                continueHandshake(connection);
                timer.cancel();
            }
        };

        // The second handshake phase runs 300 ms after the first byte, on the timer thread rather
        // than the caller's thread.
        timer.schedule(task, 300);
    }

    public static void continueHandshake(final SocketClient connection) {

        connection.sendBytes(ChecksumUtils.hexStringToBytes(""));

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                connection.sendBytes(ChecksumUtils.hexStringToBytes(""));
                SocketClient.sendText("TALVEFEN");
                byte[] data = ChecksumUtils.crc16OfString("TALVEFEN");
                connection.sendBytes(data);
                // Recording command type 0 after the last handshake bytes makes the next reply go
                // to whileCmdTypeZero, which sets the service state.
                DeviceMessageHandler.setCommand(0, 0);
                timer.cancel();
            }
        };

        timer.schedule(task, 100);
    }

    /**
     * Sends the four bytes 0xFF, 0x00, c, t plus CRC, for example FF 00 78 00 for c = 0x78 and t =
     * 0. The casts keep only the low 8 bits, so an index of 300 from startPayload goes out as
     * 0x2C.
     */
    private static void sendRequest(SocketClient connection, int c, int t) {

        byte[] data = new byte[]{(byte) 0xFF, 0x00, (byte) c, (byte) t};

        writeFrame(data, connection);
    }

    /**
     * 按类型发送阶段指令
     *
     * @param type
     */
    public static void sendStage(SocketClient connection, int type) {

        // Types 1, 2, 4 and 5 record the command whose reply handler should run before the frame
        // is sent. Types 0 and 3 only switch fastMode. Types 0 to 2 send 0x78 or 0x1C, types 3 to
        // 5 send 0x7C, and any other type sends nothing.
        if (type == 0) {
            fastMode = false;
            sendRequest(connection, 0x78, 0x00);
        } else if (type == 1) {
            DeviceMessageHandler.setCommand(1001, 0);
            sendRequest(connection, 0x78, 0x00);
        } else if (type == 2) {
            DeviceMessageHandler.setCommand(3001, 0);
            sendRequest(connection, 0x1C, 0x40);
        } else if (type == 3) {
            fastMode = true;
            sendRequest(connection, 0x7C, 0x00);
        } else if (type == 4) {
            DeviceMessageHandler.setCommand(1001, 0);
            sendRequest(connection, 0x7C, 0x00);
        } else if (type == 5) {
            DeviceMessageHandler.setCommand(1003, 0);
            sendRequest(connection, 0x7C, 0x30);
        }
    }

    public static void sendRequestType(SocketClient connection, int type) {

        byte[] data;
        // Step 1 of each command expects the data reply. 0x30 leads to parseDeviceInfo, 0x10 to
        // appendNetData, and any other value falls back to 0x70 with command 1000, whose step 1 is
        // handled by whileCmdInitial.
        if (type == 0x30) {
            data = new byte[]{3, 0x30};
            DeviceMessageHandler.setCommand(3001, 1);
        } else if (type == 0x10) {
            data = new byte[]{3, 0x10};
            DeviceMessageHandler.setCommand(1003, 1);
        } else {
            data = new byte[]{3, 0x70};
            DeviceMessageHandler.setCommand(1000, 1);
        }

        writeFrame(data, connection);
    }

    /**
     * 发送指令 并添加校验位
     *
     * @param data
     * @param connection
     */
    private static void writeFrame(byte[] data, SocketClient connection) {

        // The data bytes and the CRC are written in two separate sendBytes calls, data first, so
        // the checksum always follows the bytes it covers.
        byte[] crc16 = ChecksumUtils.crc16(data);

        connection.sendBytes((data));
        connection.sendBytes(crc16);

    }

    /**
     * 电调无参数时不发送
     */
    public static void requestStatus(SocketClient connection) {

        NetInfo netInfo = DeviceMessageHandler.getNetInfo();
        // readToFFF is set by DeviceMessageHandler.parseNetData when the device answers FFFFFF; in
        // that case no frame is sent.
        if (netInfo.isReadToFFF()) {
            // 电调无参数 不获取数据
        } else {
            byte[] data = new byte[]{};
            writeFrame(data, connection);
        }
    }

    public static void sendAck(SocketClient connection) {
        connection.sendBytes(new byte[]{(byte) 0xAA});
    }

    public static void sendPoll(SocketClient connection) {
        byte[] data = new byte[]{};
        writeFrame(data, connection);
    }

    private static void sendNoop(SocketClient connection) {
        byte[] data = new byte[]{};
        writeFrame(data, connection);
    }

    /**
     * 继续编程
     */
    public static void resumeTransfer() {

        // Step 3 is recorded before sending. This uses the stored connection, so startTransfer
        // must already have run.
        DeviceMessageHandler.setCommand(3000, 3);
        sendReset(connection);
    }

    /**
     * 开始编程
     *
     * @param connection
     */
    public static void startTransfer(SocketClient connection) {

        // The first connection passed in is kept; later calls with a different connection still
        // send through the stored one.
        if (DeviceCommandSender.connection == null) {
            DeviceCommandSender.connection = connection;
        }
        DeviceMessageHandler.setCommand(3000, 0);
        sendNoop(DeviceCommandSender.connection);
    }

    /**
     * 发送数据
     */
    public static void sendPayload() {
        // Reached from handleRequest once the device answers step 1. payload must already be set
        // by startPayload, or payload.length throws.
        DeviceMessageHandler.setCommand(3000, 2);
        sendEmptyFrame(connection, payload.length);

        writeFrame(payload, connection);
    }

    /**
     * 保存待发送的数据
     *
     * @param hex
     * @param index
     * @param count
     */
    public static void startPayload(byte[] hex, int index, int count) {

        // Keeps the caller's array reference, so changes made to it before sendPayload runs change
        // what is sent.
        payload = hex;

        DeviceMessageHandler.setCommand(3000, 1);
        // Step 1 is recorded first so that the device's answer to this index/count request makes
        // handleRequest call sendPayload.
        sendRequest(connection, index, count);
    }

    /**
     * 写参数 1001
     *
     * @param connection
     */
    public static void sendSearchRequestType(SocketClient connection, int type) {
        // Both branches record command 1001 step 0. They differ only in the request byte: 0x78
        // normally, 0x7C in fast mode.
        if (!fastMode) {
            sendStage(connection, 1);
        } else {
            sendStage(connection, 4);
        }
    }

    public static void sendEmptyFrame(SocketClient connection, int index) {
        byte[] data = new byte[]{};
        writeFrame(data, connection);
    }

    /**
     * @param connection
     */
    public static void sendHeartbeat(SocketClient connection) {

        byte[] data = new byte[]{};

        writeFrame(data, connection);
    }

    public static void sendEncoded(SocketClient connection, String message) {
        // message is hex text; it is turned into bytes and then framed with a CRC like the other
        // commands.
        byte[] byteArray = ChecksumUtils.hexStringToBytes(message);
        writeFrame(byteArray, connection);
    }

    /**
     * @param connection
     */
    public static void sendReset(SocketClient connection) {
        byte[] data = new byte[]{};
        writeFrame(data, connection);
    }

    public static void sendManualRequest(SocketClient connection) {
        byte[] data = new byte[]{};
        writeFrame(data, connection);
    }

}
