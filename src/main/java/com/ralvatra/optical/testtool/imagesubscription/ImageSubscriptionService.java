/*
 * Runs image-subscription commands on a background handler thread, one intent at a time in the
 * order they arrive. A start intent puts the service in the foreground, restores saved statistics
 * and registers a callback with FingerprintEngineering. If no connection can be made, it retries
 * every three seconds. For each image the callback writes the raw data (and a PNG if enabled),
 * updates and saves accept/reject counts for verify results, and shows the image briefly on a
 * main-thread preview window. A stop intent unregisters, removes the preview, resets the
 * statistics and stops the service.
 */
package com.ralvatra.optical.testtool.imagesubscription;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;

/**
 * Service that processes all intents on its own handler thread.
 */
public class ImageSubscriptionService extends Service {
    private static final String LOG_TAG = ImageSubscriptionService.class.getSimpleName();
    /**
     * The settings fragment builds its intents with these action names.
     */
    public static final String ACTION_START_IMAGE_SUBSCRIPTION
            = "com.ralvatra.imagesubscription.start";
    public static final String ACTION_STOP_IMAGE_SUBSCRIPTION
            = "com.ralvatra.imagesubscription.stop";
    public static final String ACTION_UPDATE_CONFIG
            = "com.ralvatra.imagesubscription.update";

    /**
     * Cached connection. It is set to null on stop, so the next start creates a new one.
     */
    private FingerprintEngineering mFingerprintEngineering;
    private FingerprintEngineering.ImageSubscriptionCallback mCallback;
    private Context mContext;
    /**
     * Set on the service thread from intent extras and read in the image callback. isPreviewOn is
     * also cleared from a main-thread lambda.
     */
    private boolean isSavedInPng = false;
    private boolean isPreviewOn = false;
    /**
     * The in-memory counts saved to XML after each verify result. The settings screen reads that
     * file, not this object.
     */
    private AuthStatistic mAuthStatistic = new AuthStatistic();
    private PreviewClass mPreview;
    private Handler mUIHandler;

    /**
     * Posted to the UI handler so the preview is built on the main thread; a window from an
     * earlier start is removed first.
     */
    private final Runnable mPreviewCreate = new Runnable() {
        @Override
        public void run() {
            mPreviewOff.run();
            mPreview = new PreviewClass(mContext);
            FLog.d(LOG_TAG, "new preview");
        }
    };

    /**
     * Scheduled 1000 ms after each displayed image. The pending copy is removed before each new
     * image, so the preview hides one second after the last image.
     */
    private final Runnable mPreviewInvisible = new Runnable() {
        @Override
        public void run() {
            if (mPreview != null) {
                mPreview.invisible();
            }
        }
    };

    /**
     * Removes the preview window and forgets it, so a later start or image does not reach the
     * removed one.
     */
    private final Runnable mPreviewOff = new Runnable() {
        @Override
        public void run() {
            if (mPreview != null) {
                mPreview.off();
                mPreview = null;
            }
        }
    };

    // Fields for the service thread.
    private volatile Looper mServiceLooper;
    /**
     * Set once in onCreate. Used to queue intent handling and connection retries onto the
     * background thread.
     */
    private volatile Handler mServiceHandler;

