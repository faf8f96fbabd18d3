/*
 * Runs a capture test through a service handle obtained once at construction, and registers a
 * callback that ignores every event it receives. When no service is returned, construction still
 * succeeds and each capture test reports 0 without calling anything.
 */
package com.ralvatra.optical.extension.stresstest;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.mifxtunnel.CallbackBase;
import com.ralvatra.optical.extension.mifxtunnel.IFingerprintStressTest;

import java.util.ArrayList;

public class FingerprintStressTest {

    private static final String LOG_TAG = "FingerprintStressTest";

    private final IFingerprintStressTest mService;
    /**
     * Kept in a field so the same callback object registered with the service stays reachable for
     * the life of this instance.
     */
    private final CallbackBase mCallback = new IStressTestCallback();

    public FingerprintStressTest() {
        mService = IFingerprintStressTest.getService();
        if (mService != null) {
            mService.setNotify(mCallback);
        }
    }

    public int doCaptureTest() {
        FLog.enter(LOG_TAG, "doCaptureTest");
        int result = 0;
        if (mService != null) {
            // The service's return value is passed through unchanged, so a result of 0 means
            // either that the call returned 0 or that no service exists.
            result = mService.doCaptureTest();
        }

        FLog.exit(LOG_TAG, "doCaptureTest result : " + result);
        return result;
    }

    private class IStressTestCallback implements CallbackBase {
        @Override
        public void onCallback(int cmdId, int event, ArrayList<Byte> data) {
        }
    }
}
