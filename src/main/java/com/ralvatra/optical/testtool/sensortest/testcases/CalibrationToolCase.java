/*
 * Runs an optical fingerprint sensor calibration as a chain of asynchronous steps: start, capture
 * of flesh, black and, when enabled, bar targets, then finish and save of the calibration bin.
 * Each step is requested on a FingerprintCalibration instance whose handler runs on a worker
 * HandlerThread. Its outcome comes back through onActionSuccess or onActionFailed, which dispatch
 * to the matching Done method; that method updates the step text and enables the button for the
 * next step. The shared fields mTarget and mBrightnessLevel record which capture is in progress.
 * When the caller is 1, a FileObserver on a communication file stands in for the capture buttons:
 * the case appends prompts such as FLESH_DOWN, reacts to READY lines written back, and presses
 * Start and Finish itself with performClick. getView must run before runTest or any callback,
 * because those use the views it inflates.
 */
package com.ralvatra.optical.testtool.sensortest.testcases;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.FileStorageManagement;
import com.ralvatra.optical.extension.calibration.FingerprintCalibration;
import com.ralvatra.optical.extension.result.FpcOpticalError;
import com.ralvatra.optical.extension.sensortest.SensorTestResult;
import com.ralvatra.optical.extension.util.FingerprintSystemProperties;
import com.ralvatra.optical.extension.util.FpcError;
import com.ralvatra.optical.testtool.sensortest.ITestController;
import com.ralvatra.optical.testtool.sensortest.views.HotzoneView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class CalibrationToolCase extends AUITestCase implements FingerprintCalibration.CalibrationCallback{
    private static final String LOG_TAG = CalibrationToolCase.class.getSimpleName();

    // 1 means the case is driven by the factory MMI through the communication file
    private int mCaller;
    /**
     * Used only as the parent for layout parameters when the view is inflated, and only if it is a
     * ViewGroup.
     */
    private final ViewParent mViewParent;
    private HotzoneView mHotzoneView;

    private View mView;
    private TextView testStepText;
    private Button startButton;
    private Button captureFleshButton;
    private Button captureBlackButton;
    private Button captureBarButton;
    private Button finishTestButton;

    private FingerprintCalibration mCalibration;
    private HandlerThread mHandlerThread;
    /**
     * Brightness for the next capture. When isMBMSupported is true, flesh and black are each
     * captured twice, first at high and then at low brightness.
     */
    private FingerprintCalibration.Brightness mBrightnessLevel = FingerprintCalibration.Brightness.LEVEL_HIGH;
    /**
     * Target of the latest capture request. The capture callback carries only the action code, so
     * the Done handlers read this field to decide what comes next.
     */
    private FingerprintCalibration.TargetType mTarget = FingerprintCalibration.TargetType.FLESH;
    /**
     * False from startCalibrationDone until saveCalibrationBinDone, true otherwise;
     * cancelCalibration asks the calibration to cancel only while it is false.
     */
    private boolean isFinished = true;
    /**
     * Passed to start and also chooses the capture handler: when false, the two-rubber sequence
     * without a bar step is used, as when is2RubberCase is true.
     */
    private boolean isBarSupported = true;
    private boolean is2RubberCase = false;
    private Handler mUIHandler;
    private CalFileObserver mCalFileObserver;

    /**
     * Watches the communication file and reacts only to CLOSE_WRITE by reading the file's last
     * line. The case's own appends also raise CLOSE_WRITE, but their last line, for example
     * FLESH_DOWN, matches no READY command and is only logged.
     */
    private class CalFileObserver extends FileObserver{
        public CalFileObserver(String path) {
            super(path);
        }

        @Override
        public void onEvent(int event, String path) {
            // FileObserver delivers events on its own thread, so the handling is posted to the
            // main looper, where the views and the capture steps are used.
            mUIHandler.post(() -> {
                FLog.d(LOG_TAG, "CalFileObserver receive event: " + event);
                if (event == FileObserver.CLOSE_WRITE) {
                    String executeCmd = getCalLastLine();
                    if(executeCmd.equals("FLESH_DOWN_READY")){
                        FLog.d(LOG_TAG, "CalFileObserver: get FLESH_DOWN_READY event");
                        captureTarget(FingerprintCalibration.TargetType.FLESH);
                    } else if (executeCmd.equals("DARK_DOWN_READY")) {
                        FLog.d(LOG_TAG, "CalFileObserver: get DARK_DOWN_READY event");
                        captureTarget(FingerprintCalibration.TargetType.BLACK);
                    } else if (executeCmd.equals("CHART_DOWN_READY")) {
                        FLog.d(LOG_TAG, "CalFileObserver: get CHART_DOWN_READY event");
                        captureTarget(FingerprintCalibration.TargetType.BAR);
                    } else {
                        FLog.d(LOG_TAG, "CalFileObserver: get some other event: " +executeCmd);
                    }
                }
            });

        }
    }


    /**
     * Sets the title and ID from resources and getTestID and marks the case as not manual; the
     * other constructor takes both values and marks the case manual.
     */
    public CalibrationToolCase(ViewParent viewParent, ITestController controller, int caller) {
        super(controller.getContext().getString(R.string.calibration_test_title), getTestID(),
                controller);
        setManual(false);
        mViewParent = viewParent;
        mUIHandler = new Handler(controller.getContext().getMainLooper());
        mCaller = caller;
        if (mCaller == 1) {
            // The observer is only created here; watching starts in getView after calCommFileCheck
            // has made sure the directory and file exist.
            mCalFileObserver = new CalFileObserver("/data/vendor/fingerprint/cali.txt");
            FLog.d(LOG_TAG, "create File observer");
        }
    }

    public CalibrationToolCase(String name, String testId, ViewParent viewParent, ITestController controller, int caller) {
        super(name, testId, controller);
        setManual(true);
        mViewParent = viewParent;
        mUIHandler = new Handler(controller.getContext().getMainLooper());
        mCaller = caller;
        if (mCaller == 1) {
            mCalFileObserver = new CalFileObserver("/data/vendor/fingerprint/cali.txt");
            FLog.d(LOG_TAG, "create File observer");
        }
    }

    /**
     * Creates the directory and then the file when they are missing. Failures are only printed, so
     * later reads and writes may fail and end in their own catch blocks.
     */
    private void calCommFileCheck() {
        FLog.d(LOG_TAG, "CAL_COMM_FILE: " + "/data/vendor/fingerprint/cali.txt");
        FLog.d(LOG_TAG, "CAL_COMM_FILE_DIR: " + "/data/vendor/fingerprint");
        File commDir = new File("/data/vendor/fingerprint");
        if (commDir.exists() && commDir.isDirectory()) {
            FLog.d(LOG_TAG, "CAL_COMM_FILE_DIR is ready");
        } else {
            FLog.d(LOG_TAG, "CAL_COMM_FILE_DIR not exist, create");
            try {
                commDir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File comFile = new File("/data/vendor/fingerprint/cali.txt");
        if (comFile.exists() && comFile.isFile()) {
            FLog.d(LOG_TAG, "CAL_COMM_FILE is ready");
        } else {
            FLog.d(LOG_TAG, "CAL_COMM_FILE not exist, create");
            try {
                comFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setBarSupportState(boolean isBarSupported) {
        this.isBarSupported = isBarSupported;
    }

    /**
     * In the two-rubber case, as without bar support, a finished capture moves on without the bar
     * step.
     */
    public void set2RubberCase(boolean is2RubberCase) {
        this.is2RubberCase = is2RubberCase;
    }

    @Override
    public View getView() {
        FLog.d(LOG_TAG, "getView");
        // The view is inflated only once, so the buttons are bound and the observer is started
        // only on the first call; later calls return the same view.
        if (mView == null) {
            LayoutInflater inflater = LayoutInflater.from(getController().getContext());
            mView = inflater.inflate(R.layout.view_testcase_calibration_tool,
                    (mViewParent instanceof ViewGroup) ? (ViewGroup) mViewParent : null, false);
            testStepText = mView.findViewById(R.id.calibration_test_step_text);

            initButtons(mView);
            // The initial state, with only Start enabled, is applied through the main looper
            // rather than inside this call.
            mUIHandler.post(this::resetButtonEnable);

            if (mCaller == 1) {
                calCommFileCheck();
                mCalFileObserver.startWatching();
                FLog.d(LOG_TAG, "calibration file observer start watching");

            }
        }
        if (mHotzoneView == null) {
            mHotzoneView = new HotzoneView(getController().getContext());
        }

        return mView;
    }

    private void initButtons(View view) {
        startButton = view.findViewById(R.id.calibration_start_button);
        captureFleshButton = view.findViewById(R.id.calibration_capture_flesh_button);
        captureBlackButton = view.findViewById(R.id.calibration_capture_black_button);
        captureBarButton = view.findViewById(R.id.calibration_capture_bar_button);
        finishTestButton = view.findViewById(R.id.calibration_finish_button);

        startButton.setOnClickListener((View v)->startCalibration());
        captureFleshButton.setOnClickListener((View v)->captureTarget(FingerprintCalibration.TargetType.FLESH));
        captureBlackButton.setOnClickListener((View v)->captureTarget(FingerprintCalibration.TargetType.BLACK));
        captureBarButton.setOnClickListener((View v)->captureTarget(FingerprintCalibration.TargetType.BAR));
        finishTestButton.setOnClickListener((View v)->saveCalibrationBin());
    }

    private void resetButtonEnable() {
        startButton.setEnabled(true);
        captureFleshButton.setEnabled(false);
        captureBlackButton.setEnabled(false);
        captureBarButton.setEnabled(false);
        finishTestButton.setEnabled(false);
    }

    /**
     * The worker thread is kept across runs until cancelCalibration stops it, but each start
     * creates a new FingerprintCalibration on it. A null instance is reported as HAL_UNAVAILABLE
     * through onActionFailed, which ends the test with an error.
     */
    private void startCalibration() {
        FLog.v(LOG_TAG, "startCalibration");
        testStepText.setText(R.string.calibration_is_initializing);
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(CalibrationToolCase.class.getSimpleName());
            mHandlerThread.start();
        }
        mCalibration = FingerprintCalibration.createInstance(
                new Handler(mHandlerThread.getLooper()), this);
        if(mCalibration!=null){
            mCalibration.start(isBarSupported);
        }else{
            onActionFailed(new FpcOpticalError<>(FpcOpticalError.ErrorType.HAL_UNAVAILABLE, "Failed to init calibration"));
        }

    }

    /**
     * Resets brightness to high so the first flesh capture is taken at high brightness. The
     * overlay and the Flesh button, or the FLESH_DOWN prompt, appear only after the illumination
     * delay.
     */
    protected void startCalibrationDone() {
        FLog.v(LOG_TAG, "startCalibrationDone");
        mBrightnessLevel = FingerprintCalibration.Brightness.LEVEL_HIGH;
        isFinished = false;
        startButton.setEnabled(false);
        mCalibration.setBrightnessLevel(mBrightnessLevel);
        mUIHandler.postDelayed(()-> {
            testStepText.setText(R.string.calibration_prepare_flesh);
            mHotzoneView.addToWindow();
            captureFleshButton.setEnabled(true);
            if (mCaller == 1) {
                writeCalCommFile("FLESH_DOWN");
            }
        }, FingerprintSystemProperties.getIlluminationDelay());
    }

    /**
     * Disables the button for the requested target so it cannot be pressed twice, and records
     * mTarget before capturing so that the Done handler knows which target finished. If
     * mCalibration is null, no capture happens and the text stays on the capturing message.
     */
    private void captureTarget(FingerprintCalibration.TargetType target) {
        FLog.v(LOG_TAG, "captureTarget:" + target);
        testStepText.setText(R.string.calibration_is_capturing);
        if (target == FingerprintCalibration.TargetType.FLESH) {
            captureFleshButton.setEnabled(false);
        } else if (target == FingerprintCalibration.TargetType.BLACK) {
            captureBlackButton.setEnabled(false);
        } else if (target == FingerprintCalibration.TargetType.BAR) {
            captureBarButton.setEnabled(false);
        }
        mTarget = target;
        FLog.v(LOG_TAG, mTarget);
        if (mCalibration != null) {
            FLog.v(LOG_TAG, "do capture:", target);
            mCalibration.capture(target);
        } else {
            FLog.v(LOG_TAG, "mCalibration is NULL?");
        }
    }

    // used for two rubber targets, without the bar step
    protected void twoRubberCaptureTargetDone() {
        // Walks the flesh-then-black sequence. With MBM support the order is flesh high, flesh
        // low, black high, black low, then finish, which is four captures; without it the order is
        // flesh, black, finish. Each low-brightness retake waits for the illumination delay.
        FLog.v(LOG_TAG, "twoRubberCaptureTargetDone");
        if (mTarget == FingerprintCalibration.TargetType.FLESH) {
            if (mBrightnessLevel == FingerprintCalibration.Brightness.LEVEL_HIGH
                    && mCalibration.isMBMSupported()) {
                //go on capture another flesh
                mBrightnessLevel = FingerprintCalibration.Brightness.LEVEL_LOW;
                mCalibration.setBrightnessLevel(mBrightnessLevel);
                mUIHandler.postDelayed(()-> {
                    captureTarget(mTarget);
                }, FingerprintSystemProperties.getIlluminationDelay());
            } else {
                testStepText.setText(R.string.calibration_prepare_black);
                captureBlackButton.setEnabled(true);
                if (mCalibration.isMBMSupported()) {
                    // Black starts again at high brightness, so its pair of captures follows the
                    // same high-then-low order as flesh.
                    mBrightnessLevel = FingerprintCalibration.Brightness.LEVEL_HIGH;
                    mCalibration.setBrightnessLevel(mBrightnessLevel);
                }
                if (mCaller == 1) {
                    writeCalCommFile("DARK_DOWN");
                }
            }
        } else if (mTarget == FingerprintCalibration.TargetType.BLACK) {
            if (mBrightnessLevel == FingerprintCalibration.Brightness.LEVEL_HIGH
                    && mCalibration.isMBMSupported()) {
                //go on capture another black
                mBrightnessLevel = FingerprintCalibration.Brightness.LEVEL_LOW;
                mCalibration.setBrightnessLevel(mBrightnessLevel);
                mUIHandler.postDelayed(()-> {
                    captureTarget(mTarget);
                }, FingerprintSystemProperties.getIlluminationDelay());
            } else {
                testStepText.setText(R.string.calibration_capture_finished);
                finishCalibration();
                // The overlay is removed right after finish is requested, without waiting for the
                // finish result.
                mHotzoneView.removeFromWindow();
            }
        }
    }

    /**
     * Same flesh and black handling as twoRubberCaptureTargetDone, except that after the last
     * black capture it prompts for the bar target at high brightness. A bar capture is single and
     * leads to finish. With MBM support this makes five captures: flesh high, flesh low, black
     * high, black low, bar high.
     */
    private void captureTargetDone() {
        FLog.v(LOG_TAG, "captureTargetDone");
        if (mTarget == FingerprintCalibration.TargetType.FLESH) {
            if (mBrightnessLevel == FingerprintCalibration.Brightness.LEVEL_HIGH
                    && mCalibration.isMBMSupported()) {
                //go on capture another flesh
                mBrightnessLevel = FingerprintCalibration.Brightness.LEVEL_LOW;
                mCalibration.setBrightnessLevel(mBrightnessLevel);
                mUIHandler.postDelayed(()-> {
                    captureTarget(mTarget);
                }, FingerprintSystemProperties.getIlluminationDelay());
            } else {
                testStepText.setText(R.string.calibration_prepare_black);
                captureBlackButton.setEnabled(true);
                if (mCalibration.isMBMSupported()) {
                    mBrightnessLevel = FingerprintCalibration.Brightness.LEVEL_HIGH;
                    mCalibration.setBrightnessLevel(mBrightnessLevel);
                }
                if (mCaller == 1) {
                    writeCalCommFile("DARK_DOWN");
                }
            }
        } else if (mTarget == FingerprintCalibration.TargetType.BLACK) {
            if (mBrightnessLevel == FingerprintCalibration.Brightness.LEVEL_HIGH
                    && mCalibration.isMBMSupported()) {
                //go on capture another black
                mBrightnessLevel = FingerprintCalibration.Brightness.LEVEL_LOW;
                mCalibration.setBrightnessLevel(mBrightnessLevel);

                mUIHandler.postDelayed(()-> {
                    captureTarget(mTarget);
                }, FingerprintSystemProperties.getIlluminationDelay());
            } else {
                testStepText.setText(R.string.calibration_prepare_bar);
                captureBarButton.setEnabled(true);
                //bar is captured at high brightness
                mBrightnessLevel = FingerprintCalibration.Brightness.LEVEL_HIGH;
                mCalibration.setBrightnessLevel(mBrightnessLevel);
                if (mCaller == 1) {
                    writeCalCommFile("CHART_DOWN");
                }
            }
        } else if (mTarget == FingerprintCalibration.TargetType.BAR) {
            testStepText.setText(R.string.calibration_capture_finished);
            finishCalibration();
            mHotzoneView.removeFromWindow();
        }
    }

    /**
     * The result arrives later as action 3 and leads to finishCalibrationDone.
     */
    private void finishCalibration() {
        FLog.v(LOG_TAG, "finishCalibration");
        if (mCalibration != null) {
            mCalibration.finish();
        }
    }

    /**
     * In file-driven mode performClick runs saveCalibrationBin at once, so the run completes
     * without anyone pressing a button; otherwise it waits for Finish.
     */
    protected void finishCalibrationDone() {
        FLog.v(LOG_TAG, "finishCalibrationDone");
        finishTestButton.setEnabled(true);
        if (mCaller == 1) {
            FLog.v(LOG_TAG, "finishCalibration by finishTestButton.performClick");
            finishTestButton.performClick();
        } else {
            FLog.v(LOG_TAG, "finishCalibrationDone, not called by CALLER_FACTORY_MMI");
        }
    }

    /**
     * The result arrives as action 5, which leads to saveCalibrationBinDone and then a passing
     * test result.
     */
    private void saveCalibrationBin() {
        FLog.v(LOG_TAG, "saveCalibrationBin");
        testStepText.setText(R.string.calibration_is_saving_bin);
        if (mCalibration != null) {
            mCalibration.save();
        }
    }

    /**
     * Setting isFinished to true means a later cancel does not call cancel on the calibration, and
     * re-enabling Start allows another run.
     */
    protected void saveCalibrationBinDone() {
        FLog.v(LOG_TAG, "saveCalibrationBinDone");
        isFinished = true;
        testStepText.setText(R.string.calibration_test_finished);
        finishTestButton.setEnabled(false);
        startButton.setEnabled(true);
    }

    /**
     * Hides the overlay, drops pending steps and resets the buttons. It cancels the calibration only
     * when a run is in progress, then stops the worker thread so the next start creates a new one.
     */
    private void cancelCalibration() {
        FLog.v(LOG_TAG, "cancelCalibration");
        mHotzoneView.removeFromWindow();
        // Steps still waiting for the illumination delay are dropped, so none runs after this.
        mUIHandler.removeCallbacksAndMessages(null);
        resetButtonEnable();
        if (!isFinished) {
            if (mCalibration != null) {
                mCalibration.cancel();
            }
        }
        if (mHandlerThread != null) {
            // quitSafely lets messages that are already due be handled before the looper stops;
            // clearing the field makes the next startCalibration create a fresh thread.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
    }

    @Override
    public void cancel() {
        FLog.d(LOG_TAG, "call for cancel");
        cancelCalibration();
        // Leaving the case ends the file-driven steps too.
        if (mCalFileObserver != null) {
            // Watching is not started again on a later getView, because the view already exists
            // and the start step runs only when it is inflated.
            mCalFileObserver.stopWatching();
        }
        super.cancel();
    }

    /**
     * Reads the whole file and keeps the last line read. It returns an empty string for an empty
     * file or a read error, which matches no command in the observer.
     */
    public String getCalLastLine() {
        String CalLastLine = "";
        String lastLine;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/data/vendor/fingerprint/cali.txt"));
            while ((lastLine = reader.readLine()) != null) {
                CalLastLine = lastLine;
            }
            FLog.d(LOG_TAG, "Last line in CAL_COMM_FILE: " + CalLastLine);
            reader.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return CalLastLine;
    }

    /**
     * Appends the command followed by a newline, so each prompt becomes the file's new last line,
     * as the other side of the exchange reads it.
     */
    private void writeCalCommFile(String result) {
        try {
            FLog.d(LOG_TAG, "write: " + result + " to CAL_COMM_FILE");
            File commFile = new File("/data/vendor/fingerprint/cali.txt");
            byte[] bytes = result.getBytes();
            FileOutputStream fos = new FileOutputStream(commFile, true);
            fos.write(bytes);
            fos.write("\n".getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void testSuccess() {
        FLog.d(LOG_TAG, "testSuccess");
        onTestComplete(new SensorTestResult(SensorTestResult.ResultCode.PASS));
    }

    /**
     * Cancels first, which hides the overlay, drops pending delayed steps and stops the worker
     * thread, then reports the result.
     */
    private void testFailed(SensorTestResult result) {
        FLog.d(LOG_TAG, "testFailed");
        cancelCalibration();
        onTestComplete(result);
    }

    // CalibrationCallback
    @Override
    public void onActionSuccess(int action) {
        // Action values not listed are ignored. A capture result is routed to the two-rubber
        // handler when is2RubberCase is set or the bar is unsupported.
        FLog.d(LOG_TAG, "onActionSuccess, action: " + action);
        // 1: start, 2: capture, 3: finish, 5: save bin
        if (action == 1) {
            startCalibrationDone();
        } else if (action == 2) {
            if (is2RubberCase || !isBarSupported) {
                twoRubberCaptureTargetDone();
            } else {
                captureTargetDone();
            }
        } else if (action == 3) {
            finishCalibrationDone();
        } else if (action == 5) {
            saveCalibrationBinDone();
            testSuccess();
        }
    }

    @Override
    public void onActionFailed(FpcOpticalError fpcOpticalError) {
        FLog.e(LOG_TAG, fpcOpticalError.toString());
        // Used when the error is not FPC_ERROR; for FPC_ERROR the data is cast to FpcError to read
        // its code.
        int errorCode = -1000;
        if (fpcOpticalError.getType() == FpcOpticalError.ErrorType.FPC_ERROR) {
            errorCode = ((FpcError) fpcOpticalError.getData()).getErrorCode();
        }
        String msg = fpcOpticalError.getMsg();
        // The same message is shown on screen and carried in the ERROR result.
        testStepText.setText(msg);
        testFailed(new SensorTestResult(SensorTestResult.ResultCode.ERROR, "", errorCode,
                fpcOpticalError.getMsg()));
    }

    // TestCase
    @Override
    public String getDescription() {
        return getController().getContext().getString(
                R.string.calibration_view_title_text);
    }

    @Override
    protected void runTest() {
        FLog.d(LOG_TAG, "runTest");
        // Runs on the main looper. It prepares the overlay with the light spot and releases its
        // previous bitmap before loading an optional pattern, and it starts the run automatically
        // only for caller 1.
        mUIHandler.post(()-> {
            testStepText.setText(R.string.calibration_press_start);
            mHotzoneView.setLightSpot(FingerprintSystemProperties.getLightSpot());
            mHotzoneView.recycleBitmap();
            Bitmap bitmap = getExtraPatternBitmap(getController().getContext());
            if (bitmap != null) {
                mHotzoneView.setImageBitmap(bitmap);
            }
            if (mCaller == 1) {
                FLog.d(LOG_TAG, "start calibration by startButton.performClick");
                startButton.performClick();
            } else {
                FLog.d(LOG_TAG, "caller is not CALLER_FACTORY_MMI, do nothing");
            }
        });
    }

    /**
     * Returns the first listed image in the app's external files directory whose name contains
     * "hotspot". It returns null when that directory is unavailable or nothing matches;
     * BitmapFactory.decodeFile also returns null for a file it cannot decode.
     */
    private Bitmap getExtraPatternBitmap(Context context) {
        File externalStorageDir = context.getExternalFilesDir(null);
        if (externalStorageDir != null) {
            String[] nameList = FileStorageManagement
                    .listImageFileNames(externalStorageDir, null);
            if (nameList.length != 0) {
                for (int i = 0; i < nameList.length; i++) {
                    if (nameList[i].indexOf("hotspot") != -1) {
                        String imageFullPath = externalStorageDir.getPath() + "/" + nameList[i];
                        FLog.d(LOG_TAG, "illumination pattern exist: " + imageFullPath);
                        return BitmapFactory.decodeFile(imageFullPath);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first constructor uses this fixed ID.
     */
    public static String getTestID() {
        return "optical_calibration";
    }
}
