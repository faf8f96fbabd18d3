/*
 * Runs a heart-rate measurement through the fingerprint sensor and shows its progress and result.
 * Sensor settings are edited in text fields and persisted through SettingConfig. A measurement
 * starts when message 1 is posted to a worker-thread handler, which builds a HeartRateConfig from
 * the saved settings, starts FingerprintHeartRate and registers mCallback. Results and error codes
 * come back through that callback, and every view change goes through UIHandler messages 1 to 4 on
 * the main thread. A countdown Runnable ticks on the worker thread, and the lifecycle callbacks
 * cancel the measurement on pause and switch the optical service's hot-zone drawing on and off.
 */
package com.ralvatra.optical.testtool.heartrate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.heartrate.FingerprintHeartRate;
import com.ralvatra.optical.extension.heartrate.HeartRateConfig;
import com.ralvatra.optical.extension.util.FpcError;
import com.ralvatra.optical.testtool.illuminationservice.FingerprintOpticalService;
import com.ralvatra.optical.testtool.utils.VibrateHelper;

public class HeartRateActivity extends Activity {
    private static final String TAG = HeartRateActivity.class.getSimpleName();
    /**
     * Delay in milliseconds between countdown ticks, passed to postDelayed.
     */
    private final int REMAINING_TIMEOUT_INTERVAL = 1000;
    /**
     * Number of countdown ticks per measurement; remainingDisplay resets the counter to this
     * before the first tick, so the display runs for about 20 seconds.
     */
    private final int REMAINING_COUNTER_MAX = 20;
    /**
     * Set to false on the worker thread when a measurement starts and to true from the error
     * callback on FPC_ERROR_NONE; UIHandler message 1 reads it to decide whether to reveal the
     * final-result label.
     */
    private boolean mMeasureSuccess = false;
    private Button mBtSetting;
    private EditText mWidthText;
    private EditText mHeightText;
    private FingerprintHeartRate mHeartRate;
    private TextView mTimeRemaining;
    private EditText mNumbersText;
    private EditText mExposureTimeText;
    private EditText mGainText;
    private EditText mCaptureIntervalText;
    private EditText mHrLow;
    private EditText mHrHigh;
    private CheckBox mDebugCheckBox;
    private EditText mTimePit;
    /**
     * Created during field initialisation with the activity as its context; it holds no values
     * itself, so every read goes back to the persisted preferences.
     */
    private SettingConfig mConfig = new SettingConfig(this);
    private TextView mHeartRateResult;
    private TextView mProcessBarView;
    /**
     * Latest frequency from onMeasureResult, written on the callback's thread and read when
     * UIHandler processes message 1.
     */
    private int mFreqResult = 0;
    private HandlerThread mHandlerThread;
    private Handler mUIHandler;
    /**
     * Bound to mHandlerThread's looper, so measurement start, cancel and countdown ticks run off
     * the main thread in the order they were posted.
     */
    private Handler mWorkerHandler;
    private LinearLayout mConfSettingRight;
    /**
     * Decremented by mRemainingRunnable on the worker thread and read by UIHandler message 2 to
     * show the seconds left.
     */
    private int mRemainingCounter = REMAINING_COUNTER_MAX;
    private Button mBtMeasure;
    private TextView mFinalResultText;
    private VibrateHelper mVibrateHelper;
    private TextView mResultRecordView;
    private TextView mExposureModeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_heart_rate);
        FLog.d(TAG, "onCreat");

        mConfSettingRight = findViewById(R.id.config_set_right);

        mBtSetting = findViewById(R.id.apply_setting);
        mBtMeasure = findViewById(R.id.bt_measure);
        mWidthText = findViewById(R.id.ed_tailor_width);
        mHeightText = findViewById(R.id.ed_tailor_height);
        mExposureTimeText = findViewById(R.id.ed_exposure_time);
        mNumbersText = findViewById(R.id.ed_image_numbers);
        mCaptureIntervalText = findViewById(R.id.ed_capture_interval);
        mGainText = findViewById(R.id.ed_analog_gain);
        mTimeRemaining = findViewById(R.id.time_remaing_show);
        mDebugCheckBox = findViewById(R.id.save_debug);
        mHeartRateResult = findViewById(R.id.heartrate_show_result);
        mResultRecordView = findViewById(R.id.result_record);
        mProcessBarView = findViewById(R.id.heartrate_process_bar);
        mHrHigh = findViewById(R.id.ed_hr_hight);
        mHrLow = findViewById(R.id.ed_hr_low);
        mTimePit = findViewById(R.id.ed_time_pit);
        mFinalResultText = findViewById(R.id.the_final_result);
        mExposureModeText = findViewById(R.id.ed_exp_mode);

        // The progress, countdown and result views stay hidden until UIHandler message 3 shows
        // them at measurement start.
        mProcessBarView.setVisibility(View.GONE);
        mTimeRemaining.setVisibility(View.GONE);
        mHeartRateResult.setVisibility(View.GONE);
        mFinalResultText.setVisibility(View.GONE);
        mResultRecordView.setVisibility(View.GONE);

        // The debug flag is the only setting saved as soon as it changes; the text fields save
        // only through their editor actions.
        mDebugCheckBox.setChecked(mConfig.getSaveDebug() > 0);
        mDebugCheckBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                FLog.d(TAG, "debug enabled :" + isChecked);
                mConfig.setSaveDebug(isChecked ? 1 : 0);
        });

        mBtSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FLog.d(TAG, "apply setting");
                // Reloads the persisted values into the fields, so text typed without an editor
                // action is replaced by the saved value rather than saved.
                applyConfigSetting();
            }
        });

        // Posts worker message 1; UIHandler message 3 disables this button once the measurement
        // has started, and message 4 enables it again.
        mBtMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                measureStart();
            }
        });

        // Each editor listener saves its field only when an editor action (such as Done) fires,
        // not on every keystroke. An empty field keeps the saved value; other text is parsed with
        // Integer.valueOf. Returning false leaves the default IME handling in place.
        mExposureModeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                FLog.d(TAG, "the input Exposure mode :" + mExposureModeText.getText().toString());
                if (TextUtils.isEmpty(mExposureModeText.getText())) {
                    return false;
                }
                int expMode = Integer.valueOf(mExposureModeText.getText().toString());
                FLog.d(TAG, "exposure mode is :" + expMode);
                mConfig.setExpMode(expMode);
                return false;
            }
        });

        mWidthText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                FLog.d(TAG, "the input width :" + mWidthText.getText().toString());
                if (TextUtils.isEmpty(mWidthText.getText())) {
                    return false;
                }
                int width = Integer.valueOf(mWidthText.getText().toString());
                FLog.d(TAG, "width is :" + width);
                mConfig.setWidth(width);
                return false;
            }
        });

        mHeightText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                FLog.d(TAG, "the input height is :" + mHeightText.getText().toString());
                if (TextUtils.isEmpty(mHeightText.getText())) {
                    return false;
                }
                int height = Integer.valueOf(mHeightText.getText().toString());
                FLog.d(TAG, "width is :" + height);
                mConfig.setHeight(height);
                return false;
            }
        });

        mNumbersText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                FLog.d(TAG, "the capture numbers is :" + mNumbersText.getText().toString());
                if (TextUtils.isEmpty(mNumbersText.getText())) {
                    return false;
                }
                int count = Integer.valueOf(mNumbersText.getText().toString());
                FLog.d(TAG, "number is :" + count);
                mConfig.setImageNumbers(count);
                return false;
            }
        });

        mCaptureIntervalText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                FLog.d(TAG, "the capture interval is :" + mCaptureIntervalText.getText().toString());
                if (TextUtils.isEmpty(mCaptureIntervalText.getText())) {
                    return false;
                }
                int interval = Integer.valueOf(mCaptureIntervalText.getText().toString());
                FLog.d(TAG, "interval is :" + interval);
                mConfig.setCaptureInterval(interval);
                return false;
            }
        });

        mExposureTimeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                FLog.d(TAG, "the input exposure time is :" + mExposureTimeText.getText().toString());
                if (TextUtils.isEmpty(mExposureTimeText.getText())) {
                    return false;
                }
                int exposureTime = Integer.valueOf(mExposureTimeText.getText().toString());
                FLog.d(TAG, "exposure is :" + exposureTime);
                mConfig.setExposure(exposureTime);
                return false;
            }
        });

        mGainText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                FLog.d(TAG, "the input analog gain is :" + mGainText.getText().toString());
                if (TextUtils.isEmpty(mGainText.getText())) {
                    return false;
                }
                int gain = Integer.valueOf(mGainText.getText().toString());
                FLog.d(TAG, "gain is :" + gain);
                mConfig.setGain(gain);
                return false;
            }
        });

        mHrLow.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                FLog.d(TAG, "the input hr_low is :" + mHrLow.getText().toString());
                if (TextUtils.isEmpty(mHrLow.getText())) {
                    return false;
                }
                int hr_low = Integer.valueOf(mHrLow.getText().toString());
                FLog.d(TAG, "hr_low is :" + hr_low);
                mConfig.setHrLow(hr_low);
                return false;
            }
        });

        mHrHigh.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                FLog.d(TAG, "the  hr_high is :" + mHrHigh.getText().toString());
                if (TextUtils.isEmpty(mHrHigh.getText())) {
                    return false;
                }
                int hr_high = Integer.valueOf(mHrHigh.getText().toString());
                FLog.d(TAG, "hr_high is :" + hr_high);
                mConfig.setHrHigh(hr_high);
                return false;
            }
        });

        mTimePit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                FLog.d(TAG, "the mTimePit is :" + mTimePit.getText().toString());
                if (TextUtils.isEmpty(mTimePit.getText())) {
                    return false;
                }
                int time_pit = Integer.valueOf(mTimePit.getText().toString());
                FLog.d(TAG, "time_pit is :" + time_pit);
                mConfig.setTimePit(time_pit);
                return false;
            }
        });

        // UIHandler is created on the main thread with no explicit looper, so it binds to the main
        // looper; the HandlerThread must be started before getLooper, which waits for the thread's
        // looper to exist.
        mUIHandler = new UIHandler();
        mHandlerThread = new HandlerThread("HeartRate");
        mHandlerThread.start();
        mWorkerHandler = new WorkerHandler(mHandlerThread.getLooper());

        // If the constructor throws, mHeartRate stays null and every later worker message only
        // shows an error dialog instead of measuring.
        try {
            mHeartRate = new FingerprintHeartRate();
        }catch (Exception e) {
            FLog.e(TAG, "Exception: ", e);
        }

        // Fills the fields from the saved settings before the right-hand settings panel is hidden.
        applyConfigSetting();
        // onResume sends this same request again, because it runs right after onCreate.
        notifyHotZoneDrawing(true);
        mVibrateHelper = VibrateHelper.of(this);

        mConfSettingRight.setVisibility(View.GONE);
        FLog.d(TAG, "onCreat done");
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Worker message 2 calls mHeartRate.cancel() on the worker thread, queued behind any start
        // message that is still pending.
        mWorkerHandler.sendEmptyMessage(2);
        notifyHotZoneDrawing(false);
    }

    @Override
    public void onResume() {
        FLog.d("onResume");
        super.onResume();
        // Re-enables the settings controls in case message 3 left them disabled when the activity
        // paused.
        settingUIStatusUpdate(true);
        notifyHotZoneDrawing(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FLog.d(TAG, "onDestroy");
        if (mHandlerThread != null){
            // quit drops the messages still queued on the worker looper, including any pending
            // countdown tick.
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    /**
     * Copies the persisted values into the editors and checkbox and saves nothing; it is called
     * from onCreate and from the Apply button.
     */
    private void applyConfigSetting() {
        mWidthText.setText(Integer.toString(mConfig.getWidth()));
        mHeightText.setText(Integer.toString(mConfig.getHeight()));
        mExposureTimeText.setText(Integer.toString(mConfig.getExposure()));
        mNumbersText.setText(Integer.toString(mConfig.getImageNumbers()));
        mGainText.setText(Integer.toString(mConfig.getGain()));
        mCaptureIntervalText.setText(Integer.toString(mConfig.getCaptureInterval()));
        // Setting the checkbox fires its listener when the state changes, and the listener writes
        // the same saved flag back.
        mDebugCheckBox.setChecked(mConfig.getSaveDebug() > 0);
        mHrLow.setText(Integer.toString(mConfig.getHrLow()));
        mHrHigh.setText(Integer.toString(mConfig.getHrHigh()));
        mTimePit.setText(Integer.toString(mConfig.getTimePit()));
        mExposureModeText.setText(Integer.toString(mConfig.getExpMode()));
    }

    private void measureStart() {
        FLog.d(TAG, "measureStart");
        // The click only queues the work; the start itself runs on the worker thread.
        mWorkerHandler.sendEmptyMessage(1);
    }

    /**
     * Main-thread handler that owns every view change: message 1 shows the result, 2 shows the
     * countdown, 3 switches the UI into the measuring state, and 4 switches it back.
     */
    private class UIHandler extends Handler {
        public void handleMessage(Message msg) {
            FLog.d(TAG, "UI handler msg : " + msg.what);
            switch (msg.what) {
                case 1 :
                    FLog.d(TAG, "update_result:" + mMeasureSuccess);
                    // The final-result label appears only if the FPC_ERROR_NONE callback has
                    // already set mMeasureSuccess; otherwise only the number is updated.
                    if (mMeasureSuccess)
                        mFinalResultText.setVisibility(View.VISIBLE);
                    mHeartRateResult.setText(getResultStr(mFreqResult));
                    break;
                case 2 :
                    FLog.d(TAG, "UI remaining is " + mRemainingCounter);
                    // Shows the counter's current value, normally the one just decremented, e.g.
                    // 19 on the first tick when the counter started at 20.
                    mTimeRemaining.setText(getRemaining(mRemainingCounter));
                    break;
                case 3:
                    // Locks the settings controls and the measure button for the run, and resets
                    // the shown result to "0 bp".
                    settingUIStatusUpdate(false);
                    mFinalResultText.setVisibility(View.INVISIBLE);
                    mBtMeasure.setEnabled(false);
                    mProcessBarView.setVisibility(View.VISIBLE);
                    mHeartRateResult.setVisibility(View.VISIBLE);
                    mHeartRateResult.setText(getResultStr(0));
                    mTimeRemaining.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    settingUIStatusUpdate(true);
                    // Removes the pending countdown tick so the countdown stops at its current
                    // value; removeCallbacks on the worker handler can be called from the main
                    // thread.
                    if (mWorkerHandler.hasCallbacks(mRemainingRunnable)) {
                        mWorkerHandler.removeCallbacks(mRemainingRunnable);
                        mTimeRemaining.setVisibility(View.INVISIBLE);
                    }
                    mProcessBarView.setVisibility(View.INVISIBLE);
                    mTimeRemaining.setVisibility(View.INVISIBLE);
                    mBtMeasure.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Controls the measurement off the main thread: message 1 starts a measurement and message 2
     * cancels one.
     */
    private class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // With no FingerprintHeartRate, every message ends here; the dialog is posted to the
            // main thread because it must be shown from the UI thread.
            if (mHeartRate == null) {
                FLog.d(TAG, getString(R.string.heartrate_service_unavailable));
                mUIHandler.post(() -> {
                    showAlertDialog(getString(R.string.error)  ,
                            getString(R.string.heartrate_service_unavailable));
                });
                return;
            }
            switch (msg.what) {
                case 1: {
                    FLog.d(TAG, "Start measurement ...");
                    HeartRateConfig config;
                    // Built from the persisted settings at start time, so only values already
                    // saved by editor actions or the checkbox take effect.
                    config = new HeartRateConfig(
                            mConfig.getWidth(),
                            mConfig.getHeight(),
                            mConfig.getExposure(),
                            mConfig.getGain(),
                            mConfig.getImageNumbers(),
                            mConfig.getCaptureInterval(),
                            mConfig.getSaveDebug() > 0,
                            mConfig.getHrLow(),
                            mConfig.getHrHigh(),
                            mConfig.getTimePit(),
                            mConfig.getExpMode());
                    mHeartRate.setConfig(config);
                    // Cleared before the start so a success flag from an earlier run cannot reveal
                    // the final-result label early.
                    mMeasureSuccess = false;
                    mHeartRate.start();
                    // The callback only stores fields and posts or sends messages to mUIHandler,
                    // so it makes no view calls from whatever thread it runs on.
                    mHeartRate.measure(mCallback);
                    mUIHandler.sendEmptyMessage(3);
                    // The first countdown tick runs one interval after the start, on this same
                    // worker thread.
                    remainingDisplay();
                    break;
                }
                case 2:
                    mHeartRate.cancel();
                    break;
            }
        }
    }

    /**
     * Must run on the main thread; the worker handler reaches it through mUIHandler.post.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message);
        alertDialog.show();
    }

    private void showToastError(String errMsg) {
        // runOnUiThread shows the toast at once when the caller is already on the main thread, as
        // it is when handleError posts it.
        runOnUiThread(() -> Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Resolves the text on the calling thread, where getTextFromErrorCode also sends any state
     * message, then posts the toast to the main thread.
     */
    private void handleError(int errCode) {
        String errMsg = getTextFromErrorCode(errCode);
        FLog.d(TAG, "error msg:" + errMsg);
        mUIHandler.post(() -> {
            showToastError(errMsg);
        });
    }

    /**
     * Maps an error code to user text. Finger lost, cancelled and FPC_ERROR_NONE also end the
     * measuring state by sending message 4, and NONE marks the run as successful. Any other code
     * only returns FpcError's description and sends no message 4.
     */
    private String getTextFromErrorCode(int errCode){
        FpcError fpError = new FpcError(errCode);
        switch (fpError.getErrorEnum()) {
            case FPC_STATUS_FINGER_LOST:
                mUIHandler.sendEmptyMessage(4);
                return getString(R.string.please_keep_finger_stable);
            case FPC_ERROR_CANCELLED:
                mUIHandler.sendEmptyMessage(4);
                return getString(R.string.cancellation_message);
            case FPC_ERROR_NONE:
                // Set before message 4 is sent, so a message 1 handled after this point reveals
                // the final-result label.
                mMeasureSuccess = true;
                mUIHandler.sendEmptyMessage(4);
                return getString(R.string.heartrate_measure_done);
            default:
                return fpError.describe();
        }
    }

    /**
     * Receiver passed to mHeartRate.measure; it stores data in fields and hands all display work
     * to mUIHandler.
     */
    private final FingerprintHeartRate.IHeartRateServiceReceiver mCallback =
            new FingerprintHeartRate.IHeartRateServiceReceiver() {
        @Override
        public void onMeasureResult(int freq) {
            FLog.d(TAG, "onMeasureResult: " + freq);
            // Written before message 1 is sent so the UI handler reads this value, e.g. 72 is
            // shown as "72 bp".
            mFreqResult = freq;
            mUIHandler.sendEmptyMessage(1);
        }

        @Override
        public void onError(int errCode) {
            FLog.d(TAG, "onError: " + errCode);
            handleError(errCode);
        }
    };

    /**
     * Toggles only the width, height, exposure and gain editors, the Apply button and the debug
     * checkbox; the count, interval, heart-rate range, time pit and exposure-mode editors are not
     * affected.
     */
    private void settingUIStatusUpdate(boolean enable) {
        mWidthText.setEnabled(enable);
        mHeightText.setEnabled(enable);
        mExposureTimeText.setEnabled(enable);
        mGainText.setEnabled(enable);
        mBtSetting.setEnabled(enable);
        mDebugCheckBox.setEnabled(enable);
    }

    /**
     * Formats the seconds left, e.g. 5 becomes "5 S".
     */
    private  String getRemaining(int remaining) {
        return new StringBuilder()
                .append(remaining)
                .append(" S")
                .toString();
    }

    /**
     * Formats a frequency, e.g. 72 becomes "72 bp"; message 3 passes 0 to get "0 bp".
     */
    private String getResultStr(int result){
        return new StringBuilder()
                .append(result)
                .append(" bp").toString();
    }

    /**
     * Resets the counter before posting the first tick, so a new measurement counts from 20 even
     * if message 4 cut an earlier countdown short.
     */
    private void remainingDisplay() {
        mRemainingCounter = REMAINING_COUNTER_MAX;
        mWorkerHandler.postDelayed(mRemainingRunnable, REMAINING_TIMEOUT_INTERVAL);
    }

    // Counts the remaining measurement time down once per interval
    private final Runnable mRemainingRunnable = new Runnable( ) {
        public void run( ) {
            FLog.d(TAG ,"remainging:" + mRemainingCounter);
            // The post-decrement compares the old value: starting at 20, ticks 1 to 20 see 20 down
            // to 1, send a display message and reschedule, while the 21st tick sees 0, leaves the
            // counter at -1 and stops.
            if (mRemainingCounter-- > 0) {
                mUIHandler.sendEmptyMessage(2);
                mWorkerHandler.postDelayed(mRemainingRunnable, REMAINING_TIMEOUT_INTERVAL);
            } else {
                // Restores the counter from -1 after the last tick; no further tick is posted.
                mRemainingCounter = REMAINING_COUNTER_MAX;
            }
        }
    };

    /**
     * Starts FingerprintOpticalService with an on or off action for the heart-rate hot zone; it is
     * called with true from onCreate and onResume and with false from onPause.
     */
    private void notifyHotZoneDrawing(boolean show){
        FLog.d(TAG,"notifyHotZoneDrawing" + show);
        Intent intent = new Intent(this, FingerprintOpticalService.class);
        if (show) {
            intent.setAction("com.ralvatra.optical.heartrate.on");
        } else{
            intent.setAction("com.ralvatra.optical.heartrate_on.off");
        }
        startService(intent);
    }
}
