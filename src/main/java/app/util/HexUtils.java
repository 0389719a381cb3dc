/*
 * Converts between byte arrays and hex text, spaced ("0A FF") or unspaced ("0AFF"), and between
 * text and its hex encoding. bytesToHex and bytesToHexWithLength both narrow to bytesToHexString,
 * and hexStringToBytes passes spaced input on to spacedHexToBytes.
 */
package app.util;

import java.util.Locale;

// Utility for converting scalar values from hex string to bytes and vice-versa.
public class HexUtils {

    public static String bytesToHex(final byte[] bytes) {
        return bytesToHexWithLength(bytes, bytes.length);
    }

    public static String bytesToHexWithLength(final byte[] bytes, final int length) {
        return bytesToHexString(bytes, 0, length);
    }

    public static String bytesToHexString(byte[] data, int start, int len) {
        StringBuilder hexstr = new StringBuilder("");
        for (int i = 0; i < len; i++)
        {
            // Masking with 0xff keeps negative bytes to two digits, so -1 gives "ff" and not
            // "ffffffff"; a one-digit token gets a leading zero.
            String token = Integer.toHexString(0xff & data[start + i]);

            if (token.length() == 1)
            {
                token = "0" + token;
            }

            hexstr.append(token);
            hexstr.append(" ");
        }
        // {0x0A, 0xFF} gives "0A FF"; trim removes the trailing space, and a len of 0 gives "".
        return hexstr.toString().toUpperCase(Locale.US).trim();
    }

    public static byte[] hexStringToBytes(String input)
    {
        // A space anywhere after the first character selects the spaced parser; otherwise the text
        // is read in pairs and an odd last character is dropped.
        if (input.indexOf(" ") > 0)
        {
            return spacedHexToBytes(input);
        }

        byte[] hex_bytes = new byte[input.length() / 2];
        for (int i = 0; i < hex_bytes.length; i++)
        {
            // byteValue wraps values above 127, so "FF" becomes -1.
            hex_bytes[i] = Integer.decode("0x" +
                    input.substring(2 * i, (2 * i) + 1) +
                    input.substring((2 * i) + 1, (2 * i) + 2)).byteValue();
        }

        return hex_bytes;
    }

    public static String hexStringToAscii(final String input)
    {
        // Uppercasing first lets lowercase digits work; the bytes become text with the platform
        // default charset.
        String hex_string = input.toUpperCase();
        byte[] bytes = new byte[hex_string.length() / 2];
        char[] hex_char = hex_string.toCharArray();

        for (int i = 0; i < bytes.length; i++)
        {
            int pos = i * 2;
            int dec_val = "0123456789ABCDEF".indexOf(hex_char[pos]) << 4;
            dec_val |= "0123456789ABCDEF".indexOf(hex_char[pos + 1]);
            bytes[i] = (byte) dec_val;
        }

        return new String(bytes);
    }

    // Converts a space-separated hex string to bytes.
    public static byte[] spacedHexToBytes(final String input)
    {
        byte[] ret_value;

        // Each token between single spaces is one byte; a doubled space gives an empty token,
        // which Integer.decode rejects.
        String[] bytes = input.split(" ");
        ret_value = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++)
        {
            ret_value[i] = Integer.decode("0x" + bytes[i]).byteValue();
        }

        return ret_value;
    }

    // Converts an ASCII string to a hex string.
    public static String asciiToHex(final String input)
    {
        StringBuilder ret_value = new StringBuilder("");
        char[] hex_digits = "0123456789ABCDEF".toCharArray();

        byte[] bytes = input.getBytes();
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking before the shift keeps negative bytes to 0-F; "AB" yields "41 42".
            ret_value.append(hex_digits[(bytes[i] & 0xf0) >> 4]);
            ret_value.append(hex_digits[bytes[i] & 0x0f]);
            ret_value.append(' ');
        }

        return ret_value.toString().trim();
    }
}
