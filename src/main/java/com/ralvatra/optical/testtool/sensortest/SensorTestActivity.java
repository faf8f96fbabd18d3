/*
 * Builds a list of test cases from the first setup extra that is true, then steps through it with
 * mIndex. showNextTestCase shows a case and starts it at once unless it is manual, and
 * startTestCase records it in mRunning. onTestComplete, called by the case through
 * ITestController, shows the result and enables Next. Past the last case, a summary lists every
 * case's result. Start and Next are enabled only when that step allows them, which keeps the index
 * in range.
 */
package com.ralvatra.optical.testtool.sensortest;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.sensortest.FingerprintSensorTest;
import com.ralvatra.optical.extension.sensortest.SensorTest;
import com.ralvatra.optical.extension.sensortest.SensorTestResult;
import com.ralvatra.optical.testtool.sensortest.testcases.ATestCase;
import com.ralvatra.optical.testtool.sensortest.testcases.AUITestCase;
import com.ralvatra.optical.testtool.sensortest.testcases.BarFilmTestCase;
import com.ralvatra.optical.testtool.sensortest.testcases.CalibrationToolCase;
import com.ralvatra.optical.testtool.sensortest.testcases.ImageCaptureTestCase;
import com.ralvatra.optical.testtool.sensortest.testcases.SensorTestCase;
import com.ralvatra.optical.testtool.sensortest.testcases.TwoRubberCalibrationTestCase;
import com.ralvatra.optical.testtool.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the test cases of the setup named by the launcher's extra one after another: each case is
 * shown with its name, description and view, started at once or on Start when it is manual, and
 * its result shown until Next; a summary ends the run.
 */
public class SensorTestActivity extends Activity implements ITestController {
    private static final String TAG = SensorTestActivity.class.getSimpleName();

    private final List<ATestCase> mTestCases = new ArrayList<>();
    private FingerprintSensorTest mSensorTest;
    /**
     * Starts before the first case because showNextTestCase increments before reading.
     */
    private int mIndex = -1;
    /**
     * The case started and not yet complete; onDestroy cancels it.
     */
    private ATestCase mRunning;

