/*
 * Runs heart-rate measurement through MiFxTunnel with commands 501, 502 and 504. measure registers
 * the given CallbackBase with the tunnel before it sends its command. measure, start and cancel
 * each return the int read from offset 0 of the reply, passed through the shared onValueIntReturn
 * field. getService caches one instance, and constructing it reassigns the static tunnel
 * reference.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import com.ralvatra.optical.extension.heartrate.HeartRateConfig;

import java.util.ArrayList;

public class IFingerprintHeartRate {
    static IFingerprintHeartRate instance = null;
    private CallbackBase mIHeartRateCallback;
    static MiFxTunnel mService;
    /**
     * All three commands share this field and return it after invokeCommand, so if the current
     * reply handler has not run, the call returns the previous reply's value, which is 0
     * initially.
     */
    public int onValueIntReturn;

    public static IFingerprintHeartRate getService() {
        if (instance == null)
            instance = new IFingerprintHeartRate();
        return instance;
    }

    IFingerprintHeartRate() {
        mService = MiFxTunnel.getInstance();
    }

    public int measure(CallbackBase callback) {
        // Stored even when the tunnel is null; the registration below uses the argument directly.
        mIHeartRateCallback = callback;
        if (mService != null) {
            mService.registerCallback(callback);
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(501, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    onValueIntReturn = types.getIntFromArray(retContent, 0);
                }
            });
        }
        return onValueIntReturn;
    }

    /**
     * The config's fields are sent as ints in their declaration order, the boolean as 0 or 1.
     */
    public int start(HeartRateConfig conf) {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            // A null config still sends command 502, but with an empty payload; otherwise the
            // payload holds 11 converted ints.
            if (conf != null) {
                // Example: debugEnable set to true is sent as 1 in the seventh slot, right after
                // interval and before hr_low.
                for (int value : new int[]{conf.width, conf.height, conf.exposure, conf.gain, conf.numbers,
                        conf.interval, conf.debugEnable ? 1 : 0, conf.hr_low, conf.hr_high, conf.time_pit,
                        conf.mode}) {
                    cmdContent.addAll(types.intToByteArrayBuffer(value));
                }
            }
            mService.invokeCommand(502, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    onValueIntReturn = types.getIntFromArray(retContent, 0);
                }
            });
        }
        return onValueIntReturn;
    }

    public int cancel() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(504, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    onValueIntReturn = types.getIntFromArray(retContent, 0);
                }
            });
        }
        return onValueIntReturn;
    }
}
