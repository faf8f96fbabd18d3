/*
 * Runs a manual protection-film sensor test from a lazily inflated view with a start button and a
 * capture button. Start turns the illumination on and enables capture. Capture sends the stored
 * SensorTest to the controller's sensor test service. Its result, or an ERROR result built from a
 * RemoteException, goes to onTestComplete, which shows PASS or FAIL, removes the hotzone view,
 * turns the illumination off and hands the result to the base class.
 */
package com.ralvatra.optical.testtool.sensortest.testcases;

import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.calibration.IlluminationTunerImpl;
import com.ralvatra.optical.extension.sensortest.SensorTest;
import com.ralvatra.optical.extension.sensortest.SensorTestInput;
import com.ralvatra.optical.extension.sensortest.SensorTestResult;
import com.ralvatra.optical.testtool.sensortest.ITestController;
import com.ralvatra.optical.testtool.sensortest.views.HotzoneView;

/**
 * Protection film test case.
 */
public class BarFilmTestCase extends AUITestCase {
  private static final String LOG_TAG = BarFilmTestCase.class.getSimpleName();
  private final IlluminationTunerImpl mIlluminationTuner = new IlluminationTunerImpl();
  private HotzoneView mHotzoneView;
  private TextView mTextView;
  private View mView;
  private Button startButton;
  private Button captureButton;
  private final ViewParent mViewParent;
  private SensorTest mSensorTest;
  private Handler mUIHandler;

  /**
   * Constructor.
   *
   * @param viewParent The parent into which to inflate the views for this test case.
   * @param sensorTest The sensor test run by this test case.
   * @param controller The test controller for this test case.
   */
  public BarFilmTestCase(ViewParent viewParent, SensorTest sensorTest, ITestController controller) {
    super(sensorTest.name, sensorTest.id, controller);
    mViewParent = viewParent;
    mSensorTest = sensorTest;
    setManual(true);
    // The handler is bound to the main looper, so button resets posted from getView run on the UI
    // thread.
    mUIHandler = new Handler(controller.getContext().getMainLooper());
  }

  @Override
  public String getDescription() {
    return mSensorTest.description;
  }

  @Override
  public View getView() {
    if (mView == null) {
      LayoutInflater inflater = LayoutInflater.from(getController().getContext());
      // The parent is passed only for layout parameters, and attachToRoot is false, so the caller
      // must add the view; a non-ViewGroup parent becomes null.
      mView = inflater.inflate(R.layout.view_test_case_protection_film,
              mViewParent instanceof ViewGroup ? (ViewGroup) mViewParent : null, false);
      startButton = mView.findViewById(R.id.protection_film_start_button);
      captureButton = mView.findViewById(R.id.protection_film_strip_button);
      mTextView = mView.findViewById(R.id.calibration_test_step_text);
      startButton.setOnClickListener(view -> startTest());
      captureButton.setOnClickListener(view -> captureTest());
      // The hotzone view is created only here, so onTestComplete and cancel rely on getView having
      // been called first.
      mHotzoneView = new HotzoneView(getController().getContext());
    }
    // This is posted on every call, not only on first inflation, so each redisplay returns to
    // start enabled, capture disabled and the quality prompt.
    mUIHandler.post(this::resetButtonEnable);
    return mView;
  }

  private void resetButtonEnable() {
    mTextView.setText(R.string.protection_film_img_quality);
    startButton.setEnabled(true);
    captureButton.setEnabled(false);
  }

  @Override
  protected void runTest() {
    // The test is driven by captureTest from the capture button instead; this override only logs.
    FLog.w(LOG_TAG, "runTest null");
  }

  @Override
  protected void onTestComplete(SensorTestResult sensorTestResult) {
    FLog.i(LOG_TAG, "resultCode: " + sensorTestResult.resultCode);
    // Other codes such as ERROR leave the step text unchanged.
    if (SensorTestResult.ResultCode.PASS == sensorTestResult.resultCode) {
      mTextView.setText("PASS");
    } else if (SensorTestResult.ResultCode.FAIL == sensorTestResult.resultCode) {
      mTextView.setText("FAIL !!!");
    }
    mHotzoneView.removeFromWindow();
    // Turn the illumination off.
    mIlluminationTuner.setIlluminationLevel(0);
    // The base class is called only after the local cleanup.
    super.onTestComplete(sensorTestResult);
  }

  private void captureTest() {
    FLog.w(LOG_TAG, "captureTest");
    // Capture stays disabled until getView resets it, so one tap starts at most one run.
    captureButton.setEnabled(false);
    SensorTestInput input = new SensorTestInput("test");
    try {
      getController().getSensorTest()
          .runSensorTest(result -> onTestComplete(result), mSensorTest, input);
    } catch (RemoteException e) {
      FLog.e(LOG_TAG, "captureTest", e);
      // The exception becomes an ERROR result so the same cleanup runs; String.valueOf turns a
      // null message into "null".
      onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.ERROR, "", 0,
          String.valueOf(e.getMessage())));
    }
  }

  private void startTest() {
    FLog.w(LOG_TAG, "startTest");
    // Turn the illumination on.
    mIlluminationTuner.setIlluminationLevel(1);
    // Capture becomes available only after the illumination is on.
    captureButton.setEnabled(true);
    startButton.setEnabled(false);
  }

  @Override
  public void cancel() {
    FLog.w(LOG_TAG, "cancel");
    // Cancelling releases the hotzone view and illumination just as completion does.
    mHotzoneView.removeFromWindow();
    mIlluminationTuner.setIlluminationLevel(0);
    super.cancel();
  }

}
