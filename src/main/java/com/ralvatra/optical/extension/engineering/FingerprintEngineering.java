/*
 * Wraps a remote fingerprint engineering service, fetched once in the constructor, and turns its
 * numeric event stream into typed result objects for a client. The start methods store the client
 * listener and hand the service one of three long-lived CallbackBase adapters: capture, verify and
 * enroll share IImageCaptureCallback, while image subscription and image injection each have their
 * own. Image events arrive in a fixed order per image: 401 carries an 88-byte header of ints and
 * creates a fresh ImageCaptureData, 402 appends byte chunks to one of its four buffers, and 403
 * turns it into CaptureData, VerifyData or EnrollData according to the header mode. Every
 * SensorImage is sized from the enhanced image size read in the constructor. Injection events are
 * posted through mHandler, while image results are delivered on whichever thread calls onCallback.
 */
package com.ralvatra.optical.extension.engineering;

import android.os.Handler;
import android.os.RemoteException;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.mifxtunnel.CallbackBase;
import com.ralvatra.optical.extension.mifxtunnel.IFingerprintEngineering;
import com.ralvatra.optical.extension.mifxtunnel.ImageCaptureData;
import com.ralvatra.optical.extension.mifxtunnel.types;
import com.ralvatra.optical.extension.util.ArrayUtils;
import com.ralvatra.optical.extension.util.FpcError;

import java.util.ArrayList;

/**
 * One instance owns one service handle and one listener per kind; starting another session of the
 * same kind replaces the stored listener rather than adding a second one.
 */
public class FingerprintEngineering {
    private static final String LOG_TAG = FingerprintEngineering.class.getSimpleName();
    private IFingerprintEngineering mFingerprintEngineering;
    /**
     * Wildcard type because startCapture stores a Callback<CaptureData> while startVerify and
     * startEnroll store a Callback<ImageData>; IImageCaptureCallback.onImageFinish casts it back
     * according to the mode in the image header, so that mode must match the start call that
     * stored it.
     */
    private Callback<?> mCaptureCallback;
    private ImageSubscriptionCallback mImageSubscriptionCallback;
    private ImageInjectionCallback mImageInjectionCallback;
    /**
     * Fixed at 8 bits per pixel; nothing in this class changes it, and ImageData passes it to all
     * four SensorImages of every result.
     */
    private SensorImage.BitsPerPixel mBitsPerPixel = SensorImage.BitsPerPixel.BPP_8;

    /**
     * Ordinals are the mode numbers exchanged with the service: CAPTURE is 0, VERIFY 1, ENROLL 2.
     * The start methods send ordinal() and both onImageFinish methods index values() with the
     * header mode, so reordering or inserting constants breaks both directions.
     */
    public static enum CaptureMode {
        CAPTURE, VERIFY, ENROLL
    }

    public static interface ImageSubscriptionCallback {
        public abstract void onImage(ImageData imageData);
    }

    public interface Callback<T> {
        void onResult(T resultData);
    }

    /**
     * Each adapter is created once per instance and reused for every session, so per-image state
     * kept in the subscription and capture adapters carries over until the next 401 header
     * replaces it.
     */
    private IImageInjectionCallback mIImageInjectionCallback = new IImageInjectionCallback();
    private CallbackBase mIImageSubscriptionCallback = new IImageSubscriptionCallback();
    private CallbackBase mICaptureCallback = new IImageCaptureCallback();

    private Handler mHandler;

    public FingerprintEngineering() throws RemoteException {
        FLog.d(LOG_TAG, "new FingerprintEngineering");
        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // constructor must run on a thread that has a Looper, and injection listeners later run on
        // that same thread.
        mHandler = new Handler();

        // Construction fails with RemoteException when the service is unavailable, so a
        // constructed instance always holds a handle; the size lookup below relies on this order.
        mFingerprintEngineering = IFingerprintEngineering.getService();
        if (mFingerprintEngineering == null) {
            throw new RemoteException("Could not get IFingerprintEngineering");
        }
        // Read once here; every later ImageData uses this cached width and height instead of
        // asking the service again.
        mEnhancedImageSize = getEnhanceImageSize();

        FLog.i(LOG_TAG, "mEnhancedImageSize " + mEnhancedImageSize.mWidth + " x " + mEnhancedImageSize.mHeight);
    }

    private EnhancedImageSize mEnhancedImageSize;

