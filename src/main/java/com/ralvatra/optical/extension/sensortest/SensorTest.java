/*
 * Describes one sensor test: its type, whether it waits for a finger, a rubber-stamp type string,
 * and a localized id, name and description. getSensorTestFromBuffer decodes it from a service
 * buffer at a given offset and then fills the display fields through setBaseInfo. toArrayList
 * encodes the type, flag and string back into bytes for the service. Type numbers 1 to 5 equal the
 * enum ordinals, so decoding by ordinal and encoding through the explicit switch agree for the
 * five real tests.
 */
package com.ralvatra.optical.extension.sensortest;

import android.content.Context;

import com.ralvatra.optical.R;

import java.util.ArrayList;

public class SensorTest {
    public String id;
    public String name;
    public String description;
    public boolean waitForFingerDown;

    public String rubberStampType;
    public SensorTestType type;

    /**
     * Maps each real test type to a fixed id and to resource strings read through context;
     * TEST_BEGIN and INVALID fall to the default and get placeholder values.
     */
    private void setBaseInfo(Context context) {
        switch (type) {

            case FPC_SENSORTEST_CONNECTION_TEST:
                id = "connection_test";
                name = context.getString(R.string.connection_test_name);
                description = context.getString(R.string.connection_test_description);
                break;
            case FPC_SENSORTEST_RUBBER_OPERATION_TEST:
                id = "rubber_operation_test";
                name = context.getString(R.string.rubber_operation_test_name);
                description = context.getString(R.string.rubber_operation_test_description);
                break;
            case FPC_SENSORTEST_DIFFUSE_LIGHT_TEST:
                id = "diffuse_light_test";
                name = context.getString(R.string.diffuse_light_test_name);
                description = context.getString(R.string.diffuse_light_test_description);
                break;
            case FPC_SENSORTEST_BAR_TARGET_TEST:
                id = "bar_target_test";
                name = context.getString(R.string.bar_target_test_name);
                description = context.getString(R.string.bar_target_test_description);
                break;
            case FPC_SENSORTEST_BAR_FILM_TEST:
                id = "bar_film_test";
                name = context.getString(R.string.bar_film_test_name);
                description = context.getString(R.string.bar_film_test_description);
                break;
            default:
                id = "unknown";
                name = "UNKNOWN";
                description = "UNKNOWN";
                break;
        }
    }

    public enum SensorTestType {
        FPC_SENSORTEST_TEST_BEGIN,
        FPC_SENSORTEST_CONNECTION_TEST,
        FPC_SENSORTEST_RUBBER_OPERATION_TEST,
        FPC_SENSORTEST_DIFFUSE_LIGHT_TEST,
        FPC_SENSORTEST_BAR_TARGET_TEST,
        FPC_SENSORTEST_BAR_FILM_TEST,
        FPC_SENSORTEST_INVALID_TEST;

        /**
         * Indexes by ordinal, and any out-of-range input, including negative bytes, yields the
         * last value, FPC_SENSORTEST_INVALID_TEST; for example 3 gives DIFFUSE_LIGHT_TEST and 9
         * gives INVALID.
         */
        public static SensorTestType fromInteger(int value) {
            if (value >= 0 && value < SensorTestType.values().length) {
                return SensorTestType.values()[value];
            } else {
                return SensorTestType.values()[SensorTestType.values().length - 1];
            }
        }
    }

    /**
     * Appends a four-byte type field (the value in the first byte, then three zeros), one byte for
     * waitForFingerDown, and a zero-padded 1024-byte string, 1029 bytes in all for a string of up
     * to 1024 characters.
     */
    public void toArrayList(ArrayList<Byte> arraylist) {
        int typeVal = 0;
        // TEST_BEGIN and INVALID are not listed, so they encode as 0.
        switch (type) {
            case FPC_SENSORTEST_CONNECTION_TEST:
                typeVal = 1;
                break;
            case FPC_SENSORTEST_RUBBER_OPERATION_TEST:
                typeVal = 2;
                break;
            case FPC_SENSORTEST_DIFFUSE_LIGHT_TEST:
                typeVal = 3;
                break;
            case FPC_SENSORTEST_BAR_TARGET_TEST:
                typeVal = 4;
                break;
            case FPC_SENSORTEST_BAR_FILM_TEST:
                typeVal = 5;
                break;
        }
        arraylist.add(new Byte((byte) typeVal));
        arraylist.add(new Byte((byte) 0));
        arraylist.add(new Byte((byte) 0));
        arraylist.add(new Byte((byte) 0));

        if (waitForFingerDown)
            arraylist.add(new Byte((byte) 1));
        else
            arraylist.add(new Byte((byte) 0));

        strToArrayList(rubberStampType, arraylist);
    }

    /**
     * Writes the string's bytes, then zeros until the field reaches 1024 positions; the first loop
     * counts the characters of str, which is one byte each for single-byte text.
     */
    public void strToArrayList(String str, ArrayList<Byte> arraylist) {
        byte[] bytes = str.getBytes();
        int i = 0;
        for (; i < str.length(); i++) {
            arraylist.add(new Byte(bytes[i]));
        }
        for (; i < 1024; i++) {
            arraylist.add(new Byte((byte) 0));
        }
    }

    public void getSensorTestFromBuffer(Context context, ArrayList<Byte> testInfoBuf,
                                                 int index) {
        final int MAX_STRING_LENGTH = 1024;
        byte[] tmpRubberStampType = new byte[MAX_STRING_LENGTH];
        // The type takes one byte here and the flag the next one, so the string starts at index +
        // 2.
        type = SensorTestType.fromInteger(testInfoBuf.get(index));
        index++;
        if (testInfoBuf.get(index++) != 0)
            waitForFingerDown = true;
        else
            waitForFingerDown = false;
        // Copies up to 1024 bytes, or up to the end of the buffer, stopping at the first zero; the
        // slots not filled stay zero.
        for (int startIndex = index; (startIndex < testInfoBuf.size() && startIndex < index + MAX_STRING_LENGTH); startIndex++) {
            if (testInfoBuf.get(startIndex) == 0) {
                tmpRubberStampType[startIndex - index] = 0;
                break;
            } else {
                tmpRubberStampType[startIndex - index] = testInfoBuf.get(startIndex);
            }
        }
        // trim drops the trailing zero characters together with any whitespace at either end.
        rubberStampType = new String(tmpRubberStampType).trim();
        // Runs last because setBaseInfo switches on the type just decoded.
        setBaseInfo(context);
    }

}
