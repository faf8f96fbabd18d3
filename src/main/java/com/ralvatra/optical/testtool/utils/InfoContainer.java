/*
 * Collects version and hardware strings from the fingerprint sensor test and engineering
 * interfaces, each set to "na" until readInfo succeeds. readInfo must run before the getters
 * return real values. Its two reads sit in separate try blocks, so a failure in one still keeps
 * the other's result.
 */
package com.ralvatra.optical.testtool.utils;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.extension.sensortest.FingerprintSensorTest;
import com.ralvatra.optical.extension.sensortest.SensorInfo;

public class InfoContainer {

    private String mVersion     = "na";
    private String mAlgoVersion = "na";
    private String mHwID        = "na";
    private String mModuleType  = "na";

    public InfoContainer(){}

    public void readInfo(){
        try {
            FingerprintSensorTest testTool = new FingerprintSensorTest();
            SensorInfo sensorInfo = testTool.getSensorInfo();
            mVersion    = sensorInfo.getSttVersion();
            mHwID       = sensorInfo.getHardwareIdHex();
            mModuleType = sensorInfo.getProductTypeString();
            // A field that is still "na" is only logged; the values are kept as read.
            if(    mVersion.equals("na")
                || mHwID.equals("na")
                || mModuleType.equals("na")){
                FLog.d("STT Version read failed.");
            }
        } catch (Exception e) {
            FLog.e("Exception: " + e);
        }

        try {
            FingerprintEngineering fingerprintEngineering = new FingerprintEngineering();

            String fingerEngBuildInfo = fingerprintEngineering.getBuildInfo();

            // The +1 turns a missing key (-1) into 0, which the check below treats as absent.
            int searchAlgoVersionStart = fingerEngBuildInfo.indexOf("Algo_version")+1;
            // The +2 skips the colon and one following character. For "Algo_version: 1.2\n", the
            // key gives 0+1 = 1, the colon is at 12, start is 14 and end is 17, so the result is
            // "1.2".
            int start = fingerEngBuildInfo.indexOf(":", searchAlgoVersionStart)+2;
            // If no newline follows, end is -1 and substring throws; the catch keeps mAlgoVersion
            // at "na". If the key is missing, indexOf gives -1 and mAlgoVersion stays "na" too.
            int end   = fingerEngBuildInfo.indexOf("\n", searchAlgoVersionStart);

            if (searchAlgoVersionStart > 0) {
                mAlgoVersion = fingerEngBuildInfo.substring(start, end);
            }

        } catch (Exception e) {
            FLog.e("Exception: " + e);
        }
    }

    public String getVersion(){
        return mVersion;
    }

    public String getAlgoVersion(){
        return mAlgoVersion;
    }

    public String getHwID(){
        return mHwID;
    }

    public String getModuleType(){
        return mModuleType;
    }
}
