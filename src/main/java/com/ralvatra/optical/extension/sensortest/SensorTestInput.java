package com.ralvatra.optical.extension.sensortest;

import java.util.ArrayList;

public class SensorTestInput {
    public String testLimitsKeyValuePair;

    public SensorTestInput(String keyValuePairString) {
        testLimitsKeyValuePair = keyValuePairString;
    }

    /**
     * Serialises the limits string into a zero-padded 1024-byte field.
     */
    public void toArrayList(ArrayList<Byte> arraylist) {
        strToArrayList(testLimitsKeyValuePair, arraylist);
    }

    public void strToArrayList(String str, ArrayList<Byte> arraylist) {
        final int MAX_STRING_LENGTH = 1024;
        byte[] bytes = str.getBytes();
        int i = 0;
        // Counts the encoded bytes, and keeps at most 1024 of them, so the field keeps its fixed
        // size.
        for (; i < Math.min(bytes.length, MAX_STRING_LENGTH); i++) {
            arraylist.add(new Byte(bytes[i]));
        }
        for (; i < MAX_STRING_LENGTH; i++) {
            arraylist.add(new Byte((byte) 0));
        }
    }
}
