/*
 * Wraps a fingerprint illumination control service for calibration: it sets the capture
 * illumination level and reports whether MBM is supported. The service is fetched lazily and
 * cached in one field. The constructor tries to fetch it once, and every later call retries while
 * the field is still null. Each public method hands off to a private handler that logs and returns
 * early when the service is missing.
 */
package com.ralvatra.optical.extension.calibration;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.mifxtunnel.IFingerprintIlluminationControl;
import com.ralvatra.optical.extension.util.FpcError;

/**
 * API for calibration tuning of control of the illumination levels and MBM.
 *
 */
public class IlluminationTunerImpl {

    /**
     * Null until getService returns a service; once set, it is reused for the life of this object.
     */
    private IFingerprintIlluminationControl mIlluminationControl;
    private static final String LOG_TAG = IlluminationTunerImpl.class.getSimpleName();

    public IlluminationTunerImpl() {
        // The fetch happens here so that isAvailable is meaningful straight after construction; a
        // failure is only logged and the object stays usable.
        IFingerprintIlluminationControl illuminationControl = getIlluminationControl();
        if (illuminationControl == null) {
            FLog.e(LOG_TAG, "Failed to init illumination control!");
        }
    }

    private IFingerprintIlluminationControl getIlluminationControl() {
        // Retries on every call while nothing is cached, so a service that becomes available later
        // is still picked up.
        if (mIlluminationControl == null) {
            mIlluminationControl = IFingerprintIlluminationControl.getService();
        }
        return mIlluminationControl;
    }

    /**
     * Sets the illumination level to be used in captures.
     *
     * @param illuminationLevel the illumination level to set.
     */
    public void setIlluminationLevel(int illuminationLevel) {
        handleSetIlluminationLevel(illuminationLevel);
    }

    /**
     * Checks if MBM is supported.
     */
    public boolean isMBMSupported() {
        return handleIsMBMSupported();
    }

    /**
     * Checks if the illumination control service is available
     *
     * @return true if it is
     */
    public boolean isAvailable() {
        // Only reads the cached field and never fetches, so this can stay false until a setter or
        // query has fetched the service.
        return mIlluminationControl != null;
    }

    private void handleSetIlluminationLevel(int illuminationLevel) {
        FLog.v(LOG_TAG, "handleSetIlluminationLevel: " + illuminationLevel);
        IFingerprintIlluminationControl illuminationControl = getIlluminationControl();
        if (illuminationControl == null) {
            FLog.w("illuminationControl Hal is not available!");
            return;
        }
        int retval = illuminationControl.setIlluminationLevel(illuminationLevel);

        // The raw return code is mapped to an error enum, and anything other than FPC_ERROR_NONE
        // is logged; callers get no signal of the failure.
        FpcError error = new FpcError(retval);
        if (error.getErrorEnum() != FpcError.Error.FPC_ERROR_NONE) {
            FLog.e(LOG_TAG, "Failed to set illumination level: " + error.describe());
        }
    }

    private boolean handleIsMBMSupported() {
        IFingerprintIlluminationControl illuminationControl = getIlluminationControl();
        if (illuminationControl == null) {
            FLog.w("illuminationControl Hal is not available!");
            // A missing service reads the same as MBM being unsupported.
            return false;
        }
        return illuminationControl.isMBMSupported();
    }
}
