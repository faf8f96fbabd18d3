/*
 * Registers a stress-test CallbackBase with MiFxTunnel and sends capture test command 801,
 * returning the int read from offset 0 of its reply. The result passes through the public
 * onValueIntReturn field and is returned after invokeCommand. If the reply handler has not run,
 * the call returns the field's previous value, which is 0 initially. getService caches one
 * instance, and constructing it reassigns the static tunnel reference.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import java.util.ArrayList;

public class IFingerprintStressTest {
    static IFingerprintStressTest instance = null;
    static MiFxTunnel mService;
    private CallbackBase mIStressTestCallback;
    public int onValueIntReturn;

    public static IFingerprintStressTest getService() {
        if (instance == null)
            instance = new IFingerprintStressTest();
        return instance;
    }

    IFingerprintStressTest() {
        mService = MiFxTunnel.getInstance();
    }

    public void setNotify(CallbackBase callback) {
        // Stored even when the tunnel is null; the registration below uses the argument directly.
        mIStressTestCallback = callback;

        if (mService != null) {
            mService.registerCallback(callback);
        }
    }

    public int doCaptureTest() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(801, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    onValueIntReturn = types.getIntFromArray(retContent, 0);
                }
            });
        }
        return onValueIntReturn;
    }
}
