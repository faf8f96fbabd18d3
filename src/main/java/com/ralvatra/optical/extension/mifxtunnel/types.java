/*
 * Little-endian conversion between the ArrayList<Byte> payloads the tunnel carries and int, short,
 * long, boolean and string values. Readers start at a given index and mask each byte with 0xFF so
 * that its sign does not spread into the result.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import java.util.ArrayList;

public class types {

    public static ArrayList<Byte> intToByteArrayBuffer(int value) {
        ArrayList<Byte> byteArrayBuf = new ArrayList<Byte>();

        // Low byte first: 0x12345678 becomes 0x78, 0x56, 0x34, 0x12.
        byteArrayBuf.add(new Byte((byte) (value & 0xFF)));
        byteArrayBuf.add(new Byte((byte) (value >> 8 & 0xFF)));
        byteArrayBuf.add(new Byte((byte) (value >> 16 & 0xFF)));
        byteArrayBuf.add(new Byte((byte) (value >> 24 & 0xFF)));

        return byteArrayBuf;
    }

    public static int getIntFromArray(ArrayList<Byte> data, int index) {
        int i = 0;
        int retValue = 0;
        if (data == null) {
            return -1;
        }
        // Stops at the end of the list, so a read near the tail uses only the bytes present and
        // leaves the higher bytes zero; a null list yields -1.
        for (i = index; i < data.size() && i < index + 4; i++) {
            retValue = retValue + ((data.get(i) & 0xFF) << (8 * (i - index)));
        }
        return retValue;

    }

    public static short getShortFromArray(ArrayList<Byte> data, int index) {
        int i = 0;
        int retValue = 0;
        if (data == null) {
            return -1;
        }
        for (i = index; i < data.size() && i < index + 2; i++) {
            retValue = retValue + ((data.get(i) & 0xFF) << (8 * (i - index)));
        }
        // The cast keeps the sign: bytes 0xFF, 0xFF give -1, and bytes 0x01, 0x80 give -32767.
        return (short)retValue;

    }

    public static boolean getBooleanFromArray(ArrayList<Byte> data, int index) {
        if (data == null) {
            return false;
        }
        if (data.get(index) == 0) { // non-zero -> true
            return false;
        } else {
            return true;
        }
    }

    public static String getStringFromBuf(ArrayList<Byte> data, int index) {
        if (data == null) {
            return null;
        }
        byte[] tmp = new byte[data.size() - 1];
        for (int i = 0; i < (data.size() - 1); i++) {
            if (data.get(i + index) == 0) {
                tmp[i] = 0;
                break;
            }
            tmp[i] = data.get(i + index);
        }
        // trim also strips the NUL bytes left in the unused part of tmp, since they sort below a
        // space; the bytes are decoded with the platform default charset.
        return new String(tmp).trim();
    }

    public static long getLongFromArrayList(ArrayList<Byte> data, int index) {
        long retValue = 0;
        if (data == null) {
            return -1;
        }
        for (int i = index; i < data.size() && i < index + 8; i++) {
            // Widening to long before the shift lets the top bytes reach shifts of 40 to 56 bits,
            // where an int shift would wrap at 32.
            retValue = retValue + (((long)(data.get(i) & 0xFF)) << (8 * (i - index)));
        }
        return retValue;

    }
}
