/*
 * Connects to the fingerprint optical HAL service, forwards illumination levels to it and turns
 * its numeric events into FingerActionCallback events. createInstance builds the object, picks a
 * Handler and tries to connect; while the service is missing, mRefreshDaemon retries on that
 * Handler every 3000 ms until getFingerprintOpticalDaemon succeeds. Each new connection registers
 * an IOpticalCallback, whose 2xx events become START_WAITING, STOP_WAITING, FINGER_DOWN or
 * FINGER_LOST. When the service dies, the client is told STOP_WAITING, the connection is dropped
 * and the same retry loop starts.
 */
package com.ralvatra.optical.extension;

import android.content.Context;
import android.os.Handler;
import android.os.IHwBinder;

import com.ralvatra.optical.extension.mifxtunnel.CallbackBase;
import com.ralvatra.optical.extension.mifxtunnel.IFingerprintOptical;

import java.util.ArrayList;

public class FingerprintOptical {

    private static final String LOG_TAG = "FingerprintOptical";
    private final Context mContext;
    private FingerActionCallback mCallback;
    private Handler mHandler;
    /**
     * Registered with the service on each new connection through setNotify; it reads mCallback of
     * this outer instance.
     */
    private CallbackBase mIOpticalCallback = new IOpticalCallback();

    /**
     * Reschedules itself 3000 ms later for as long as the service cannot be reached; removing
     * pending copies first keeps only one retry queued.
     */
    private final Runnable mRefreshDaemon = new Runnable() {
        @Override
        public void run() {
            if (getFingerprintOpticalDaemon() == null) {
                FLog.e(LOG_TAG,"FingerprintOptical service is not available!");
                // Remove any scheduled requests to try to init fingerprint opticalservice.
                mHandler.removeCallbacks(mRefreshDaemon);
                // Post new request to init fingerprint opticalservice.
                mHandler.postDelayed(mRefreshDaemon, 3000);
            } else {
                FLog.d(LOG_TAG,"FingerprintOptical service reconnected!");
            }
        }
    };
    /**
     * Reports STOP_WAITING because no finger events can arrive once the service is gone, then
     * clears mDaemon so the next lookup reconnects, and starts the retry loop.
     */
    private final IHwBinder.DeathRecipient serviceDeathRecipient = new IHwBinder.DeathRecipient() {
        public void serviceDied(long cookie) {
            FLog.e(LOG_TAG, "FingerprintOptical service died ...");
            if (mCallback != null) {
                mCallback.onResult(FingerActionCallback.FingerActionEvent.STOP_WAITING);
            }
            synchronized (this) {
                mDaemon = null;
                mHandler.postDelayed(mRefreshDaemon, 3000L);
            }
        }
    };

    /**
     * Null means not connected; getFingerprintOpticalDaemon fills it lazily.
     */
    private IFingerprintOptical mDaemon;

    private FingerprintOptical(Context context) {
        mContext = context;
    }

    public static FingerprintOptical createInstance(Context context, FingerActionCallback callback,
                                                    Handler handler) {
        FLog.v(LOG_TAG, "Initializing Optical Service...");
        FingerprintOptical impl = new FingerprintOptical(context);
        impl.mCallback = callback;
        // The handler must exist before the connection attempt, since a failed attempt posts the
        // retry onto it.
        impl.useHandler(handler);
        IFingerprintOptical daemon = impl.getFingerprintOpticalDaemon();
        if (daemon == null) {
            FLog.e(LOG_TAG, "FingerprintOptical service is not available!");
            // Remove any scheduled requests to try to init fingerprint optical service.
            impl.mHandler.removeCallbacks(impl.mRefreshDaemon);
            // Post new request to init fingerprint optical service.
            impl.mHandler.postDelayed(impl.mRefreshDaemon, 3000);
        }
        return impl;
    }

    /**
     * A given handler is wrapped on its own Looper; without one, the Context's main Looper is
     * used, and with no Context either, the calling thread's Looper, which must exist or the
     * Handler constructor throws.
     */
    private void useHandler(Handler handler) {
        if (handler != null) {
            mHandler = new Handler(handler.getLooper());
        } else if (mContext == null) {
            mHandler = new Handler();
        } else {
            if (mHandler == null || mHandler.getLooper() != mContext.getMainLooper()) {
                mHandler = new Handler(mContext.getMainLooper());
            }
        }
    }

    private IFingerprintOptical getFingerprintOpticalDaemon() {
        if (mDaemon == null) {
            FLog.d(LOG_TAG, "mDaemon was null, reconnect to " + "FingerprintOptical service");
            mDaemon = IFingerprintOptical.getService();
            if (mDaemon == null) {
                FLog.e(LOG_TAG, "FingerprintOptical hal not available!");
                return null;
            }
            // Runs only when a new service object is obtained, so the notify callback is
            // registered once per connection.
            mDaemon.setNotify(mIOpticalCallback);
        }

        return mDaemon;
    }

    /**
     * The service call runs on the handler's thread, not the caller's; the level is passed through
     * unchanged.
     */
    public void setIlluminationLevel(final int level) {
        mHandler.post(() -> notifyIlluminationStatus(level));
    }

    private void notifyIlluminationStatus(int level) {
        FLog.d(LOG_TAG, "NotifyIlluminationStatus: " + level);
        IFingerprintOptical daemon = getFingerprintOpticalDaemon();
        if (daemon != null) {
            daemon.setIlluminationStatus(level);
        } else {
            FLog.e(LOG_TAG, "FingerprintOptical service is not available!");
        }
    }

    /**
     * Gets whether the fingerprint optical service can be reached.
     *
     * @return True if the service is connected.
     */
    public boolean isHardwareAvailable() {
        // Also tries to connect if no connection exists, which registers the notify callback as a
        // side effect.
        return getFingerprintOpticalDaemon() != null;
    }

    public interface FingerActionCallback {
        enum FingerActionEvent {
            START_WAITING,
            STOP_WAITING,
            FINGER_DOWN,
            FINGER_LOST
        }

        void onResult(FingerActionEvent event);
    }

    public class IOpticalCallback implements CallbackBase {
        @Override
        public void onCallback(int cmdId, int event, ArrayList<Byte> payload) {
            // Only 2xx event codes report finger events.
            if (event / 100 != 2) {
                return;
            }
            // Example: 203 / 100 is 2, so it passes the filter and maps to FINGER_DOWN; 205 also
            // passes but matches no case and is dropped, as is 105 since 105 / 100 is 1.
            switch (event) {
                case 201:
                    onStartWaitingForFinger();
                    break;
                case 202:
                    onStopWaitingForFinger();
                    break;
                case 203:
                    onFingerDown();
                    break;
                case 204:
                    onFingerLost();
                    break;
            }
        }

        /**
         * Each of these handlers reads mCallback at delivery time and does nothing if it is null.
         */
        public void onStartWaitingForFinger() {
            if (mCallback != null) {
                mCallback.onResult(FingerActionCallback.FingerActionEvent.START_WAITING);
            }
        }

        public void onStopWaitingForFinger() {
            if (mCallback != null) {
                mCallback.onResult(FingerActionCallback.FingerActionEvent.STOP_WAITING);
            }
        }

        public void onFingerDown() {
            if (mCallback != null) {
                mCallback.onResult(FingerActionCallback.FingerActionEvent.FINGER_DOWN);
            }
        }

        public void onFingerLost() {
            if (mCallback != null) {
                mCallback.onResult(FingerActionCallback.FingerActionEvent.FINGER_LOST);
            }
        }
    }
}