    private TextView mNameView;
    private TextView mDescriptionView;
    private TextView mResultView;
    private FrameLayout mCaseView;
    private Button mStartButton;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_test);
        mNameView = findViewById(R.id.sensor_test_name);
        mDescriptionView = findViewById(R.id.sensor_test_description);
        mResultView = findViewById(R.id.sensor_test_result);
        mCaseView = findViewById(R.id.sensor_test_case_view);
        mStartButton = findViewById(R.id.sensor_test_start_button);
        mNextButton = findViewById(R.id.sensor_test_next_button);
        mStartButton.setOnClickListener(v -> startTestCase());
        mNextButton.setOnClickListener(v -> showNextTestCase());

        // Extras are checked in this order and only the first true one is used; with none, the
        // list stays empty and the summary shows at once.
        if (getIntent().getBooleanExtra("ThreeRubberSetup", false)) {
            mTestCases.add(new CalibrationToolCase(mCaseView, this, 0));
            addSensorTestCases("rubber_operation_test", "diffuse_light_test", "bar_target_test");
            mTestCases.add(new ImageCaptureTestCase(mCaseView, this));
        } else if (getIntent().getBooleanExtra("TwoRubberSetup", false)) {
            mTestCases.add(new TwoRubberCalibrationTestCase(mCaseView, this, 0));
        } else if (getIntent().getBooleanExtra("ConnectionSetup", false)) {
            addSensorTestCases("connection_test");
        } else if (getIntent().getBooleanExtra("BarFilmSetup", false)) {
            SensorTest barFilm = findSensorTest("bar_film_test");
            // A device without this test gets no case, and the run goes straight to the summary.
            if (barFilm != null) {
                mTestCases.add(new BarFilmTestCase(mCaseView, barFilm, this));
            }
        }
        showNextTestCase();
    }

    @Override
    protected void onDestroy() {
        if (mRunning != null) {
            // Cancels a case still running when the screen goes away; finished cases were cleared
            // in onTestComplete.
            mRunning.cancel();
            mRunning = null;
        }
        super.onDestroy();
    }

    private void addSensorTestCases(String... ids) {
        for (String id : ids) {
            SensorTest sensorTest = findSensorTest(id);
            // Ids the device does not offer are skipped, so a setup may run fewer cases than it
            // names.
            if (sensorTest != null) {
                mTestCases.add(new SensorTestCase(sensorTest, this));
            }
        }
    }

    private SensorTest findSensorTest(String id) {
        try {
            // The service's list is fetched again for each id looked up.
            for (SensorTest sensorTest : getSensorTest().getSensorTests(this)) {
                if (id.equals(sensorTest.id)) {
                    return sensorTest;
                }
            }
            FLog.e(TAG, "The device has no test " + id);
        } catch (RemoteException e) {
            FLog.e(TAG, "Sensor test service not available", e);
        }
        // Null both when the id is not found and when the service could not be reached; each case
        // is logged.
        return null;
    }

    private void showNextTestCase() {
        mIndex++;
        mCaseView.removeAllViews();
        mResultView.setText("");
        mNextButton.setEnabled(false);
        // Disabling both first means a press cannot start or skip a case mid-change. After the
        // summary they stay disabled, so startTestCase never reads past the list.
        mStartButton.setEnabled(false);
        if (mIndex >= mTestCases.size()) {
            showSummary();
            return;
        }
        ATestCase testCase = mTestCases.get(mIndex);
        // Runs before the case's name, description and view are read.
        testCase.onTestWillDisplay();
        mNameView.setText(testCase.getName());
        mDescriptionView.setText(testCase.getDescription());
        if (testCase instanceof AUITestCase) {
            mCaseView.addView(((AUITestCase) testCase).getView());
        }
        if (testCase.isManual()) {
            mStartButton.setEnabled(true);
        } else {
            startTestCase();
        }
    }

    private void startTestCase() {
        mStartButton.setEnabled(false);
        // Recorded so onDestroy can cancel it and onTestComplete can tell it is the current case.
        mRunning = mTestCases.get(mIndex);
        mRunning.start();
    }

    private void showSummary() {
        mNameView.setText(R.string.sensor_test_summary);
        StringBuilder summary = new StringBuilder();
        for (ATestCase testCase : mTestCases) {
            summary.append(testCase.getName()).append(": ")
                    .append(describe(testCase, testCase.getResult())).append('\n');
        }
        mDescriptionView.setText(summary.toString().trim());
    }

    /**
     * PASS, FAIL or ERROR; a failed device test adds the code its log gives, in hex.
     */
    private String describe(ATestCase testCase, SensorTestResult result) {
        // No result shows as -.
        if (result == null) {
            return "-";
        }
        String text = result.resultCode.name();
        if (result.resultCode == SensorTestResult.ResultCode.FAIL
                && (testCase instanceof SensorTestCase || testCase instanceof BarFilmTestCase)) {
            // toHexString prints the code's bits unsigned: 255 gives 0xff and -1 gives 0xffffffff.
            text += " 0x" + Integer.toHexString(Utils.analyzeLogToErrorCode(testCase.getId(), result.log));
        }
        return text;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public FingerprintSensorTest getSensorTest() throws RemoteException {
        // Made on first use and kept; if the constructor throws, the field stays null and the next
        // call tries again.
        if (mSensorTest == null) {
            mSensorTest = new FingerprintSensorTest();
        }
        return mSensorTest;
    }

    @Override
    public void onTestComplete(ATestCase testCase, SensorTestResult result) {
        // A case may call this off the UI thread, so the views are updated on it.
        runOnUiThread(() -> {
            FLog.d(TAG, testCase.getId() + ": " + result.resultCode);
            // Only the current case clears mRunning, so a late result from another case cannot
            // stop onDestroy from cancelling the running one.
            if (testCase == mRunning) {
                mRunning = null;
            }
            mResultView.setText(describe(testCase, result));
            mNextButton.setEnabled(true);
        });
    }
}
