// Stand-in for the ESC and its Wi-Fi module (not the real device): a small TCP server on this
// machine that answers the frames the app's SocketClient sends, from its own state. It holds the
// info block the app reads (type, model, firmware, parameter values), live readings it turns into
// status frames, a written block that replaces the info block, and the access point set by AT+AP.
// Start: java -cp target/classes device.EscStandIn [port [voltage current temp rpm throttle pwm]]
// (port defaults to 10000, readings to 10 V, 4 A, 25 C, 600 rpm, 1500 us, 50 %), then run the app
// with -Ddevice.host=127.0.0.1 -Ddevice.port=<port>.
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.util.ChecksumUtils;

public class EscStandIn {

    /**
     * Bytes 0-111 of the info frame: 48-62 parameter values, 63 their count, 65-77 ESC type,
     * 80-95 model, 96-111 firmware version. Bytes 0-47 are a header the app passes through; it must
     * not start with 00000000 or FFFFFF, which mean "read again" and "no parameters".
     */
    private final byte[] info = new byte[112];
    private final ServerSocket server;
    private volatile Socket client;

    private volatile double voltage = 10.0, current = 4.0, mosTemp = 25.0;
    private volatile int rpm = 600, throttleUs = 1500, pwmOut = 50;
    private volatile String apName = "", apPassword = "";

    public EscStandIn(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        for (int i = 0; i < 48; i++) {
            info[i] = (byte) (i + 1);
        }
        byte[] values = {1, 0, 2, 1, 3, 0};
        System.arraycopy(values, 0, info, 48, values.length);
        info[63] = (byte) values.length;
        put("PLANE-DEMO", 65);
        put("DEMO_ESC_40A", 80);
        put("V9999_TEST_00001", 96);
        Thread thread = new Thread(this::serve, "esc-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        EscStandIn esc = new EscStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 10000);
        if (args.length > 6) {
            esc.setReadings(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                    Integer.parseInt(args[4]), Integer.parseInt(args[5]), Integer.parseInt(args[6]));
        }
        System.out.println("ESC stand-in listening on 127.0.0.1:" + esc.getPort());
        Thread.currentThread().join();
    }

    /** The readings the next status frames carry: V, A, MOS temperature in C, rpm, throttle in us, PWM in %. */
    public void setReadings(double voltage, double current, double mosTemp, int rpm, int throttleUs, int pwmOut) {
        this.voltage = voltage;
        this.current = current;
        this.mosTemp = mosTemp;
        this.rpm = rpm;
        this.throttleUs = throttleUs;
        this.pwmOut = pwmOut;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getApName() {
        return apName;
    }

    public String getApPassword() {
        return apPassword;
    }

    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }

    private void put(String text, int offset) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, info, offset, b.length);
    }

    /**
     * One app at a time. A request may come in several segments (the app writes payload and CRC
     * separately), so bytes are collected until 25 ms pass without more, and answered in one write.
     */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                client = s;
                s.setTcpNoDelay(true);
                s.setSoTimeout(25);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                byte[] b = new byte[512];
                while (true) {
                    try {
                        int n = in.read(b);
                        if (n < 0) {
                            break;
                        }
                        request.write(b, 0, n);
                    } catch (SocketTimeoutException e) {
                        if (request.size() > 0) {
                            byte[] reply = answer(request.toByteArray());
                            request.reset();
                            if (reply != null) {
                                out.write(reply);
                                out.flush();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // the app went away or the server was closed
            }
        }
    }

    /** Handshake (A5), address (FF 00 ..) and empty (00 00) frames and AT+RST get no answer. */
    private byte[] answer(byte[] req) {
        String text = new String(req, StandardCharsets.US_ASCII);
        if (text.startsWith("AT+AP=")) {
            return setAccessPoint(text.substring(6).trim().split(","));
        }
        if (req.length == 1 && req[0] == (byte) 0xAA) {
            return status();
        }
        if (req.length == 4 && req[0] == 3 && crcOk(req)) {
            if (req[1] == 0x70) {
                ByteBuffer frame = ByteBuffer.allocate(info.length + 3);
                return frame.put(info).put(ChecksumUtils.crc16(info)).put((byte) 0).array();
            } else if (req[1] == 0x30) {
                return Arrays.copyOfRange(info, 64, 112);
            } else if (req[1] == 0x10) {
                return Arrays.copyOfRange(info, 96, 112);
            }
        }
        if (req.length == info.length + 2 && crcOk(req)) {
            System.arraycopy(req, 0, info, 0, info.length);
        }
        return null;
    }

    /** AT+AP=name,mode,password,channel: a WPA2 password has at least 8 characters. */
    private byte[] setAccessPoint(String[] p) {
        if (p.length != 4 || p[0].isEmpty() || p[2].length() < 8) {
            return "ERROR\r\n".getBytes(StandardCharsets.US_ASCII);
        }
        apName = p[0];
        apPassword = p[2];
        return "OK\r\n".getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * 53, then voltage*112.8, current/0.08, the MOS thermistor reading (10k NTC, B 3950, in units
     * of 0.1 ohm), rpm/60, throttle input in us (2 bytes each), PWM out scaled to 0..255, then 52 54.
     */
    private byte[] status() {
        int ntc = (int) Math.round(10000 * Math.exp((98750 - 3950 * mosTemp) / (298.15 * mosTemp + 81439.6725)));
        ByteBuffer frame = ByteBuffer.allocate(14).put((byte) 0x53);
        frame.putShort((short) Math.round(voltage * 112.8)).putShort((short) Math.round(current / 0.08));
        frame.putShort((short) ntc).putShort((short) (rpm / 60)).putShort((short) throttleUs);
        return frame.put((byte) Math.round(pwmOut * 2.55)).put((byte) 0x52).put((byte) 0x54).array();
    }

    private static boolean crcOk(byte[] b) {
        return Arrays.equals(ChecksumUtils.crc16(Arrays.copyOf(b, b.length - 2)), Arrays.copyOfRange(b, b.length - 2, b.length));
    }
}
