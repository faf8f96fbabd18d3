/*
 * Wraps a heart-rate measurement service obtained through IFingerprintHeartRate; the constructor
 * fails with RemoteException when no service is returned. A caller sets a HeartRateConfig, calls
 * measure to store its receiver and register the inner callback, then calls start to pass the
 * config on. Results come back through onCallback, which keeps only 3xx events and forwards a
 * value or error code to the receiver stored by measure.
 */
package com.ralvatra.optical.extension.heartrate;

import android.os.RemoteException;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.mifxtunnel.CallbackBase;
import com.ralvatra.optical.extension.mifxtunnel.IFingerprintHeartRate;
import com.ralvatra.optical.extension.mifxtunnel.types;

import java.util.ArrayList;

public class FingerprintHeartRate {
    private static final String LOG_TAG = FingerprintHeartRate.class.getSimpleName();

    private IFingerprintHeartRate mService;

    /**
     * One callback instance is handed to the service on every measure call; as an inner class it
     * reads this object's mReceiver.
     */
    private final CallbackBase mCallback = new IHeartRateCallback();

    private IHeartRateServiceReceiver mReceiver;

    /**
     * Null until setConfig is called; start passes whatever is held, including null.
     */
    private HeartRateConfig mConf;

    public FingerprintHeartRate() throws RemoteException {
        FLog.enter(LOG_TAG, "FingerprintHeartRate");
        mService = IFingerprintHeartRate.getService();
        if(mService == null) {
            throw new RemoteException("Failed to get FingerprintHeartRate service");
        }
        FLog.exit(LOG_TAG, "FingerprintHeartRate");
    }

    public void setConfig(HeartRateConfig config) {
        mConf = config;
    }

    public void measure(IHeartRateServiceReceiver receiver) {
        FLog.enter(LOG_TAG,"measure");
        // Stored before registering, so events arriving right after registration find the
        // receiver.
        mReceiver = receiver;
        if(mService != null) {
            mService.measure(mCallback);
        }
        FLog.exit(LOG_TAG,"exit measure");
    }

    public void start() {
        FLog.enter(LOG_TAG,"start");
        if(mService != null) {
            mService.start(mConf);
        }
        FLog.exit(LOG_TAG,"exit start");
    }

    public void cancel() {
        FLog.enter(LOG_TAG,"cancel");
        if(mService != null) {
            mService.cancel();
        }

        FLog.exit(LOG_TAG,"cancel");
    }

    public class IHeartRateCallback implements CallbackBase {

        @Override
        public void onCallback(int cmdId, int event, ArrayList<Byte> data) {

            //id - 3 : heart rate
            int groupid = event / 100;
            // Integer division groups codes by hundreds: 301 and 302 give 3 and pass, while 205
            // gives 2 and is dropped. Other 3xx codes match no case and are ignored.
            if (groupid != 3) {
                return;
            }

            switch (event) {
                case 301:{
                    // The first int in data is read as the measured rate, e.g. 72 for 72 beats per
                    // minute.
                    int freq = types.getIntFromArray(data, 0);
                    FLog.d(LOG_TAG, "freq = " + freq);
                    onMeasureResult(freq);
                }

                    break;
                case 302: {
                    // Read from the same position as the rate in event 301.
                    int errCode = types.getIntFromArray(data, 0);
                    FLog.d(LOG_TAG, "freq = " + errCode);
                    onError(errCode);
                }

                    break;

            }
        }

        public void onMeasureResult(int res) {
            FLog.d(LOG_TAG, "onMeasureResult");
            // Requires measure to have stored a receiver; a null mReceiver here throws
            // NullPointerException.
            mReceiver.onMeasureResult(res);
        }

        public void onError(int errorCode) {
            FLog.d(LOG_TAG, "onError");
            mReceiver.onError(errorCode);
        }
    }

    public interface IHeartRateServiceReceiver {
        public void onMeasureResult(int freq);

        public void onError(int errorCode);

    }
}