    /**
     * Forwards the service's answer unchanged, returning null only when there is no service
     * handle.
     */
    public EnhancedImageSize getEnhanceImageSize() {
        FLog.enter(LOG_TAG, "getEnhanceImageSize");
        EnhancedImageSize enhancedImageSize = null;
        if (mFingerprintEngineering != null) {
            enhancedImageSize = mFingerprintEngineering.getEnhanceImageSize();
        }
        FLog.exit(LOG_TAG, "getEnhanceImageSize");
        return enhancedImageSize;
    }

    /**
     * The listener is stored before the service is asked to start, so a result arriving during the
     * startCapture call already finds it; any earlier capture, verify or enroll listener is
     * replaced.
     */
    public void startCapture(Callback<CaptureData> captureCallback) {
        FLog.enter(LOG_TAG, "startCapture");
        mCaptureCallback = captureCallback;
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.startCapture(mICaptureCallback, CaptureMode.CAPTURE.ordinal());
        }
        FLog.exit(LOG_TAG, "startCapture");
    }

    public String getBuildInfo() {
        FLog.v(LOG_TAG, "getBuildInfo");
        if (mFingerprintEngineering != null) {
            return mFingerprintEngineering.getBuildInfo();
        }
        return null;
    }

    /**
     * Same flow as startCapture with mode ordinal 1; the listener receives VerifyData when the
     * header reports that mode.
     */
    public void startVerify(Callback<ImageData> captureCallback) {
        FLog.enter(LOG_TAG, "startVerify");
        mCaptureCallback = captureCallback;
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.startCapture(mICaptureCallback, CaptureMode.VERIFY.ordinal());
        }
        FLog.exit(LOG_TAG, "startVerify");
    }

    /**
     * Mode ordinal 2; the listener stays registered across samples until a header reports
     * remainingSamples of 0, as handled in IImageCaptureCallback.onImageFinish.
     */
    public void startEnroll(Callback<ImageData> captureCallback) {
        FLog.enter(LOG_TAG, "startEnroll");
        mCaptureCallback = captureCallback;
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.startCapture(mICaptureCallback, CaptureMode.ENROLL.ordinal());
        }
        FLog.exit(LOG_TAG, "startEnroll");
    }

    /**
     * Only tells the service to cancel; mCaptureCallback is left in place, so a result that still
     * arrives afterwards is delivered to it.
     */
    public void cancelCapture() {
        FLog.v(LOG_TAG, "cancelCapture");
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.cancelCapture();
        }
    }

    /**
     * Forwards to the service only; the listener fields here keep their values.
     */
    public void unregisterCallback() {
        FLog.v(LOG_TAG, "unregisterCallback");
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.unregisterCallback();
        }
    }

    /**
     * Results reach cb only if it is non-null when a 403 event arrives; the adapter collects
     * header and chunk data whether or not a listener is set.
     */
    public void startImageSubscription(ImageSubscriptionCallback cb) {
        FLog.enter(LOG_TAG, "startImageSubscription");
        mImageSubscriptionCallback = cb;
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.startImageSubscription(mIImageSubscriptionCallback);
        }
        FLog.exit(LOG_TAG, "startImageSubscription");
    }

    /**
     * Forwards to the service; the stored subscription listener is not cleared here.
     */
    public void stopImageSubscription() {
        FLog.v(LOG_TAG, "stopImageSubscription");
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.stopImageSubscription();
        }
    }

    /**
     * cb is read when each posted runnable runs, not when the event arrives, so calling this again
     * with another listener redirects events already queued on mHandler.
     */
    public void startImageInjection(ImageInjectionCallback cb) {
        FLog.enter(LOG_TAG, "startImageInjection");
        mImageInjectionCallback = cb;
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.startImageInjection(mIImageInjectionCallback);
        }
        FLog.exit(LOG_TAG, "startImageInjection");
    }

    public void stopImageInjection() {
        FLog.v(LOG_TAG, "stopImageInjection");
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.stopImageInjection();
        }
    }

    /**
     * Passes the control value to the service as given; no range check is made here.
     */
    public void setFingerControlStatus(int control) {
        FLog.v(LOG_TAG, "setFingerControlStatus");
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.setFingerControlStatus(control);
        }
    }

    /**
     * Client-side listener for injection sessions; both methods are invoked on mHandler's thread.
     */
    public static interface ImageInjectionCallback {
        enum InjectionError {
            UNSPECIFIED_INJECTION_ERROR,
            IMAGE_FORMAT_INCONSISTENT,
            IMAGE_FORMAT_NOT_SUPPORTED
        }

        void onCancel();
        void onError(InjectionError error);
    }

    /**
     * Handles only event group 5: codes 502 and 503 become listener calls and every other code is
     * ignored.
     */
    public class IImageInjectionCallback implements CallbackBase {

        @Override
        public void onCallback(int cmdId, int event, ArrayList<Byte> pArguments) {
            // Integer division picks the hundreds digit, e.g. 503 / 100 = 5 and 402 / 100 = 4.
            int eventGroup = event / 100;
            switch (eventGroup) {
                case (5): {
                    switch (event) {
                        case 502: // injection cancelled
                            onCancel();
                            break;
                        case 503: // injection error
                            // The error code is the int in the first four argument bytes and is
                            // mapped by value, not by enum ordinal: 0 gives
                            // IMAGE_FORMAT_INCONSISTENT, 1 gives UNSPECIFIED_INJECTION_ERROR, and
                            // any other value, e.g. 7 or -1, gives IMAGE_FORMAT_NOT_SUPPORTED.
                            int error = types.getIntFromArray(pArguments, 0);
                            ImageInjectionCallback.InjectionError errorCode;
                            switch (error) {
                                case 0:
                                    errorCode = ImageInjectionCallback.InjectionError.IMAGE_FORMAT_INCONSISTENT;
                                    break;
                                case 1:
                                    errorCode = ImageInjectionCallback.InjectionError.UNSPECIFIED_INJECTION_ERROR;
                                    break;
                                default:
                                    errorCode = ImageInjectionCallback.InjectionError.IMAGE_FORMAT_NOT_SUPPORTED;
                            }
                            FLog.d(LOG_TAG, "error = " + error);
                            onError(errorCode);
                            break;
                    }
                }
                break;
            }
        }

        public void onCancel() {
            // Posting moves the client call off the service's delivery thread onto mHandler's
            // Looper thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mImageInjectionCallback != null) {
                        mImageInjectionCallback.onCancel();
                    }
                }
            });
        }

        public void onError(final ImageInjectionCallback.InjectionError errorCode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mImageInjectionCallback != null) {
                        mImageInjectionCallback.onError(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Assembles images streamed to a subscriber; for each image the events 401, 402 and 403 must
     * arrive in that order, since 402 and 403 work on the object created by the latest 401.
     */
    public class IImageSubscriptionCallback implements CallbackBase {
        /**
         * Set only through onImage and null until the first 401, so 402 and 403 require an earlier
         * header.
         */
        ImageCaptureData imageCaptureData;

        @Override
        public void onCallback(int cmdId, int event, ArrayList<Byte> pArguments) {
        FLog.d(LOG_TAG, "mIImageSubscriptionCallback : " + event);
        int eventGroup = event / 100;

        switch (eventGroup) {
            case (4): {
                switch (event) {
                    // The header is 22 consecutive ints at offsets 0 to 84 in steps of 4, 88 bytes
                    // in all; the four size fields at 72 to 84 are recorded and logged, but the
                    // buffers grow from chunks and are not checked against them.
                    case 401: { // image start: header with results and image sizes
                        // This local shadows the field; the field is updated only by the onImage
                        // call at the end of this case.
                        ImageCaptureData imageCaptureData = new ImageCaptureData();
                        imageCaptureData.mode = types.getIntFromArray(pArguments, 0);
                        imageCaptureData.captureResult = types.getIntFromArray(pArguments, 4); //FpcError capture_result
                        imageCaptureData.identifyResult = types.getIntFromArray(pArguments, 8); //FpcError identify_result
                        imageCaptureData.identifyRetry = types.getIntFromArray(pArguments, 12);
                        imageCaptureData.temperature = types.getIntFromArray(pArguments, 16);
                        imageCaptureData.templateUpdateResult = types.getIntFromArray(pArguments, 20);
                        imageCaptureData.enrollResult = types.getIntFromArray(pArguments, 24); //FpcError enroll_result
                        imageCaptureData.userId = types.getIntFromArray(pArguments, 28);
                        imageCaptureData.remainingSamples = types.getIntFromArray(pArguments, 32);
                        imageCaptureData.coverage = types.getIntFromArray(pArguments, 36);

                        imageCaptureData.quality = types.getIntFromArray(pArguments, 40);
                        imageCaptureData.autTemperature = types.getIntFromArray(pArguments, 44);
                        imageCaptureData.expMode = types.getIntFromArray(pArguments, 48);
                        imageCaptureData.ppResult = types.getIntFromArray(pArguments, 52);
                        imageCaptureData.ppMaskare = types.getIntFromArray(pArguments, 56);
                        imageCaptureData.authScore = types.getIntFromArray(pArguments, 60);
                        imageCaptureData.pathhid = types.getIntFromArray(pArguments, 64);
                        imageCaptureData.atkType = types.getIntFromArray(pArguments, 68);

                        imageCaptureData.rawImageSize = types.getIntFromArray(pArguments, 72);
                        imageCaptureData.enhancedImageSize = types.getIntFromArray(pArguments, 76);
                        imageCaptureData.algo2ImageSize = types.getIntFromArray(pArguments, 80);
                        imageCaptureData.algo2PpDataSize = types.getIntFromArray(pArguments, 84);

                        imageCaptureData.rawImage = new ArrayList<Byte>();
                        imageCaptureData.enhancedImage = new ArrayList<Byte>();
                        imageCaptureData.algo2Image = new ArrayList<Byte>();
                        imageCaptureData.algo2PpData = new ArrayList<Byte>();

                        FLog.d(LOG_TAG, "rawImageSize = " + imageCaptureData.rawImageSize + " enhancedImageSize = " + imageCaptureData.enhancedImageSize
                                + " algo2ImageSize = " + imageCaptureData.algo2ImageSize + " algo2PpDataSize = " + imageCaptureData.algo2PpDataSize);

                        onImage(imageCaptureData);
                        break;
                    }
                    case 402: { // image data chunk
                        // Chunk layout: buffer type as an int at offset 0, cut to a byte, payload
                        // length at offset 4, payload from offset 8; e.g. data_size 1000 copies
                        // elements 8 to 1007, and a shorter argument list makes subList throw
                        // IndexOutOfBoundsException.
                        byte type = (byte) types.getIntFromArray(pArguments, 0);
                        int data_size = types.getIntFromArray(pArguments, 4);
                        // Copying into a new ArrayList detaches the chunk from pArguments before
                        // it is appended.
                        ArrayList<Byte> buffer = new ArrayList<>(pArguments.subList(8, 8 + data_size));
                        FLog.d(LOG_TAG, "type = " + type + " data_size = " + data_size);
                        onImageTransferData(type, buffer);
                        break;
                    }
                    case 403: // image finished
                        onImageFinish();
                        break;
                }
            }
            break;
            default:
                break;
        }
    }

        public void onImage(ImageCaptureData imageCaptureData) {
            FLog.d(LOG_TAG, "onImage");
            this.imageCaptureData = imageCaptureData;
        }

        public void onImageTransferData(byte type, ArrayList<Byte> buffer) {
            FLog.d(LOG_TAG, "onImageTransferData, type: %d, buffer size: %d", type, buffer.size());
            // Type 0 is raw, 1 enhanced, 2 algo2 image, 3 algo2 post-processing data, and any
            // other type is ignored; chunks are appended in arrival order, so they must come in
            // sequence.
            if(type == 0) {
                imageCaptureData.rawImage.addAll(buffer);
                FLog.d(LOG_TAG, "rawImage size: " + imageCaptureData.rawImage.size());
            } else if(type == 1) {
                imageCaptureData.enhancedImage.addAll(buffer);
                FLog.d(LOG_TAG, "enhancedImage size: " + imageCaptureData.enhancedImage.size());
            } else if(type == 2) {
                imageCaptureData.algo2Image.addAll(buffer);
                FLog.d(LOG_TAG, "algo2Image size: " + imageCaptureData.algo2Image.size());
            } else if(type == 3) {
                imageCaptureData.algo2PpData.addAll(buffer);
                FLog.d(LOG_TAG, "algo2PpData size: " + imageCaptureData.algo2PpData.size());
            }
        }

        /**
         * Builds a result only when a listener is set; the header data stays in the field either
         * way until the next 401.
         */
        public void onImageFinish() {
            FLog.d(LOG_TAG, "onImageFinish");
            ImageData imageData = null;
            if (mImageSubscriptionCallback != null) {
                // values()[mode] throws ArrayIndexOutOfBoundsException for a mode outside 0 to 2,
                // so the header mode must be one of the three ordinals.
                switch (CaptureMode.values()[this.imageCaptureData.mode]) {
                    case CAPTURE:
                        imageData = new CaptureData(imageCaptureData);
                        break;
                    case VERIFY:
                        imageData = new VerifyData(imageCaptureData);
                        break;
                    case ENROLL:
                        imageData = new EnrollData(imageCaptureData);
                        break;
                }
                // Called directly on the thread that delivered onCallback, not through mHandler.
                mImageSubscriptionCallback.onImage(imageData);
            }
        }
    }

    /**
     * Same 401/402/403 protocol as the subscription adapter, but each finished image goes to the
     * listener stored by startCapture, startVerify or startEnroll.
     */
    public class IImageCaptureCallback implements CallbackBase {
        ImageCaptureData imageCaptureData;

        @Override
        public void onCallback(int cmdId, int event, ArrayList<Byte> pArguments) {
                int eventGroup = event / 100;

            switch (eventGroup) {
                case (4): {
                    switch (event) {
                        case 401: { // image start: header with results and image sizes
                            ImageCaptureData imageCaptureData = new ImageCaptureData();
                            imageCaptureData.mode = types.getIntFromArray(pArguments, 0);
                            imageCaptureData.captureResult = types.getIntFromArray(pArguments, 4); //FpcError capture_result
                            imageCaptureData.identifyResult = types.getIntFromArray(pArguments, 8); //FpcError identify_result
                            imageCaptureData.identifyRetry = types.getIntFromArray(pArguments, 12);
                            imageCaptureData.temperature = types.getIntFromArray(pArguments, 16);
                            imageCaptureData.templateUpdateResult = types.getIntFromArray(pArguments, 20);
                            imageCaptureData.enrollResult = types.getIntFromArray(pArguments, 24); //FpcError enroll_result
                            imageCaptureData.userId = types.getIntFromArray(pArguments, 28);
                            imageCaptureData.remainingSamples = types.getIntFromArray(pArguments, 32);
                            imageCaptureData.coverage = types.getIntFromArray(pArguments, 36);

                            imageCaptureData.quality = types.getIntFromArray(pArguments, 40);
                            imageCaptureData.autTemperature = types.getIntFromArray(pArguments, 44);
                            imageCaptureData.expMode = types.getIntFromArray(pArguments, 48);
                            imageCaptureData.ppResult = types.getIntFromArray(pArguments, 52);
                            imageCaptureData.ppMaskare = types.getIntFromArray(pArguments, 56);
                            imageCaptureData.authScore = types.getIntFromArray(pArguments, 60);
                            imageCaptureData.pathhid = types.getIntFromArray(pArguments, 64);
                            imageCaptureData.atkType = types.getIntFromArray(pArguments, 68);

                            imageCaptureData.rawImageSize = types.getIntFromArray(pArguments, 72);
                            imageCaptureData.enhancedImageSize = types.getIntFromArray(pArguments, 76);
                            imageCaptureData.algo2ImageSize = types.getIntFromArray(pArguments, 80);
                            imageCaptureData.algo2PpDataSize = types.getIntFromArray(pArguments, 84);

                            imageCaptureData.rawImage = new ArrayList<Byte>();
                            imageCaptureData.enhancedImage = new ArrayList<Byte>();
                            imageCaptureData.algo2Image = new ArrayList<Byte>();
                            imageCaptureData.algo2PpData = new ArrayList<Byte>();

                            FLog.d(LOG_TAG, "rawImageSize = " + imageCaptureData.rawImageSize + " enhancedImageSize = " + imageCaptureData.enhancedImageSize
                                    + " algo2ImageSize = " + imageCaptureData.algo2ImageSize + " algo2PpDataSize = " + imageCaptureData.algo2PpDataSize);

                            onImage(imageCaptureData);
                            break;
                        }
                        case 402: { // image data chunk
                            byte type = (byte) types.getIntFromArray(pArguments, 0);
                            int data_size = types.getIntFromArray(pArguments, 4);
                            ArrayList<Byte> buffer = new ArrayList<>(pArguments.subList(8, 8 + data_size));
                            FLog.d(LOG_TAG, "type = " + type + " data_size = " + data_size);
                            onImageTransferData(type, buffer);
                            break;
                        }
                        case 403: // image finished
                            onImageFinish();
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }

        public void onImage(ImageCaptureData imageCaptureData) {
            FLog.d(LOG_TAG, "onImage");
            this.imageCaptureData = imageCaptureData;
        }

        public void onImageTransferData(byte type, ArrayList<Byte> buffer) {
            FLog.e(LOG_TAG, "onImageTransferData, type: %d, buffer size: %d", type, buffer.size());
            // Types 0..3 are stored as on the subscription path: raw, enhanced, algo2 image and
            // algo2 post-processing data.
            if (type == 0) {
                imageCaptureData.rawImage.addAll(buffer);
                FLog.d(LOG_TAG, "rawImage size: " + imageCaptureData.rawImage.size());
            } else if (type == 1) {
                imageCaptureData.enhancedImage.addAll(buffer);
                FLog.d(LOG_TAG, "enhancedImage size: " + imageCaptureData.enhancedImage.size());
            } else if (type == 2) {
                imageCaptureData.algo2Image.addAll(buffer);
                FLog.d(LOG_TAG, "algo2Image size: " + imageCaptureData.algo2Image.size());
            } else if (type == 3) {
                imageCaptureData.algo2PpData.addAll(buffer);
                FLog.d(LOG_TAG, "algo2PpData size: " + imageCaptureData.algo2PpData.size());
            }
        }

        public void onImageFinish() {
            FLog.d(LOG_TAG, "onImageFinish");
            // The field is copied first because the check below may null it, and the current image
            // must still be delivered.
            Callback<?> callback = mCaptureCallback;
            ImageData imageData = null;
            // A remainingSamples of 0 ends the session: the listener is cleared, so later images
            // only log an error, while a nonzero count, e.g. 3 during enrollment, keeps it for the
            // next sample.
            if (imageCaptureData.remainingSamples == 0) {
                mCaptureCallback = null;
                FLog.d(LOG_TAG, "onImage callback cleared");
            }
            FLog.d(LOG_TAG, "rawImage size: %d, enhancedImage size: %d", imageCaptureData.rawImage.size(), imageCaptureData.enhancedImage.size());
            if (callback != null) {
                // The casts are unchecked and rely on the header mode matching the start method
                // that stored the listener; delivery happens on the thread that called onCallback.
                switch (CaptureMode.values()[imageCaptureData.mode]) {
                    case CAPTURE:
                        imageData = new CaptureData(imageCaptureData);
                        ((Callback<CaptureData>)callback).onResult((CaptureData)imageData);
                        break;
                    case VERIFY:
                        imageData = new VerifyData(imageCaptureData);
                        ((Callback<ImageData>)callback).onResult(imageData);
                        break;
                    case ENROLL:
                        imageData = new EnrollData(imageCaptureData);
                        ((Callback<ImageData>)callback).onResult(imageData);
                        break;
                }
            } else {
                FLog.e(LOG_TAG, "onImage, callback is null");
            }
        }
    }

    /**
     * Wraps the header's captureResult code; an image counts as captured only for FPC_ERROR_NONE,
     * so any other status, error or not, reads as not captured.
     */
    public class ImageCaptureResult extends FpcError {
        public ImageCaptureResult(int errorCode) {
            super(errorCode);
        }

        public boolean isImageCaptured() {
            return getErrorEnum() == Error.FPC_ERROR_NONE;
        }
    }

    /**
     * Wraps the header's enrollResult code and separates an accepted sample from a finished
     * enrollment.
     */
    public class EnrollResult extends FpcError {

        public EnrollResult(int errorCode) {
            super(errorCode);
        }

        /**
         * Errors and the low-coverage and low-quality statuses reject the sample; every other
         * non-error status, FPC_ERROR_NONE included, accepts it.
         */
        public boolean isAccepted() {
            if (isError()) {
                return false;
            }
            switch (getErrorEnum()) {
                case FPC_STATUS_ENROLL_LOW_COVERAGE:
                case FPC_STATUS_ENROLL_LOW_QUALITY:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Only FPC_ERROR_NONE counts as complete, so an accepted status other than that means the
         * sample was taken but enrollment goes on.
         */
        public boolean isComplete() {
            return (getErrorEnum() == Error.FPC_ERROR_NONE);
        }
    }

    /**
     * Immutable result built from one ImageCaptureData; as an inner class it reads the outer
     * instance's bit depth and cached enhanced image size, so every instance belongs to a
     * FingerprintEngineering.
     */
    public abstract class ImageData {
        private final ImageCaptureResult mCaptureResult;
        private final SensorImage mRawImage;
        private final SensorImage mEnhancedImage;
        private final SensorImage mAlgo2Image;
        private final SensorImage mAlgo2PpData;
        private final int mMultiCapture;
        private final int mTemperature;

        /**
         * All four buffers are wrapped with the same enhanced-image width and height, the raw
         * image and post-processing data included, whatever their actual byte counts.
         */
        public ImageData(int captureResult, byte[] rawImage, byte[] enhancedImage, byte[] algo2Image, byte[] algo2PpData, int multiCapture, int temperature) {
            mCaptureResult = new ImageCaptureResult(captureResult);
            mRawImage = new SensorImage(mBitsPerPixel, mEnhancedImageSize.mWidth, mEnhancedImageSize.mHeight, rawImage);
            mEnhancedImage = new SensorImage(mBitsPerPixel, mEnhancedImageSize.mWidth, mEnhancedImageSize.mHeight, enhancedImage);
            mAlgo2Image = new SensorImage(mBitsPerPixel, mEnhancedImageSize.mWidth, mEnhancedImageSize.mHeight, algo2Image);
            mAlgo2PpData = new SensorImage(mBitsPerPixel, mEnhancedImageSize.mWidth, mEnhancedImageSize.mHeight, algo2PpData);
            mMultiCapture = multiCapture;
            mTemperature = temperature;

        }
        /**
         * Converts each ArrayList<Byte> to a byte[] and passes identifyRetry as the multi-capture
         * value; private, yet reachable from the nested subclasses below.
         */
        private ImageData(ImageCaptureData imageCaptureData) {
            this(imageCaptureData.captureResult,
                    ArrayUtils.toByteArray(imageCaptureData.rawImage),
                    ArrayUtils.toByteArray(imageCaptureData.enhancedImage),
                    ArrayUtils.toByteArray(imageCaptureData.algo2Image),
                    ArrayUtils.toByteArray(imageCaptureData.algo2PpData),
                    imageCaptureData.identifyRetry,
                    imageCaptureData.temperature);
        }

        public SensorImage getRawImage() {
            return mRawImage;
        }

        public SensorImage getEnhancedImage() {
            return mEnhancedImage;
        }

        public SensorImage getAlgo2Image() {
            return mAlgo2Image;
        }

        public SensorImage getAlgo2PpData() {
            return mAlgo2PpData;
        }

        public ImageCaptureResult getCaptureResult() {
            return mCaptureResult;
        }

        public int getMultiCapture() {
            return mMultiCapture;
        }

        public int getTemperature() {
            return mTemperature;
        }

        /**
         * Same test as ImageCaptureResult.isImageCaptured, applied to the stored capture result.
         */
        public boolean isImageCaptured() {
            return (mCaptureResult.getErrorEnum() == FpcError.Error.FPC_ERROR_NONE);
        }

        /**
         * The base error is the capture result; VerifyData and EnrollData override this to report
         * their own result once the capture succeeded.
         */
        public FpcError getError() {
            return mCaptureResult;
        }
    }

    public class CaptureData extends ImageData {
        private CaptureData(ImageCaptureData imageCaptureData) {
            super(imageCaptureData);
        }
    }

    /**
     * Adds the identification and algorithm fields of the header for VERIFY mode results.
     */
    public class VerifyData extends ImageData {
        private final int mUserId;
        private final int mCoverage;
        private final FpcError mIdentifyResult;
        private final int mAuthTemperature;
        private final int mExpMode;
        private final int mPpResult;
        private final int mPpMaskare;
        private final int mAuthScore;
        private final int mPathhid;
        private final int mAtktype;
        private final int mQuality;
        private final int mIdentifyRetry;

        private VerifyData(ImageCaptureData imageCaptureData) {
            super(imageCaptureData);
            // Wrapped as a plain FpcError; isIdentified and getError depend on it.
            mIdentifyResult = new FpcError(imageCaptureData.identifyResult);
            mIdentifyRetry = imageCaptureData.identifyRetry;
            mUserId = imageCaptureData.userId;
            mCoverage = imageCaptureData.coverage;
            mQuality = imageCaptureData.quality;
            mAuthTemperature = imageCaptureData.autTemperature;
            mExpMode = imageCaptureData.expMode;
            mPpResult = imageCaptureData.ppResult;
            mPpMaskare = imageCaptureData.ppMaskare;
            mAuthScore = imageCaptureData.authScore;
            mPathhid = imageCaptureData.pathhid;
            mAtktype = imageCaptureData.atkType;
        }

        public int getAuthTemperature() {
            return mAuthTemperature;
        }

        public int getExpMode() {
            return mExpMode;
        }

        public int getPpResult() {
            return mPpResult;
        }

        public int getPpMaskare() {
            return mPpMaskare;
        }

        public int getAuthScore() {
            return mAuthScore;
        }

        public int getPathhid() {
            return mPathhid;
        }

        public int getAtktype() {
            return mAtktype;
        }

        public int getQuality() {
            return mQuality;
        }

        public int getCoverage() {
            return mCoverage;
        }

        public int getUserId() {
            return mUserId;
        }

        /**
         * The high nibble of identifyRetry flags an identify retry and the low nibble an algorithm
         * retry: 0x12 sets both, 0x05 only the algorithm retry, 0x30 only the identify retry. Bits
         * above 0xFF are ignored by both tests.
         */
        public boolean isIdentifyRetry() {
            return ((mIdentifyRetry & 0xF0) > 0);
        }

        public boolean isAlgoRetry() {
            return ((mIdentifyRetry & 0x0F) > 0);
        }

        /**
         * True only when the capture succeeded and the identify result is not an error.
         */
        public boolean isIdentified() {
            return ((isImageCaptured()) && !mIdentifyResult.isError());
        }

        /**
         * A capture failure takes precedence; only a capture with FPC_ERROR_NONE lets the identify
         * result through, so the caller sees a single status.
         */
        public FpcError getError() {
            if (super.getError().getErrorEnum() != FpcError.Error.FPC_ERROR_NONE) {
                return super.getError();
            }
            return mIdentifyResult;
        }
    }

    /**
     * Adds enrollment progress and the enroll result from the header for ENROLL mode results.
     */
    public class EnrollData extends ImageData {
        private final EnrollResult mEnrollResult;
        private final int mUserId;
        private final int mRemaining;
        private final int mEnrollTemperature;
        private final int mEnrollExpMode;
        private final int mEnrollPpResult;
        private final int mEnrollPpMaskare;
        private final int mEnrollRawResult;

        private EnrollData(ImageCaptureData imageCaptureData) {
            super(imageCaptureData);
            mEnrollResult = new EnrollResult(imageCaptureData.enrollResult);
            mUserId = imageCaptureData.userId;
            mRemaining = imageCaptureData.remainingSamples;
            // The enroll temperature, exposure mode and post-processing fields come from the same
            // header fields that VerifyData reads: autTemperature, expMode, ppResult and
            // ppMaskare.
            mEnrollTemperature = imageCaptureData.autTemperature;
            mEnrollExpMode = imageCaptureData.expMode;
            mEnrollPpResult = imageCaptureData.ppResult;
            mEnrollPpMaskare = imageCaptureData.ppMaskare;
            // Keeps the unwrapped enroll code next to mEnrollResult for callers that need the raw
            // number.
            mEnrollRawResult = imageCaptureData.enrollResult;

        }

        public int getEnrollTemperature() {
            return mEnrollTemperature;
        }

        public int getEnrollPpResult() {
            return mEnrollPpResult;
        }

        public int getEnrollPpMaskare() {
            return mEnrollPpMaskare;
        }

        public int getRemaining() {
            return mRemaining;
        }

        public EnrollResult getEnrollResult() {
            return mEnrollResult;
        }

        public int getUserId() {
            return mUserId;
        }

        public int getEnrollRawResult() {
            return mEnrollRawResult;
        }

        /**
         * Requires both a captured image and an accepted enroll status; a low-quality sample with
         * a good capture returns false.
         */
        public boolean isAccepted() {
            return (getCaptureResult().isImageCaptured()) && mEnrollResult.isAccepted();
        }

        /**
         * Follows getError, so it reports the capture failure first and otherwise the enroll
         * result's own isError.
         */
        public boolean isError() {
            return getError().isError();
        }

        /**
         * Same precedence as VerifyData.getError: a failed capture is reported as is, otherwise
         * the enroll result is returned, even when that result is an accepted, non-error status.
         */
        @Override
        public FpcError getError() {
            if (!isImageCaptured()) {
                return super.getError();
            }
            return mEnrollResult;
        }
    }
}
