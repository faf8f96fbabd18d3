package com.ralvatra.optical.extension.calibration;

import android.os.Handler;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.mifxtunnel.CallbackBase;
import com.ralvatra.optical.extension.mifxtunnel.IFingerprintCalibration;
import com.ralvatra.optical.extension.mifxtunnel.types;
import com.ralvatra.optical.extension.result.CompletionCallback;
import com.ralvatra.optical.extension.result.FpcOpticalError;
import com.ralvatra.optical.extension.result.FpcResult;
import com.ralvatra.optical.extension.result.Result;
import com.ralvatra.optical.extension.util.FpcError;

import java.io.File;
import java.util.ArrayList;

/**
 *  Fingerprint Calibration interface
 */
public class FingerprintCalibration {
    private static final String LOG_TAG = FingerprintCalibration.class.getSimpleName();

    /**
     * Action IDs: 1 start, 2 capture, 3 finish, 4 cancel, 5 save, 6 get bin. The binder callback
     * reads this to decide how to route an asynchronous status.
     */
    private int mAction = 0;
    private IFingerprintCalibration mCalibrationService;
    private Handler mHandler;
    private CalibrationCallback mClientCallback;
    private CompletionCallback<Result<CalibrationFile>> mCaliDataCallback;
    private boolean isBarSupported = true;
    /**
     * Maps HIGH to 1 and LOW to 3. MIDDLE, like any other value, maps to 0, which
     * setIlluminationTunerLevel treats as off.
     */
    private final BrightnessConverter defaultConverter = new BrightnessConverter() {
        @Override
        public int convertToIlluminationLevel(Brightness brightness) {
            switch (brightness) {
                case LEVEL_HIGH:
                    return 1;
                case LEVEL_LOW:
                    return 3;
                case LEVEL_MIDDLE:
                    FLog.w(LOG_TAG, "Not support brightness level!");
                    break;
            }
            return 0;
        }
    };

    /**
     * Callback interface to transmit events from the framework.
     */
    public interface CalibrationCallback {

        /**
         * Transmits notification when a calibration function is done successfully.
         *
         * @param actionId the calibration action id
         */
        void onActionSuccess(int actionId);

        /**
         * Transmits notifications when a calibration function fails.
         *
         * @param result the calibration result related to error
         */
        void onActionFailed(FpcOpticalError result);
    }

    /**
     * Brightness levels
     */
    public enum Brightness {
        /**
         * The ordinal here appears only in toString; it is not the illumination level sent to the
         * tuner.
         */
        LEVEL_HIGH(0),
        LEVEL_MIDDLE(1),
        LEVEL_LOW(2);

        private final int level;

        Brightness(int level) {
            this.level = level;
        }

        @Override
        public String toString() {
            return name() + "_" + level;
        }
    }

    /**
     * Target type for capturing calibration images.
     */
    public enum TargetType {
        /**
         * index() is the value passed to the calibration service as the capture target.
         */
        BLACK(0),
        FLESH(1),
        BAR(2);

        private final int index;

        TargetType(int index) {
            this.index = index;
        }

        public int index() {
            return index;
        }

        @Override
        public String toString() {
            return name() + "_" + index;
        }
    }

    /**
     * Abstract class used for supporting different set of illumination levels.
     */
    public static abstract class BrightnessConverter {
        public abstract int convertToIlluminationLevel(Brightness brightness);
    }

    private FingerprintCalibration() {

    }

    /**
     * 0 means illumination is off. capture() refuses to run while this is 0.
     */
    private int      mIlluminationLevel     = 0;
    private BrightnessConverter mBrightnessConverter = defaultConverter;
    /**
     * Created with no looper argument, so the constructor must run on a thread with a Looper.
     * Client callbacks are always delivered on that looper.
     */
    private final Handler mUiHandler = new Handler();

    private final CallbackBase mCalibrationBinderCallback = new CalibrationBinderCallback();
    private final IlluminationTunerImpl mIlluminationTuner = new IlluminationTunerImpl();

