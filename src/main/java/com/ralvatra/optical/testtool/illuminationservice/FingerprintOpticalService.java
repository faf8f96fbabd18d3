package com.ralvatra.optical.testtool.illuminationservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.FingerprintOptical;
import com.ralvatra.optical.extension.FingerprintOptical.FingerActionCallback;
import com.ralvatra.optical.extension.FingerprintOptical.FingerActionCallback.FingerActionEvent;
import com.ralvatra.optical.extension.util.FingerprintSystemProperties;
import com.ralvatra.optical.extension.util.HotZone;
import com.ralvatra.optical.extension.util.LightSpot;

/**
 * The background service that handles fingerprint optical events and animation illumination
 */
public class FingerprintOpticalService extends Service {
    private static final String TAG = "FingerprintOpticalService";

    private static final String ACTION_START = "com.ralvatra.optical.illuminationservice.start";
    private static final String ACTION_STOP = "com.ralvatra.optical.illuminationservice.stop";
    private static final String ACTION_HEARTRATE_DETECT_ON = "com.ralvatra.optical.heartrate.on";
    private static final String ACTION_HEARTRATE_DETECT_OFF = "com.ralvatra.optical.heartrate_on.off";

    private static final int STATUS_LISTENING_FOR_FINGER = 1;
    private static final int STATUS_ILLUMINATION_SERVICE_PREPARED = 2;

    private static final int MSG_START_LISTEN_FOR_FINGER = 2;
    private static final int MSG_STOP_LISTEN_FOR_FINGER = 3;
    private static final int MSG_FINGER_ON_SENSOR = 4;
    private static final int MSG_FINGER_REMOVED_FROM_SENSOR = 5;
    private static final int MSG_SCREEN_TURNED_ON = 6;
    private static final int MSG_UPDATE_VIEW = 8;
    private static final int MSG_ILLUMINATION_STATUS = 9;

    private static final int FINGER_NOT_ON_SENSOR = 0;
    private static final int FINGER_ON_SENSOR = 1;

    private static final int ILLUMINATION_LEVEL_NONE = 0;

    private Looper mServiceLooper;
    private WindowManager mWindowManager;
    private LightSpot mLightSpot;
    private FingerprintOptical mFingerprintOptical;
    private FingerprintOpticalView mFingerprintOpticalView;
    private HandlerThread mHandlerThread;
    private boolean mHeartRateState = false;

    private OpticalHandler mOpticalUIHandler;

    private int mCurrentState;

    /**
     * Runs on whatever thread draws the view; forwarding through the handler keeps the HAL call on
     * the service thread, and levels are dropped unless the service is listening for a finger.
     */
    private FingerprintOpticalView.OpticalFingerprintViewCallback mOpticalFingerprintViewCallback =
            new FingerprintOpticalView.OpticalFingerprintViewCallback() {
                @Override
                public void updateIlluminationStatus(int level) {
                    if (mCurrentState == STATUS_LISTENING_FOR_FINGER) {
                        Message.obtain(mOpticalUIHandler, MSG_ILLUMINATION_STATUS, level, 0).sendToTarget();
                    }
                }
            };

    /**
     * Called from the optical extension's thread, so each event becomes a handler message and all
     * view and state changes stay on one thread.
     */
    private FingerActionCallback mFingerActionCallback = new FingerActionCallback() {
        @Override
        public void onResult(FingerActionEvent event) {
            FLog.d(TAG, "Finger action event: " + event);
            switch (event) {
                case START_WAITING:
                    mOpticalUIHandler.sendEmptyMessage(MSG_START_LISTEN_FOR_FINGER);
                    break;
                case STOP_WAITING:
                    mOpticalUIHandler.sendEmptyMessage(MSG_STOP_LISTEN_FOR_FINGER);
                    break;
                case FINGER_DOWN:
                    mOpticalUIHandler.sendEmptyMessage(MSG_FINGER_ON_SENSOR);
                    break;
                case FINGER_LOST:
                    mOpticalUIHandler.sendEmptyMessage(MSG_FINGER_REMOVED_FROM_SENSOR);
                    break;
                default:
                    FLog.i(TAG, "Unknown finger action event!");
                    break;
            }
        }
    };

