/*
 * Sends the optical illumination status to the tunnel as command 201 and registers a CallbackBase
 * for tunnel notifications. getService caches one instance, and constructing it reassigns the
 * static tunnel reference that every instance shares. Both methods skip the tunnel call when that
 * reference is null.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import java.util.ArrayList;

public class IFingerprintOptical {
    static IFingerprintOptical instance = null;
    static MiFxTunnel mService;
    private CallbackBase mIOpticalCallback;

    public static IFingerprintOptical getService() {
        if (instance == null)
            instance = new IFingerprintOptical();
        return instance;
    }

    IFingerprintOptical() {
        mService = MiFxTunnel.getInstance();
    }

    public void setNotify(CallbackBase callback) {
        // Stored even when the tunnel is null; the registration below uses the argument directly.
        mIOpticalCallback = callback;

        if (mService != null) {
            mService.registerCallback(callback);
        }
    }

    public void setIlluminationStatus(int status) {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            // status, converted by types.intToByteArrayBuffer, forms the whole payload, and the
            // reply is ignored.
            cmdContent.addAll(types.intToByteArrayBuffer(status));
            mService.invokeCommand(201, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

}
