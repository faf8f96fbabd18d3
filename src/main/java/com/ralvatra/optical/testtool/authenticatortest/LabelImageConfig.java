/*
 * Gives the label activity one object for its tags. Finger type, action, condition, tester name
 * and extra info are not held here: each getter and setter reads or writes LabelImagePreferences
 * at once, so these values persist across instances. Only the result total and success counts are
 * plain fields, null until set and lost with the instance.
 */
package com.ralvatra.optical.testtool.authenticatortest;

import android.content.Context;

public class LabelImageConfig {
    private Context mContext;
    /**
     * Kept as strings because they are appended to the label path as they are.
     */
    private String resultTotal;
    private String resultSuccess;

    public LabelImageConfig(Context context) {
        mContext = context;
    }

    /**
     * Written straight through, so a later getFingerType from any instance sees it.
     */
    public void setFingerType(String fingerType) {
        LabelImagePreferences.setFingerType(mContext, fingerType);
    }

    public String getFingerType() {
        return LabelImagePreferences.getFingerType(mContext);
    }

    public void setAction(String action) {
        LabelImagePreferences.setAction(mContext, action);
    }

    public String getAction() {
        return LabelImagePreferences.getAction(mContext);
    }

    public String getResultTotal() {
        return resultTotal;
    }

    public void setResultTotal(String total) {
        resultTotal = total;
    }

    public String getResultSuccess() {
        return resultSuccess;
    }

    public void setResultSuccess(String success) {
        resultSuccess = success;
    }

    public void setCondition(String condition) {
        LabelImagePreferences.setCondition(mContext, condition);
    }

    public String getCondition() {
        return LabelImagePreferences.getCondition(mContext);
    }

    public void setTesterName(String testerName) {
        LabelImagePreferences.setTester(mContext, testerName);
    }

    public String getTesterName() {
        return LabelImagePreferences.getTester(mContext);
    }

    public void setExtraInfo(String extraInfo) {
        LabelImagePreferences.setExtraInfo(mContext, extraInfo);
    }

    public String getExtraInfo() {
        return LabelImagePreferences.getExtraInfo(mContext);
    }
}
