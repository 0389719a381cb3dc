/*
 * Parses hex text into bytes and computes a CRC-16 with the reflected 0x8005 polynomial and a zero
 * start value. The result comes as two bytes, low byte first. crc16OfString turns the text into
 * spaced hex with HexUtils and parses it back, so it checksums the text's default-charset bytes.
 */
package app.util;

// Utility class for CRC16 checksum calculations.
public class ChecksumUtils {

    /**
     * Each argument is one ASCII hex digit, so '4' and '1' give 0x41; a non-hex character makes
     * Byte.decode throw.
     */
    public static byte combineNibbles(final byte high, final byte low) {
        return (byte) ((byte) (Byte.decode("0x" + new String(new byte[]{high})) << 4) ^ Byte.decode("0x" + new String(new byte[]{low})));
    }

    public static byte[] hexStringToBytes(final String hexString) {
        if (hexString == null || hexString.length() == 0) { return null; }
        // With an odd length the last character is dropped: "ABC" gives the single byte 0xAB.
        byte[] outputBytes = new byte[hexString.length() / 2];
        final byte[] bytes = hexString.getBytes();
        for (int i = 0; i < bytes.length / 2; i++) {
            outputBytes[i] = combineNibbles(bytes[i * 2], bytes[(i * 2) + 1]);
        }
        return outputBytes;
    }

    public static byte[] crc16(final byte[] data) {
        final int length = data.length;
        byte[] input = new byte[length];
        for (int i = 0; i < data.length; i++) { input[i] = data[i]; }
        int crc_reg = 0x00;
        int temp;
        for (int index = 0; index < length; index++) {
            temp = input[index] < 0 ? input[index] + 256 : input[index];
            crc_reg ^= temp;
            for (int j = 8; j != 0; j--) {
                if ((crc_reg & 0x01) != 0) {
                    crc_reg = (crc_reg >> 1) ^ 0xa001;
                } else {
                    crc_reg >>= 1;
                }
            }
        }
        // For "123456789" the register ends at 0xBB3D, which is returned as {0x3D, 0xBB}.
        return new byte[]{(byte) (crc_reg & 0xff), (byte) ((crc_reg >> 8) & 0xff)};
    }

    public static byte[] crc16OfString(final String source) {
        return crc16(HexUtils.hexStringToBytes(HexUtils.asciiToHex(source)));
    }
}