    /**
     * Creates an instance of the {@link FingerprintCalibration} service with a listener.
     *
     * @param handler  the handler used for process calling
     * @param callback listener will be informed of the Fingerprint Sensor Calibrations service state.
     * @return the instance, or {@code null} if the calibration HAL is not available
     */
    public static FingerprintCalibration createInstance(Handler handler,
                                                        CalibrationCallback callback) {
        FLog.v(LOG_TAG, "Initializing calibration...");
        FingerprintCalibration calibration = new FingerprintCalibration();

        // The HAL is checked before the instance is handed out, so callers get null rather than an
        // instance that cannot work.
        calibration.mCalibrationService = calibration.getCalibrationService();
        if (calibration.mCalibrationService == null) {
            FLog.e(LOG_TAG, "FingerprintsCalibration Hal is not available!");
            return null;
        }

        calibration.useHandler(handler);
        calibration.mClientCallback = callback;

        return calibration;
    }

    /**
     * Creates an instance of the {@link FingerprintCalibration} service without a listener.
     *
     * @param handler  the handler used for process calling
     * @return the instance, or {@code null} if the calibration HAL is not available
     */
    public static FingerprintCalibration createInstance(Handler handler) {
        FLog.v(LOG_TAG, "Initializing calibration...");
        FingerprintCalibration calibration = new FingerprintCalibration();

        calibration.mCalibrationService = calibration.getCalibrationService();
        if (calibration.mCalibrationService == null) {
            FLog.e(LOG_TAG, "FingerprintsCalibration Hal is not available!");
            return null;
        }

        calibration.useHandler(handler);
        return calibration;
    }

    private IFingerprintCalibration getCalibrationService() {
        if (mCalibrationService == null) {
            mCalibrationService = IFingerprintCalibration.getService();
        }
        return mCalibrationService;
    }

    private void useHandler(Handler handler) {
        // Work runs on the caller's looper only when it differs from the UI looper. Otherwise,
        // including when the handler is null, work runs on mUiHandler.
        if (handler != null && handler.getLooper() != mUiHandler.getLooper()) {
            mHandler = new Handler(handler.getLooper());
        } else {
            mHandler = mUiHandler;
        }
    }

    /**
     * Configure brightness level of illumination source.
     *
     * @param brightness the brightness level.
     */
    public void setBrightnessLevel(Brightness brightness) {
        setIlluminationTunerLevel(mBrightnessConverter.convertToIlluminationLevel(brightness));
    }

    /**
     * Checks whether the Multi-Brightness modulation (MBM) is supported or not.
     *
     * @return {@code True} if the MBM is supported; otherwise {@code false}.
     */
    public boolean isMBMSupported() {
        return mIlluminationTuner.isMBMSupported();
    }

    /**
     * Turn light source ON or OFF for capture.
     */
    private void setIlluminationTunerLevel(int newIlluminationLevel) {
        // Skipping unchanged levels avoids repeated HAL calls. This also means the cached level
        // can drift from the hardware if something else changes it.
        if (mIlluminationLevel != newIlluminationLevel) {
            mIlluminationTuner.setIlluminationLevel(newIlluminationLevel);
            mIlluminationLevel = newIlluminationLevel;
        }
    }

    /**
     * Starts calibration process.
     */
    public void start(boolean isBarSupported) {
        // All operations are posted to one handler, so they run one at a time in order and mAction
        // is only written on that thread.
        mHandler.post(() -> {
            mAction = 1; // start

            // Requires the illumination control HAL.
            if (mIlluminationTuner.isAvailable()) {
                onHandleStart(isBarSupported);
            } else {
                FLog.e(LOG_TAG, "FingerprintsIlluminationControl Hal is not available!");
                handleActionFailed(new FpcOpticalError<>(FpcOpticalError.ErrorType.HAL_UNAVAILABLE));
            }
        });
    }

