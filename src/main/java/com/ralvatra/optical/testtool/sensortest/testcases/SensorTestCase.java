/*
 * Wraps one of the device's sensor tests as a test case. Construction copies the test's name and
 * id and makes the case manual when the test waits for a finger. runTest asks the controller's
 * sensor test service to run it with an empty input and routes the result through onTestComplete,
 * and cancel asks the same service to stop. A remote failure while starting becomes an ERROR
 * result carrying the exception message, so the controller still hears that the case completed; a
 * remote failure while cancelling is only logged.
 */
package com.ralvatra.optical.testtool.sensortest.testcases;

import android.os.RemoteException;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.sensortest.SensorTest;
import com.ralvatra.optical.extension.sensortest.SensorTestInput;
import com.ralvatra.optical.extension.sensortest.SensorTestResult;
import com.ralvatra.optical.testtool.sensortest.ITestController;

/**
 * Runs one of the device's own sensor tests. A test that waits for a finger or target is manual,
 * so that the operator places it before starting.
 */
public class SensorTestCase extends ATestCase {
    private static final String LOG_TAG = SensorTestCase.class.getSimpleName();
    private final SensorTest mSensorTest;

    public SensorTestCase(SensorTest sensorTest, ITestController controller) {
        super(sensorTest.name, sensorTest.id, controller);
        mSensorTest = sensorTest;
        setManual(sensorTest.waitForFingerDown);
    }

    @Override
    public String getDescription() {
        return mSensorTest.description;
    }

    @Override
    protected void runTest() {
        try {
            getController().getSensorTest().runSensorTest(this::onTestComplete, mSensorTest,
                    new SensorTestInput(""));
        } catch (RemoteException e) {
            FLog.e(LOG_TAG, "runTest", e);
            onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.ERROR, "", 0,
                    String.valueOf(e.getMessage())));
        }
    }

    @Override
    public void cancel() {
        try {
            getController().getSensorTest().cancelSensorTest();
        } catch (RemoteException e) {
            FLog.e(LOG_TAG, "cancel", e);
        }
    }
}