    /**
     * Daemon to reconnect the fingerprint engineering daemon
     */
    private final Runnable mRefreshDaemon = new Runnable() {
        @Override
        public void run() {
            FingerprintEngineering fingerprintEngineering = getFingerprintEngineeringDaemon();
            if (fingerprintEngineering != null) {
                FLog.d(LOG_TAG, "FingerprintEngineering imageSubscription service reconnected!");
                fingerprintEngineering.startImageSubscription(mCallback);
            } else {
                FLog.e(LOG_TAG, "FingerprintEngineering imageSubscription service is not available!");
                mServiceHandler.removeCallbacks(mRefreshDaemon);
                mServiceHandler.postDelayed(
                        mRefreshDaemon,
                        3000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        FLog.d(LOG_TAG, "onCreate");

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread(ImageSubscriptionService.class.getSimpleName(),
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, or there is no looper to attach the handler
        // to.
        thread.start();

        mContext = this;
        mServiceLooper = thread.getLooper();
        mServiceHandler = new Handler(mServiceLooper);
        // Preview windows are built and changed only through this main-thread handler.
        mUIHandler = new Handler(mContext.getMainLooper());

        FLog.i(LOG_TAG, "ImageSubscriptionService launched...");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Queuing keeps onStartCommand from blocking the main thread. The default return value
        // lets the system restart the service with a null intent, which onHandleIntent ignores.
        mServiceHandler.post(() -> onHandleIntent(intent, startId));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started with intents, never bound.
        throw new UnsupportedOperationException("Unsupported binding service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FLog.d(LOG_TAG, "onDestroy");
        // Quitting the looper drops queued work, including a pending reconnect retry.
        mServiceLooper.quit();
    }

    /**
     * Creates the notification channel and runs the service in the foreground, with a notification
     * that reopens the settings activity.
     */
    private void startForegroundNotification() {
        FLog.d("startForegroundNotification");
        NotificationManager notificationManager = (NotificationManager) getSystemService((Context.NOTIFICATION_SERVICE));
        NotificationChannel channel = new NotificationChannel("233", "default", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);

        Intent notificationIntent = new Intent(this, ImageSubscriptionActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent;
        // Newer platforms require a mutability flag on PendingIntent, so FLAG_IMMUTABLE is used
        // above Q.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        Notification.Builder builder = new Notification.Builder(this, "233");
        builder.setSmallIcon(R.drawable.fpc_logo)
                .setContentTitle(getString(R.string.image_subscription_service_label))
                .setContentIntent(contentIntent);

        Notification notification = builder.build();
        startForeground(74, notification);
    }

    /**
     * Runs on the background thread, so each action finishes before the next intent is handled.
     */
    protected void onHandleIntent(Intent intent, int startId) {
        FLog.v(LOG_TAG, "onHandleIntent");
        if (intent == null) {
            return;
        }

        FLog.d(LOG_TAG, "Intent: " + intent.toString() + " start id: " + startId);

        String action = intent.getAction();

        if (ACTION_START_IMAGE_SUBSCRIPTION.equals(action)) {
            FLog.i(LOG_TAG, "Start Image Subscription...");
            // Going foreground comes first. Restoring the statistics then lets counts continue
            // from the saved file and sets its path before any writeXml.
            startForegroundNotification();
            mAuthStatistic.restoreStatus(this);
            updateSaveInPngFlag(intent);
            updateImagePreviewFlag(intent);
            ImageWriter imageWriter = new ImageWriter(this, getBuildInfo());
            // The callback keeps using this writer and the flags as they are when each image
            // arrives. A later config intent changes the PNG flag for images that follow.
            registerImageSubscription((data) -> {
                FLog.d(LOG_TAG, "onImage: " + data.toString());

                // Saving the file name with all values followed
                final String fileNameBase = imageWriter.generateFileBaseName(data);

                // Update AuthStatistic
                if (data instanceof FingerprintEngineering.VerifyData) {
                    updateStatistic((FingerprintEngineering.VerifyData)data);
                    // Saved after every verify result, so the settings screen sees current totals
                    // when it reloads.
                    mAuthStatistic.writeXml();
                }

                imageWriter.writeImage(fileNameBase, data);
                if (isSavedInPng) {
                    imageWriter.writePng(fileNameBase, data.getEnhancedImage());
                }
                if (isPreviewOn && mPreview != null) {
                    FLog.i(LOG_TAG, "display image");
                    mUIHandler.removeCallbacks(mPreviewInvisible);
                    mUIHandler.post(() -> {
                        // Checked again on the main thread, because mPreviewOff may have removed
                        // the window after this was posted.
                        if (mPreview != null) {
                            mPreview.on(data.getEnhancedImage());
                        }
                    });
                    mUIHandler.postDelayed(mPreviewInvisible, 1000);
                }
            });
        } else if (ACTION_STOP_IMAGE_SUBSCRIPTION.equals(action)) {
            FLog.i(LOG_TAG, "Stop Image Subscription...");
            // Unregisters while the connection is still cached, then drops it.
            deregisterImageSubscription();
            mFingerprintEngineering = null;
            isPreviewOn = false;
            // The preview window goes with the subscription, also one still waiting to be made.
            mUIHandler.removeCallbacks(mPreviewCreate);
            mUIHandler.post(mPreviewOff);
            mAuthStatistic.clearDetails();
            // stopSelf(startId) stops the service only if no newer start request has arrived since
            // this one.
            stopSelf(startId);
        } else if (ACTION_UPDATE_CONFIG.equals(action)){
            // Only the PNG flag is updated. The preview setting and the registration stay as they
            // are.
            updateSaveInPngFlag(intent);
        } else {
            FLog.w(LOG_TAG, "not supported action...");
        }
    }

    /**
     * Creates the connection lazily. If the constructor throws, the result is null and the next
     * call tries again.
     */
    private FingerprintEngineering getFingerprintEngineeringDaemon() {
        if (mFingerprintEngineering != null) {
            return mFingerprintEngineering;
        }

        try {
            mFingerprintEngineering = new FingerprintEngineering();
        } catch (Exception e) {
            FLog.e(LOG_TAG, "Exception: " + e);
            mFingerprintEngineering = null;
        }

        return mFingerprintEngineering;
    }

    private void registerImageSubscription(FingerprintEngineering.ImageSubscriptionCallback imageSubscriptionCallback) {
        FLog.d(LOG_TAG, "registerImageSubscription");
        // Stored before connecting, so the reconnect task can register this same callback later.
        mCallback = imageSubscriptionCallback;
        FingerprintEngineering fingerprintEngineering = getFingerprintEngineeringDaemon();
        if (fingerprintEngineering != null) {
            FLog.e(LOG_TAG, "FingerprintEngineering imageSubscription service is available!");
            fingerprintEngineering.startImageSubscription(imageSubscriptionCallback);
        } else {
            FLog.e(LOG_TAG, "FingerprintEngineering is not available!");
            mServiceHandler.removeCallbacks(mRefreshDaemon);
            mServiceHandler.postDelayed(
                    mRefreshDaemon,
                    3000L);
        }
    }

    private void deregisterImageSubscription() {
        FLog.d(LOG_TAG, "deregisterImageSubscription");
        // If nothing is cached, this tries to open a connection only to stop the subscription.
        FingerprintEngineering fingerprintEngineering = getFingerprintEngineeringDaemon();
        if (fingerprintEngineering != null) {
            fingerprintEngineering.stopImageSubscription();
        }
    }

    /**
     * keep isSavedInPng data from the received intent
     */
    private void updateSaveInPngFlag(Intent intent) {
        if (intent != null) {
            isSavedInPng = intent.getBooleanExtra(
                    getString(R.string.prefs_save_in_png_format_key), false);
        }
    }

    private void updateImagePreviewFlag(Intent intent) {
        if (intent != null) {
            isPreviewOn = intent.getBooleanExtra(getString(R.string.prefs_auth_image_preview), false);
            FLog.d(LOG_TAG, "isPreviewOn:" + isPreviewOn);
            if (isPreviewOn) {
                // Created after a 1000 ms delay on the main thread. mPreviewCreate removes any
                // earlier window first.
                mUIHandler.postDelayed(mPreviewCreate, 1000);
            } else {
                mUIHandler.post(() -> {
                    mPreviewOff.run();
                    isPreviewOn = false;
                });
            }
        }
    }

    /**
     * update each data to statistic class
     */
    private void updateStatistic(FingerprintEngineering.VerifyData data) {
        if (data != null) {
            int userId = data.getUserId();

            if (data.isIdentifyRetry()) {
                mAuthStatistic.retryPlusOne();
                if (userId != 0) {
                    mAuthStatistic.rejectMinusOne();
                    mAuthStatistic.acceptPlusOne();
                    mAuthStatistic.addAndCountId(userId);
                }
            } else if (userId == 0) {
                mAuthStatistic.rejectPlusOne();
            } else {
                mAuthStatistic.acceptPlusOne();
                mAuthStatistic.addAndCountId(userId);
            }
        }
    }

    private String getBuildInfo() {
        FLog.d(LOG_TAG, "getBuildInfo");
        FingerprintEngineering fingerprintEngineering = getFingerprintEngineeringDaemon();
        // Returns null when no connection can be made, and ImageWriter receives that null.
        return fingerprintEngineering != null ? fingerprintEngineering.getBuildInfo() : null;
    }
}