    /**
     * Captures calibration image.
     *
     * @param targetType the {@link TargetType}
     */
    public void capture(TargetType targetType) {
        mHandler.post(() -> {
            mAction = 2; // capture
            // Capture needs a prior setBrightnessLevel with a nonzero result. A level that
            // converts to 0 leaves capture failing.
            if (mIlluminationLevel == 0) {
                handleActionFailed(
                        new FpcOpticalError<>(FpcOpticalError.ErrorType.UNEXPECTED_ERROR,
                                "Illumination must be turned on!"));
            } else {
                onHandleCapture(targetType.index(), mIlluminationLevel);
            }
        });
    }

    /**
     * Finish calibration, turn off illumination if necessary.
     */
    public void finish() {
        mHandler.post(() -> {
            mAction = 3; // finish

            // Illumination is switched off before the HAL finish call, so the light is off even if
            // finish fails.
            setIlluminationTunerLevel(0);

            onHandleFinish();
        });
    }

    /**
     * Save calibration data to file.
     */
    public void save() {
        mHandler.post(() -> {
            mAction = 5; // save bin

            onHandleSaveBin();
        });
    }

    /**
     * Turn off illumination, cancel calibration process.
     */
    public void cancel() {
        mHandler.post(() -> {
            mAction = 4; // cancel

            setIlluminationTunerLevel(0);

            onHandleCancel();
        });
    }

    /**
     * Post calibration status to the client.
     * Use calibration action ID to notifying the success.
     *
     * @param actionId the calibration action ID
     */
    private void handleActionSuccess(int actionId) {
        mUiHandler.post(() -> {
            CalibrationCallback callback = mClientCallback;
            if (callback != null) {
                callback.onActionSuccess(actionId);
            }
        });
    }

    /**
     * Post calibration status to the client.
     * Generate calibration result according to error message.
     *
     * @param result the calibration result
     */
    private void handleActionFailed(FpcOpticalError result) {
        // Every failure path turns illumination off, so a later capture needs setBrightnessLevel
        // to be called again.
        setIlluminationTunerLevel(0);

        mUiHandler.post(() -> {
            CalibrationCallback callback = mClientCallback;
            if (callback != null) {
                callback.onActionFailed(result);
            }
        });
    }

    /**
     * Post calibration status to the client.
     * If errorCode is not negative, use calibration action ID to notifying the success;
     * otherwise generating calibration result according to error code.
     *
     * @param actionId  the calibration function ID
     * @param errorCode the error result code
     */
    private void handleActionResult(int actionId, int errorCode) {
        // A negative code is an error; zero or positive counts as success for actionId.
        if(errorCode < 0) {
            FpcError error = new FpcError(errorCode);
            handleActionFailed(new FpcOpticalError<>(FpcOpticalError.ErrorType.FPC_ERROR,
                    error.getErrorCodeString(), error));
        } else {
            handleActionSuccess(actionId);
        }
    }

    /**
     * Start the calibration process.
     */
    private void onHandleStart(boolean isBarSupported) {
        FLog.d(LOG_TAG, "onHandleStart");
        IFingerprintCalibration tee = getCalibrationService();
        if (tee == null) {
            FLog.w(LOG_TAG, "FingerprintsCalibration Hal is not available!");
            handleActionFailed(new FpcOpticalError<>(FpcOpticalError.ErrorType.HAL_UNAVAILABLE));
        } else {
            int result = tee.start(isBarSupported);
            handleActionResult(1, result);
        }
    }

    /**
     * Capture the calibration image with specified target type
     * and configured illumination level.
     * The result is reported through the binder callback.
     */
    private void onHandleCapture(int targetType, int illuminationLevel) {
        FLog.d(LOG_TAG,
                "onHandleCapture:target type:" + targetType + ", level:" + illuminationLevel);

        IFingerprintCalibration tee = getCalibrationService();
        if (tee == null) {
            FLog.w(LOG_TAG, "FingerprintsCalibration Hal is not available!");
            handleActionFailed(new FpcOpticalError<>(FpcOpticalError.ErrorType.HAL_UNAVAILABLE));
        } else {
            // Capture completes asynchronously. Its result arrives as a 601 status, which is
            // matched to mAction == 2.
            tee.capture(targetType, illuminationLevel, mCalibrationBinderCallback);
        }
    }

