/*
 * Checks the little-endian readers and writers in types, and the record parsers of SensorInfo and
 * SensorTest, against hand-built ArrayList<Byte> buffers. The lowest byte always comes first, so
 * 0x12345678 is written as 78 56 34 12. The SensorInfo test expects fields that are not enabled to
 * print as N/A with their raw value in parentheses.
 */
package com.ralvatra.optical.extension.sensortest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.ralvatra.optical.extension.mifxtunnel.types;
import com.ralvatra.optical.extension.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorParsingTest {

    /**
     * Narrows each int to a byte, so literals such as 0xFF can be written unsigned and are stored
     * as -1.
     */
    private static ArrayList<Byte> bytes(int... values) {
        ArrayList<Byte> list = new ArrayList<>();
        for (int value : values) {
            list.add((byte) value);
        }
        return list;
    }

    @Test
    public void typesReadLittleEndian() {
        assertEquals(bytes(0x78, 0x56, 0x34, 0x12), types.intToByteArrayBuffer(0x12345678));
        // Offset 1 skips the leading 0; the bytes 78 56 34 12 then give 0x12345678.
        assertEquals(0x12345678, types.getIntFromArray(bytes(0, 0x78, 0x56, 0x34, 0x12), 1));
        // A one-byte buffer yields 0x34 instead of failing, so a short buffer reads only the bytes
        // it has.
        assertEquals(0x34, types.getIntFromArray(bytes(0x34), 0));
        // The short read is signed, so FF FF gives -1.
        assertEquals(-1, types.getShortFromArray(bytes(0xFF, 0xFF), 0));
        assertEquals(0x0102030405060708L, types.getLongFromArrayList(bytes(8, 7, 6, 5, 4, 3, 2, 1), 0));
        // A non-zero byte reads as true; here that byte is 2.
        assertTrue(types.getBooleanFromArray(bytes(0, 2), 1));
        // Reading starts at offset 1 and stops at the first zero byte, so the trailing 'x' is left
        // out.
        assertEquals("abc", types.getStringFromBuf(bytes(9, 'a', 'b', 'c', 0, 'x'), 1));
        // A null buffer returns -1 instead of throwing.
        assertEquals(-1, types.getIntFromArray(null, 0));
    }

    @Test
    public void sensorInfoShowsUnsetFieldsAsNotAvailable() {
        ArrayList<Byte> buffer = new ArrayList<>();
        // The first int is the mask 1|2|32 = 35. Hardware id, product type and year print as
        // values, while wafer, lot, month and day print as N/A.
        buffer.addAll(types.intToByteArrayBuffer(1 | 2 | 32));
        buffer.addAll(types.intToByteArrayBuffer(0x1234));
        buffer.addAll(types.intToByteArrayBuffer(7));
        // The bytes 0xE8 0x07 read little-endian as 0x07E8 = 2024, which is the year the test
        // expects.
        buffer.addAll(bytes(9, 0xAB, 0xCD, 1, 2, 3, 0, 0, 0, 0, 0xE8, 0x07, 12, 31, 4, 5, 6));
        byte[] version = Arrays.copyOf("STT 1.2".getBytes(), 50);
        buffer.addAll(ArrayUtils.toArrayList(version));
        // Three 4-byte ints, 17 raw bytes and a 50-byte zero-padded version: 12 + 17 + 50 = 79.
        assertEquals(79, buffer.size());

        SensorInfo info = new SensorInfo();
        info.getSensorInfoFromBuffer(buffer);
        assertEquals("1234", info.getHardwareIdHex());
        assertEquals("7", info.getProductTypeString());
        assertEquals("STT 1.2", info.getSttVersion().trim());
        String text = info.toString();
        assertTrue(text, text.contains("HardwareId: 0x1234"));
        assertTrue(text, text.contains("WaferId: N/A (9)"));
        assertTrue(text, text.contains("LotId: N/A (0x01 02 03)"));
        assertTrue(text, text.contains("ProductionTime: 2024 N/A (12) N/A (31)"));
    }

    @Test
    public void sensorTestRecordsReadAndWriteTheirFields() {
        // Each record is one type byte, one flag byte and a 1030-byte zero-padded string, 1032
        // bytes in all, so the second record starts at offset 1032.
        ArrayList<Byte> buffer = new ArrayList<>(bytes(1, 0));
        buffer.addAll(ArrayUtils.toArrayList(Arrays.copyOf("none".getBytes(), 1030)));
        buffer.addAll(bytes(5, 1));
        buffer.addAll(ArrayUtils.toArrayList(Arrays.copyOf("bar".getBytes(), 1030)));

        SensorTest connection = new SensorTest();
        connection.getSensorTestFromBuffer(RuntimeEnvironment.getApplication(), buffer, 0);
        assertEquals("connection_test", connection.id);
        assertEquals("Connection test", connection.name);
        assertFalse(connection.waitForFingerDown);
        assertEquals("none", connection.rubberStampType);

        SensorTest barFilm = new SensorTest();
        // Type 5 parses as the bar film test, and flag 1 sets waitForFingerDown.
        barFilm.getSensorTestFromBuffer(RuntimeEnvironment.getApplication(), buffer, 1032);
        assertEquals(SensorTest.SensorTestType.FPC_SENSORTEST_BAR_FILM_TEST, barFilm.type);
        assertEquals("bar_film_test", barFilm.id);
        assertTrue(barFilm.waitForFingerDown);

        ArrayList<Byte> out = new ArrayList<>();
        barFilm.toArrayList(out);
        // The written form is 1029 bytes: type as a 4-byte little-endian int (5 0 0 0), one flag
        // byte, and 1024 bytes for the string.
        assertEquals(1029, out.size());
        assertEquals(bytes(5, 0, 0, 0, 1, 'b', 'a', 'r', 0), new ArrayList<>(out.subList(0, 9)));
        // A type value with no matching entry maps to the invalid test instead of throwing.
        assertEquals(SensorTest.SensorTestType.FPC_SENSORTEST_INVALID_TEST, SensorTest.SensorTestType.fromInteger(99));
    }
}
