/*
 * Stores and reads the heart-rate test settings by forwarding each getter and setter to the
 * matching static SettingPreferences method along with the saved Context. No value is cached, so
 * each getter returns whatever is currently persisted, and a setter's effect is visible to the
 * next getter call.
 */
package com.ralvatra.optical.testtool.heartrate;

import android.content.Context;

public class SettingConfig {
    /**
     * Kept only to pass to SettingPreferences; HeartRateActivity passes itself here during field
     * initialisation, before onCreate.
     */
    private Context mContext;

    public SettingConfig(Context context) {
        mContext = context;
    }

    /**
     * Stored as an int; HeartRateActivity writes 1 or 0 and treats any value above 0 as enabled.
     */
    public void setSaveDebug(int saveDebug) {
        SettingPreferences.setSaveDebugFlag(mContext, saveDebug);
    }

    public int getSaveDebug() {
        return SettingPreferences.getSaveDebugFlag(mContext);
    }

    public void setExposure(int exposure) {
        SettingPreferences.setExposure(mContext, exposure);
    }

    public int getExposure() {
        return SettingPreferences.getExposure(mContext);
    }

    public void setGain(int gain) {
        SettingPreferences.setGain(mContext, gain);
    }

    public int getGain() {
        return SettingPreferences.getGain(mContext);
    }

    /**
     * Forwards to SettingPreferences.setImageNumber, and getImageNumbers reads the value back
     * through getImageNumber.
     */
    public void setImageNumbers(int count) {
        SettingPreferences.setImageNumber(mContext, count);
    }

    public int getImageNumbers() {
        return SettingPreferences.getImageNumber(mContext);
    }

    public void setCaptureInterval(int interval) {
        SettingPreferences.setCaptureInterval(mContext, interval);
    }

    public int getCaptureInterval() {
        return SettingPreferences.getCaptureInterval(mContext);
    }

    public void setWidth(int width) {
        SettingPreferences.setWidth(mContext, width);
    }

    public int getWidth() {
        return SettingPreferences.getWidth(mContext);
    }

    public void setHeight(int height) {
        SettingPreferences.setHeight(mContext, height);
    }

    public int getHeight() {
        return SettingPreferences.getHeight(mContext);
    }

    public void setHrLow(int hr_low){
        SettingPreferences.setHrLow(mContext,hr_low);
    }

    public int getHrLow(){
        return SettingPreferences.getHrLow(mContext);
    }

    public void setHrHigh(int hr_high){
        SettingPreferences.setHrHigh(mContext,hr_high);
    }

    public int getHrHigh(){
        return SettingPreferences.getHrHigh(mContext);
    }

    public void setTimePit(int time_pit) {
        SettingPreferences.setTimePit(mContext, time_pit);
    }

    public int getTimePit() {
        return SettingPreferences.getTimePit(mContext);
    }

    /**
     * The exposure mode is stored through setExposureMode and read back through getExposureMode.
     */
    public void setExpMode(int mode) {
        SettingPreferences.setExposureMode(mContext, mode);
    }

    public int getExpMode() {
        return SettingPreferences.getExposureMode(mContext);
    }
}
