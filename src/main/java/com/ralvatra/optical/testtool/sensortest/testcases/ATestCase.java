package com.ralvatra.optical.testtool.sensortest.testcases;

import com.ralvatra.optical.extension.sensortest.SensorTestResult;
import com.ralvatra.optical.testtool.sensortest.ITestController;

/**
 * One step of a sensor test setup. A manual case waits for the operator's start; the others start
 * as soon as they are shown.
 */
public abstract class ATestCase {
    private final String mName;
    private final String mId;
    private final ITestController mController;
    private boolean mManual;
    private SensorTestResult mResult;

    public ATestCase(String name, String id, ITestController controller) {
        mName = name;
        mId = id;
        mController = controller;
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }

    public ITestController getController() {
        return mController;
    }

    public void setManual(boolean manual) {
        mManual = manual;
    }

    public boolean isManual() {
        return mManual;
    }

    /**
     * The result of the last run, or null when the case has not completed since it was shown.
     */
    public SensorTestResult getResult() {
        return mResult;
    }

    public abstract String getDescription();

    /**
     * Called before the case is shown; clears the result of an earlier run.
     */
    public void onTestWillDisplay() {
        // Clearing here keeps getResult() null until the new run completes, so an earlier run's
        // result is never shown as the current one.
        mResult = null;
    }

    protected abstract void runTest();

    public void start() {
        runTest();
    }

    /**
     * Keeps the result and hands it to the controller.
     */
    protected void onTestComplete(SensorTestResult result) {
        // The result is stored before the controller is told, so a controller that reads
        // getResult() in its callback sees this run's result.
        mResult = result;
        mController.onTestComplete(this, result);
    }

    /**
     * Stops a running case; cases that hold the device override it.
     */
    public void cancel() {
    }
}
