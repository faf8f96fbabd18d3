/*
 * Decodes a fixed-layout sensor-info byte buffer into raw fields and display strings, then serves
 * them through toString, getParameterMap and a few getters. getSensorInfoFromBuffer must run
 * first, because until then every display string is null. Each display field is guarded by one bit
 * of the leading valid-flag word, and a field whose bit is clear is still shown, as "N/A (value)".
 * The parameter map is built lazily from the display strings and emptied on every parse, so it
 * follows the latest buffer.
 */
package com.ralvatra.optical.extension.sensortest;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.mifxtunnel.types;
import com.ralvatra.optical.extension.util.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SensorInfo {
    /**
     * Bitmask: 1 hardware id, 2 product type, 4 wafer id, 8 wafer position, 16 lot id, 32 year, 64
     * month, 128 day, 256 module house, 512 lens supplier, 1024 lens part number; the STT version
     * has no bit.
     */
    private int mValidFlag;
    private int mHardwareId;
    private int mProductType;
    private byte[] mWaferPosition = new byte[2];
    private byte[] mLotId = new byte[6];
    private int mWaferId;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mModuleHouse;
    private int mLensSupplier;
    private int mLensPartNumber;
    private byte[] mSttVersion = new byte[50];
    private String mSttVersionStr;
    private final HashMap<String, Object> mParameterMap = new HashMap<String, Object>();
    private String mHardwareIdStr;
    private String mProductTypeStr;
    private String mWaferIdStr;
    private String mWaferPositionStr;
    private String mLotIdStr;
    private String mProductionTimeStr;
    private String mModuleHouseStr;
    private String mLensSupplierStr;
    private String mLensPartNumberStr;

    /**
     * Reads fields in order from offset 0 through 78, so the buffer needs at least 79 bytes; a
     * shorter one makes ArrayList.get throw partway, leaving the earlier fields already updated.
     */
    public void getSensorInfoFromBuffer(ArrayList<Byte> sensorInfoBuf) {
        int index = 0;
        mValidFlag = types.getIntFromArray(sensorInfoBuf, index);
        index += 4;
        // Only a short is read, but four bytes are reserved for it, so the product type begins at
        // offset 8.
        mHardwareId = types.getShortFromArray(sensorInfoBuf, index);
        index += 4;
        mProductType = types.getIntFromArray(sensorInfoBuf, index);
        index += 4;
        // Single bytes are sign-extended into ints, so a byte of 0xF0 becomes -16.
        mWaferId = sensorInfoBuf.get(index++);
        mWaferPosition[0] = sensorInfoBuf.get(index++);
        mWaferPosition[1] = sensorInfoBuf.get(index++);
        for (int i = 0; i<6; i++){
            mLotId[i] = sensorInfoBuf.get(index++);
        }
        // byte 21 is skipped; the year starts at byte 22
        index++;
        // The year is two bytes, low first: 0x34 then 0x12 gives 0x34 + (0x12 << 8) = 4660; only
        // the low byte is masked, so a high byte of 0x80 or more makes the year negative.
        mYear = sensorInfoBuf.get(index++)&0xFF;
        mYear += sensorInfoBuf.get(index++)<<8;
        mMonth = sensorInfoBuf.get(index++);
        mDay = sensorInfoBuf.get(index++);
        mModuleHouse = sensorInfoBuf.get(index++);
        mLensSupplier = sensorInfoBuf.get(index++);
        mLensPartNumber = sensorInfoBuf.get(index++);
        for (int i = 0; i<50; i++){
            mSttVersion[i] = sensorInfoBuf.get(index++);
        }
        FLog.v("SensorInfo", "getSensorInfoFromBuffer mSttVersion = " + new String(mSttVersion));
        mHardwareIdStr = parseValue(mValidFlag,1, "0x"+Integer.toHexString(mHardwareId));
        mProductTypeStr = parseValue(mValidFlag,2, String.valueOf(mProductType));
        mWaferIdStr = parseValue(mValidFlag,4, String.valueOf(mWaferId));
        mWaferPositionStr = parseValue(mValidFlag,8,"0x"+ArrayUtils.toHexString(mWaferPosition));
        mLotIdStr = parseValue(mValidFlag,16, "0x"+ArrayUtils.toHexString(mLotId, 1, true));
        // Each date part is checked against its own bit, so with bits 32 and 128 set but not 64,
        // year 4660, month 3 and day 7 give "4660 N/A (3) 7".
        mProductionTimeStr = parseValue(mValidFlag,32, String.valueOf(mYear)) + " "+
                              parseValue(mValidFlag,64, String.valueOf(mMonth)) + " " +
                              parseValue(mValidFlag,128, String.valueOf(mDay));
        mModuleHouseStr = parseValue(mValidFlag,256, String.valueOf(mModuleHouse));
        mLensSupplierStr = parseValue(mValidFlag,512, String.valueOf(mLensSupplier));
        mLensPartNumberStr = parseValue(mValidFlag,1024, String.valueOf(mLensPartNumber));
        // All 50 bytes are kept, including any trailing zero bytes, decoded with the platform
        // default charset.
        mSttVersionStr =  new String(mSttVersion);
        // Clearing here makes the next getParameterMap call rebuild from the new strings.
        mParameterMap.clear();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("HardwareId: ").append(mHardwareIdStr)
                .append("\nProductType: ").append(mProductTypeStr)
                .append("\nWaferId: ").append(mWaferIdStr)
                .append("\nWaferPosition: ").append(mWaferPositionStr)
                .append("\nLotId: ").append(mLotIdStr)
                .append("\nProductionTime: ").append(mProductionTimeStr)
                .append("\nModuleHouse: ").append(mModuleHouseStr)
                .append("\nLensSupplier: ").append(mLensSupplierStr)
                .append("\nLensPartNumber: ").append(mLensPartNumberStr)
                .toString();
    }

    /**
     * Filled from this instance's values while empty; parsing a buffer empties it again.
     */
    public HashMap<String, Object> getParameterMap() {
        if (mParameterMap.isEmpty()) {
            mParameterMap.put("hardware_id", mHardwareIdStr);
            mParameterMap.put("product_type", mProductTypeStr);
            mParameterMap.put("wafer_id", mWaferIdStr);
            mParameterMap.put("wafer_position", mWaferPositionStr);
            mParameterMap.put("lot_id", mLotIdStr);
            mParameterMap.put("production_time", mProductionTimeStr);
            mParameterMap.put("module_house", mModuleHouseStr);
            mParameterMap.put("lens_supplier", mLensSupplierStr);
            mParameterMap.put("lens_part_number", mLensPartNumberStr);
        }
        return mParameterMap;
    }
    public String getSttVersion(){
        return mSttVersionStr;
    }
    public int getProductType() {
        return mProductType;
    }
    public String getProductTypeString() {
        return Integer.toString(getProductType());
    }
    public int getHardwareId() {
        return mHardwareId;
    }
    public String getHardwareIdHex() {
        return Integer.toHexString(getHardwareId());
    }

    private String parseValue(int validFlag, int flagPosition, String value) {
        // For example, with validFlag 3 the hardware id and product type strings are plain, while
        // a wafer id of 5 is shown as "N/A (5)".
        return (!isFieldSet(validFlag, flagPosition))? String.format("N/A (%s)", value) : value;
    }

    private boolean isFieldSet(int validFlag, int bitPosition) {
        // Every mask passed in is a single positive bit, so the test is true exactly when that bit
        // is set.
        return ((validFlag&bitPosition) > 0);
    }
 }