    /**
     * Finish calibration process.
     */
    private void onHandleFinish() {
        FLog.d(LOG_TAG, "onHandleFinish");
        IFingerprintCalibration tee = getCalibrationService();
        if (tee == null) {
            FLog.w(LOG_TAG, "FingerprintsCalibration Hal is not available!");
            handleActionFailed(new FpcOpticalError<>(FpcOpticalError.ErrorType.HAL_UNAVAILABLE));
        } else {
            int result = tee.finish();
            handleActionResult(3, result);
        }
    }

    /**
     * Cancel calibration process.
     */
    private void onHandleCancel() {
        FLog.d(LOG_TAG, "onHandleCancel");
        IFingerprintCalibration tee = getCalibrationService();
        if (tee == null) {
            FLog.w(LOG_TAG, "FingerprintsCalibration Hal is not available!");
            handleActionFailed(new FpcOpticalError<>(FpcOpticalError.ErrorType.HAL_UNAVAILABLE));
        } else {
            int result = tee.cancel();
            handleActionResult(4, result);
        }
    }

    /**
     * Save calibration file to bin directory.
     */
    private void onHandleSaveBin() {
        FLog.d(LOG_TAG, "onHandleSaveBin");
        IFingerprintCalibration tee = getCalibrationService();
        if (tee == null) {
            FLog.w(LOG_TAG, "FingerprintsCalibration Hal is not available!");
            handleActionFailed(new FpcOpticalError<>(FpcOpticalError.ErrorType.HAL_UNAVAILABLE));
        } else {
            int result = tee.saveBin();
            handleActionResult(5, result);
        }
    }

    /**
     * get cal file
     */
    private void onHandleGetBin() {
        FLog.d(LOG_TAG, "onHandleGetBin");
        IFingerprintCalibration tee = getCalibrationService();
        if (tee == null) {
            FLog.w(LOG_TAG, "FingerprintsCalibration Hal is not available!");
            sendGetBinResult(FpcResult.error(FpcOpticalError.ErrorType.HAL_UNAVAILABLE));
        } else {
            tee.getBin(mCalibrationBinderCallback);
        }
    }

    /**
     * Get the calibration file
     */
    public void getBinData(CompletionCallback<Result<CalibrationFile>> callback) {
        FLog.v(LOG_TAG, "getBinData");
        // Stored at call time, before the post, so a later call replaces the callback for any bin
        // fetch still pending.
        mCaliDataCallback = callback;
        mHandler.post(() -> {
            mAction = 6; // get bin
            onHandleGetBin();
        });
    }

    private void sendGetBinResult(Result<CalibrationFile> result) {
        mUiHandler.post(() -> {
            CompletionCallback<Result<CalibrationFile>> callback = mCaliDataCallback;
            if (callback != null) {
                callback.onComplete(result);
            }
        });
    }

    /**
     * Clear calibration data callback
     */
    public void clearCaliDataCallback() {
        if(mCalibrationService != null) {
            mCalibrationService.unregisterCallback();
        }
        mCaliDataCallback = null;
    }

