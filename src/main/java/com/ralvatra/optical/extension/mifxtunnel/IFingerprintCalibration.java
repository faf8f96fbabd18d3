/*
 * Drives a calibration session over MiFxTunnel with commands 401 to 406. start, finish, cancel and
 * saveBin return an int read from offset 0 of the reply into the shared onValueIntReturn field.
 * capture and getBin return nothing: they store a CallbackBase in mICalibrationCallback and then
 * register it with the tunnel. Unlike the other wrappers here, getService refreshes the static
 * tunnel reference on every call and the constructor leaves it alone, so an instance built any
 * other way sees whatever reference was set last.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import com.ralvatra.optical.extension.FLog;

import java.util.ArrayList;

public class IFingerprintCalibration {
    static IFingerprintCalibration instance = null;
    private CallbackBase mICalibrationCallback;
    static MiFxTunnel mService;
    /**
     * Holds the last int reply from start, finish, cancel or saveBin. Each of those returns it
     * after invokeCommand, so if the current reply handler has not run, the call returns the
     * previous value, which is 0 before any reply.
     */
    public int onValueIntReturn;
    private static final String LOG_TAG = IFingerprintCalibration.class.getSimpleName();

    public static IFingerprintCalibration getService() {
        if (instance == null)
            instance = new IFingerprintCalibration();
        // Reassigned on every call, even when the cached instance already exists.
        mService = MiFxTunnel.getInstance();
        return instance;
    }

    IFingerprintCalibration() {
    }

    public int start(boolean ready_finger_removal) {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            // The payload is a single byte: 0x01 when ready_finger_removal is true, 0x00
            // otherwise.
            if (ready_finger_removal) {
                cmdContent.add((byte) 0x01);
            } else {
                cmdContent.add((byte) 0x00);
            }
            mService.invokeCommand(401, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    onValueIntReturn = types.getIntFromArray(retContent, 0);
                }
            });
        }
        return onValueIntReturn;
    }

    /**
     * Registers whichever callback capture or getBin stored last; both set the field before
     * calling this, so the new callback is the one registered.
     */
    public void registerCallback() {
        if (mService != null) {
            mService.registerCallback(mICalibrationCallback);
            FLog.e(LOG_TAG, "registerCallback mICalibrationCallback");
        }
    }

    /**
     * Removes only the most recently stored callback; a callback replaced by a later capture or
     * getBin call is not removed here.
     */
    public void unregisterCallback() {
        if (mService != null) {
            mService.unregisterCallback(mICalibrationCallback);
            FLog.e(LOG_TAG, "unregisterCallback mICalibrationCallback");
        }
    }

    public void capture(int target, int level, CallbackBase callback) {
        // Stored even when the tunnel is null; it must come before registerCallback, which reads
        // this field.
        mICalibrationCallback = callback;
        if (mService != null) {
            registerCallback();
            FLog.e(LOG_TAG, "capture target =" + target + " level = " + level);
            ArrayList<Byte> cmdContent = new ArrayList<>();
            // The payload is target then level, each converted by types.intToByteArrayBuffer.
            cmdContent.addAll(types.intToByteArrayBuffer(target));
            cmdContent.addAll(types.intToByteArrayBuffer(level));
            mService.invokeCommand(402, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    public int finish() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(403, cmdContent, new MiFxTunnel.invokeCommandCallback() {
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
            mService.invokeCommand(404, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    onValueIntReturn = types.getIntFromArray(retContent, 0);
                }
            });
        }
        return onValueIntReturn;
    }

    public int saveBin() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(405, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    onValueIntReturn = types.getIntFromArray(retContent, 0);
                }
            });
        }
        return onValueIntReturn;
    }

    public void getBin(CallbackBase callback) {
        if (mService != null) {
            // Unlike capture, this stores the callback only when the tunnel is non-null.
            mICalibrationCallback = callback;
            registerCallback();
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(406, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }
}