    /**
     * Sets up the handler thread, the optical extension and the screen receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FLog.v(TAG, "onCreate");
        // Starts in the prepared state so finger events and illumination requests are ignored
        // until START_WAITING arrives.
        mCurrentState = STATUS_ILLUMINATION_SERVICE_PREPARED;
        mLightSpot = FingerprintSystemProperties.getLightSpot();
        mHandlerThread = new HandlerThread(getClass().getSimpleName());
        mHandlerThread.start();
        mServiceLooper = mHandlerThread.getLooper();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The handler must exist before the extension is created, because its callback may post
        // messages immediately.
        mOpticalUIHandler = new OpticalHandler(mServiceLooper);
        // The first view is built on the handler thread rather than here, matching every later
        // rebuild. It is queued before the extension can queue a finger event that uses it.
        mOpticalUIHandler.sendEmptyMessage(MSG_UPDATE_VIEW);
        mFingerprintOptical = FingerprintOptical.createInstance(null, mFingerActionCallback, null);
        // Missing hardware is only logged; the service keeps running and still draws the view.
        if (mFingerprintOptical.isHardwareAvailable()) {
            Toast.makeText(this, "Illumination Service is Prepared",
                    Toast.LENGTH_LONG).show();
        } else {
            FLog.e(TAG, "Failed to connect FingerprintOptical Daemon!");
        }
        registerScreenReceiver();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FLog.d(TAG, "onStartCommand, intent: " + (intent == null ? "null" : intent.toString()));
        // Intents are handled on the handler thread so they never race with finger events over the
        // view and mHeartRateState.
        mOpticalUIHandler.post(() -> onHandleIntent(intent, startId));
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent, int startId) {
        FLog.v(TAG, "onHandleIntent");
        if (intent != null) {
            FLog.d(TAG, "Intent: " + intent.toString() + " start id: " + startId);
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                FLog.d(TAG, "Start Illumination Service...");
                NotificationUtil.startForegroundNotification(this, FingerprintOpticalView.class);
            } else if (ACTION_STOP.equals(action)) {
                NotificationUtil.stopForegroundNotification(this);
                // Stopping by start id leaves the service alive if a newer start command has
                // arrived since.
                stopSelf(startId);
            } else if (ACTION_HEARTRATE_DETECT_ON.equals(action)) {
                FLog.d(TAG, "illumination service for heartrate measure on");
                mHeartRateState = true;
                // The view is rebuilt so the new light spot color takes effect; it shows at once
                // while listening for a finger.
                updateView();
            } else if (ACTION_HEARTRATE_DETECT_OFF.equals(action)) {
                FLog.d(TAG, "illumination service for heartrate measure off");
                mHeartRateState = false;
                updateView();
            } else {
                FLog.w(TAG, "not supported action...");
            }
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Before the service becomes invalid
     */
    @Override
    public void onDestroy() {
        FLog.v(TAG, "onDestroy");
        // Must pair with the registration in onCreate, otherwise the receiver leaks when the
        // service is destroyed.
        unregisterReceiver(mBroadcastReceiver);
        // The light spot's window belongs to the handler thread, so it is removed there, first;
        // then the thread ends and messages still queued are discarded.
        mOpticalUIHandler.postAtFrontOfQueue(() -> {
            if (mFingerprintOpticalView != null) {
                mWindowManager.removeViewImmediate(mFingerprintOpticalView);
            }
            mServiceLooper.quit();
        });
        FLog.i(TAG, "Service stopped...");
    }

    /**
     * Binding is not supported
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Unsupported binding service");
    }

    /**
     * create lightspot view
     **/
    public void updateView() {
        FLog.enter(TAG, "updateView");
        // Detaching the callback first stops the old view from reporting illumination levels after
        // it is removed.
        if (mFingerprintOpticalView != null) {
            mFingerprintOpticalView.setFingerprintOpticalViewCallback(null);
            mWindowManager.removeView(mFingerprintOpticalView);
            mFingerprintOpticalView = null;
        }
        // updates white spot properties from properties file
        FingerprintSystemProperties.updateLightSpotPositionAndColor(mLightSpot);
        final HotZone hotZone = mLightSpot.getHotZone();
        final int width = hotZone.width();
        final int height = hotZone.height();
        // The window is a square of twice this radius, anchored at the hot zone's top-left corner.
        final int radius = mLightSpot.radiusLarge(width, height);
        // create the view
        mFingerprintOpticalView = new FingerprintOpticalView(this, mOpticalFingerprintViewCallback);
        mFingerprintOpticalView.setCircleInfo(hotZone.centerX(), hotZone.centerY(), radius);
        if (mHeartRateState){
            // Arguments are alpha, red, green, blue, so heart-rate mode draws opaque green.
            mFingerprintOpticalView.setLightSpotColor(255,0,255, 0);
        } else {
            mFingerprintOpticalView.setLightSpotColor(mLightSpot.colorAlpha,
                    mLightSpot.colorRed,
                    mLightSpot.colorGreen,
                    mLightSpot.colorBlue);
        }
        // Kept hidden until the extension reports START_WAITING; a view rebuilt while listening
        // shows at once.
        mFingerprintOpticalView.setVisibility(
                mCurrentState == STATUS_LISTENING_FOR_FINGER ? View.VISIBLE : View.GONE);
        // Set layout parameters
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                radius * 2, radius * 2,
                LayoutParams.TYPE_KEYGUARD_DIALOG,
                LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = hotZone.left;
        params.y = hotZone.top;
        FLog.i(TAG, "hotzone left:" + params.x + " top:" + params.y);
        mWindowManager.addView(mFingerprintOpticalView, params);
        FLog.exit(TAG, "updateView");
    }