    private class CalibrationBinderCallback implements CallbackBase {
        @Override
        public void onCallback(int cmdId, int event, ArrayList<Byte> data) {
            FLog.d(LOG_TAG, "CalibrationBinderCallback cmdid = " + event);
            // Calibration callback events are in the 6xx range
            if (event / 100 != 6) {
                return;
            }
            switch (event) {
                case 601: { // status
                    int fpcErrno = types.getIntFromArray(data, 0);
                    FLog.d(LOG_TAG, "onStatus" + " fpcErrorCode = " + fpcErrno);
                    onStatus(fpcErrno);
                    break;
                }
                case 602: { // init transfer
                    int totalsize = types.getIntFromArray(data, 0);
                    FLog.d(LOG_TAG, "onStatus" + " totalSize = " + totalsize);
                    onInitTransferData(totalsize);
                    break;
                }
                case 603: { // transfer data
                    int sizebuffer = types.getIntFromArray(data, 0);
                    int remaining = types.getIntFromArray(data, 4);
                    // Layout: chunk size at 0, remaining at 4, chunk bytes from offset 8. subList
                    // throws if the declared size runs past the payload.
                    ArrayList<Byte> buffer = new ArrayList<>(data.subList(8, 8 + sizebuffer));
                    FLog.d(LOG_TAG, "onTransferData" + " buffer_size = " + sizebuffer
                            + " remaining = " + remaining);
                    onTransferData(buffer, remaining);
                    break;
                }
            }
        }

        /**
         * Holds the transfer being assembled. It is created by 602 and released when 603 reports
         * remaining == 0.
         */
        private CalibrationFile calibrationFileTmp = null;

        public void onStatus(int status) {
            FLog.d(LOG_TAG, "onStatus, fpcErrorCode: " + status);

            // Status is routed by the current action. A status that arrives after a different
            // action has been posted is attributed to the new one.
            if (mAction == 2) {
                handleActionResult(mAction, status);
            } else if (mAction == 6) {
                FpcError error = new FpcError(status);
                sendGetBinResult(FpcResult.error(error));
            }

            // The callback is unregistered after any status, so a status ends the callback for
            // capture and for a bin fetch.
            if(mCalibrationService != null) {
                mCalibrationService.unregisterCallback();
            }
        }

        public void onInitTransferData(int totalSize) {
            FLog.d(LOG_TAG, "onInitCalibrationData total size: " + totalSize);
            // A total size of zero or less is reported as no data, and no buffer is created. Any
            // 603 chunks that follow then fail with "not initialized".
            if (totalSize > 0) {
                calibrationFileTmp = new CalibrationFile(totalSize);
            } else {
                sendGetBinResult(FpcResult.error("No calibration data!"));
            }
        }

        public void onTransferData(ArrayList<Byte> buffer, int remaining) {
            FLog.d(LOG_TAG, "onTransferData bufferSize: " + buffer.size() + ", remaining: " + remaining);
            if (calibrationFileTmp != null) {
                ArrayList<Byte> data = calibrationFileTmp.getData();
                data.addAll(buffer);
                if (remaining == 0) {
                    int caliSize = data.size();
                    FLog.d(LOG_TAG, "Calibration rawImage size: " + caliSize);
                    // The transfer succeeds only if the assembled length equals the announced
                    // total. For example, total 1000 with chunks of 600 and 400 succeeds; a
                    // missing chunk or an extra byte fails.
                    if (caliSize != 0 && caliSize == calibrationFileTmp.getTotalSize()) {
                        FLog.d(LOG_TAG, "get calibration data done");
                        sendGetBinResult(FpcResult.success(calibrationFileTmp));
                    } else {
                        sendGetBinResult(FpcResult.error("wrong calibration data size"));
                    }
                    // Reset after success or failure so the next transfer has to start with a new
                    // 602.
                    calibrationFileTmp = null;
                }
            } else {
                sendGetBinResult(FpcResult.error("Calibration data has not been initialized"));
            }
        }
    }

    public class CalibrationFile {
        private ArrayList<Byte> data;
        private int totalSize;
        private File file;

        public CalibrationFile(int totalSize) {
            // This is only an initial capacity hint. The list still grows past 51200 if totalSize
            // is larger.
            data = new ArrayList<>(51200);
            this.totalSize = totalSize;
        }

        public CalibrationFile setPath(String path) {
            file = new File(path);
            return this;
        }

        public File getFile() {
            return file;
        }

        public ArrayList<Byte> getData() {
            return data;
        }

        public int getTotalSize() {
            return totalSize;
        }
    }
}
