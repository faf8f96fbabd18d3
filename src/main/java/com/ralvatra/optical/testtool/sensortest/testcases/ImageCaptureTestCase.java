/*
 * Runs a fingerprint capture stress check synchronously inside runTest and reports the outcome
 * once, right after doCaptureTest returns. The case is marked manual. Its title and description
 * come from string resources, and its ID comes from getTestID.
 */
package com.ralvatra.optical.testtool.sensortest.testcases;

import android.view.ViewParent;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.sensortest.SensorTestResult;
import com.ralvatra.optical.extension.stresstest.FingerprintStressTest;
import com.ralvatra.optical.testtool.sensortest.ITestController;

public class ImageCaptureTestCase extends ATestCase {
    private static final String LOG_TAG = ImageCaptureTestCase.class.getSimpleName();
    private final ViewParent mViewParent;

    public ImageCaptureTestCase(ViewParent viewParent, ITestController controller) {
        super(controller.getContext().getString(R.string.image_capture_test_title), getTestID(),
                controller);
        setManual(true);
        mViewParent = viewParent;
    }

    @Override
    protected void runTest() {
        FLog.d(LOG_TAG, "runTest");

        FingerprintStressTest fingerprintStressTest = new FingerprintStressTest();
        int count = fingerprintStressTest.doCaptureTest();
        // Only a return of exactly 0 passes; every other value, including a negative one, is
        // reported as FAIL.
        if (count == 0) {
            onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.PASS));
        } else {
            onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.FAIL));
        }
    }

    @Override
    public String getDescription() {
        return getController().getContext().getString(
                R.string.image_capture_test_description);
    }

    /**
     * The constructor uses this fixed ID as the test ID.
     */
    public static String getTestID() {
        return "image_capture_test";
    }

}
