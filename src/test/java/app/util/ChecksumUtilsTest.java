/*
 * Checks the exact CRC-16 bytes from ChecksumUtils and the hex conversions in both utility
 * classes, as plain JUnit without Android.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChecksumUtilsTest {

    @Test
    public void crc16IsArcLowByteFirst() {
        // The nine-digit string must give the bytes 3D then BB. An empty array gives two zero
        // bytes, not an empty result.
        assertArrayEquals(new byte[]{0x3D, (byte) 0xBB}, ChecksumUtils.crc16OfString("123456789"));
        assertArrayEquals(new byte[]{0, 0}, ChecksumUtils.crc16(new byte[0]));
    }

    @Test
    public void hexRoundTripsWithAndWithoutSpaces() {
        // Each byte becomes two upper-case hex digits, and single spaces separate the pairs.
        assertEquals("0A FF 41", HexUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF, 0x41}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, HexUtils.hexStringToBytes("0A FF"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, HexUtils.hexStringToBytes("0AFF"));
        // A trailing odd hex digit is dropped, so "0A1" gives one byte.
        assertArrayEquals(new byte[]{0x0A}, ChecksumUtils.hexStringToBytes("0A1"));
        assertEquals("AB", HexUtils.hexStringToAscii("4142"));
    }
}