    /**
     * when enter the optical touch state,
     * start listen for finger from tp driver
     */
    private void handleStartListeningForFinger() {
        FLog.v(TAG, "handleStartListeningForFinger");
        mCurrentState = STATUS_LISTENING_FOR_FINGER;
        // Resets the view to animation before it is shown, so a stale illumination state from a
        // previous session is not drawn.
        mFingerprintOpticalView.notifyFingerStatus(FINGER_NOT_ON_SENSOR);
        mFingerprintOpticalView.setVisibility(View.VISIBLE);
    }

    /**
     * when exit the optical touch state,
     * stop listen for finger from tp driver
     */
    private void handleStopListeningForFinger() {
        FLog.v(TAG, "handleStopListeningForFinger");
        mCurrentState = STATUS_ILLUMINATION_SERVICE_PREPARED;
        // Turns the illumination off before hiding the view, because the view itself will no
        // longer request level 0.
        handleIlluminationStatus(ILLUMINATION_LEVEL_NONE);
        mFingerprintOpticalView.setVisibility(View.GONE);
        // when stop listen to finger, the white point is turned off here
    }

    /**
     * when get the finger down from finger tp driver
     * we need update finger status to FINGER_ON_SENSOR to view
     */
    private void handleFingerOnSensor() {
        FLog.v(TAG, "handleFingerOnSensor");
        FLog.d(TAG, "mCurrentState: " + mCurrentState);
        // Finger events that arrive outside a listening session are ignored.
        if (mCurrentState == STATUS_LISTENING_FOR_FINGER) {
            mFingerprintOpticalView.notifyFingerStatus(FINGER_ON_SENSOR);
            mFingerprintOpticalView.invalidate();
        }
    }

    /**
     * when get the finger lost from finger tp driver
     * we need update finger status to FINGER_NOT_ON_SENSOR to view
     */
    private void handleFingerRemovedFromSensor() {
        FLog.v(TAG, "handleFingerRemovedFromSensor");
        FLog.d(TAG, "mCurrentState: " + mCurrentState);
        if (mCurrentState == STATUS_LISTENING_FOR_FINGER) {
            mFingerprintOpticalView.notifyFingerStatus(FINGER_NOT_ON_SENSOR);
            mFingerprintOpticalView.invalidate();
        }
    }

    /**
     * This method is to set white point brightness level
     *
     * @param level Brightness level of white point
     */
    private void handleIlluminationStatus(int level) {
        FLog.v(TAG, "handleFingerStatus: " + level);
        if (mFingerprintOptical != null) {
            mFingerprintOptical.setIlluminationLevel(level);
        }
    }

    /**
     * when the screen is turned on, we need update view, and if we are in optical
     * listen state, also need to update view status
     */
    private void handleScreenTurnedOn() {
        FLog.v(TAG, "handleScreenTurnedOn");
        // The view is fully rebuilt on screen on, which re-reads position and color; it shows
        // again if listening is active.
        updateView();
        FLog.d(TAG, "mCurrentState: " + mCurrentState);
    }

    /**
     * Receives screen has been turned on messages
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FLog.v(TAG, "onBroadcastReceive");
            if (intent != null) {
                final String action = intent.getAction();
                FLog.d(TAG, "receive action: " + action);
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mOpticalUIHandler.sendEmptyMessage(MSG_SCREEN_TURNED_ON);
                }
            }
        }
    };

    /**
     * All methods that touch the view or mCurrentState run through this handler, on the service's
     * own thread.
     */
    public class OpticalHandler extends Handler {
        /**
         * Creates a new OpticalHandler for processing on the specified {@link Looper}.
         *
         * @param looper the {@code Looper} to use for processing messages
         */
        OpticalHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handles specified message
         *
         * @param msg the {@code Message} to process
         */
        @Override
        public void handleMessage(final Message msg) {
            FLog.d(TAG, "handleMessage " + msg.what);
            switch (msg.what) {
                case MSG_STOP_LISTEN_FOR_FINGER:
                    handleStopListeningForFinger();
                    break;
                case MSG_START_LISTEN_FOR_FINGER:
                    handleStartListeningForFinger();
                    break;
                case MSG_FINGER_ON_SENSOR:
                    handleFingerOnSensor();
                    break;
                case MSG_FINGER_REMOVED_FROM_SENSOR:
                    handleFingerRemovedFromSensor();
                    break;
                case MSG_SCREEN_TURNED_ON:
                    handleScreenTurnedOn();
                    break;
                case MSG_ILLUMINATION_STATUS:
                    handleIlluminationStatus(msg.arg1);
                    break;
                case MSG_UPDATE_VIEW:
                    updateView();
                    break;
            }
        }
    }
}
