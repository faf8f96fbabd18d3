package com.ralvatra.optical.testtool.sensortest;

import android.content.Context;
import android.os.RemoteException;

import com.ralvatra.optical.extension.sensortest.FingerprintSensorTest;
import com.ralvatra.optical.extension.sensortest.SensorTestResult;
import com.ralvatra.optical.testtool.sensortest.testcases.ATestCase;

/**
 * What a test case needs from the screen that runs it.
 */
public interface ITestController {

    /**
     * SensorTestActivity returns itself here, so the context is the running activity.
     */
    Context getContext();

    /**
     * The device's sensor test service, made once.
     *
     * @throws RemoteException when the service is not available
     */
    FingerprintSensorTest getSensorTest() throws RemoteException;

    /**
     * Called by a test case when it has its result.
     */
    void onTestComplete(ATestCase testCase, SensorTestResult result);
}
