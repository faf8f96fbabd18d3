/*
 * Sends illumination commands 301 and 302 through MiFxTunnel and returns values read from their
 * replies. The reply handler writes each result into a public field, and the method returns that
 * field after invokeCommand. A call whose handler has not run therefore returns the field's
 * previous value, which is 0 or false initially.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import com.ralvatra.optical.extension.FLog;

import java.util.ArrayList;

public class IFingerprintIlluminationControl {
    static IFingerprintIlluminationControl instance = null;
    static MiFxTunnel mService;
    public boolean onValueBoolReturn;
    public int onValueIntReturn;
    private static final String LOG_TAG = IFingerprintIlluminationControl.class.getSimpleName();

    public static IFingerprintIlluminationControl getService() {
        if (instance == null)
            instance = new IFingerprintIlluminationControl();
        return instance;
    }

    IFingerprintIlluminationControl() {
        mService = MiFxTunnel.getInstance();
    }

    public int setIlluminationLevel(int idx) {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            FLog.e(LOG_TAG, "setIlluminationLevel =" + idx);
            // idx, converted by types.intToByteArrayBuffer, forms the whole payload.
            cmdContent.addAll(types.intToByteArrayBuffer(idx));
            mService.invokeCommand(301, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    onValueIntReturn = types.getIntFromArray(retContent, 0);
                }
            });
        }
        return onValueIntReturn;
    }

    public boolean isMBMSupported() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(302, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    // Any nonzero int at offset 0 means true: a reply int of 0 gives false, while
                    // 1 or 2 gives true.
                    onValueBoolReturn = types.getIntFromArray(retContent, 0) != 0;
                }
            });
        }
        return onValueBoolReturn;
    }
}
