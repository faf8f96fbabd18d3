package com.ralvatra.optical.extension.util;

/**
 * A result code of the fingerprint service: 0 is no error, a positive code a status, a negative
 * code an error.
 */
public class FpcError {

    public enum Error {
        FPC_ERROR_NONE(0),
        FPC_STATUS_FINGER_LOST(1),
        FPC_STATUS_ENROLL_LOW_QUALITY(2),
        FPC_STATUS_ENROLL_LOW_COVERAGE(3),
        FPC_STATUS_ENROLL_LOW_MOBILITY(4),
        FPC_STATUS_ENROLL_TOO_SIMILAR(5),
        FPC_STATUS_SPOOF_TYPE_2D(6),
        FPC_STATUS_SPOOF_TYPE_2_5D_SKIN(7),
        FPC_STATUS_SPOOF_TYPE_2_5D_NOT_SKIN(8),
        FPC_ERROR_CANCELLED(-1),
        FPC_ERROR_ALREADY_ENROLLED(-2),
        FPC_ERROR_TOO_MANY_FAILED_ATTEMPTS(-3),
        /** Any code that has no value of its own. */
        FPC_ERROR_UNKNOWN(Integer.MIN_VALUE);

        public final int code;

        Error(int code) {
            this.code = code;
        }

        static Error fromCode(int code) {
            // Every value is checked, so an unknown code, or Integer.MIN_VALUE itself, gives
            // FPC_ERROR_UNKNOWN.
            for (Error error : values()) {
                if (error.code == code) {
                    return error;
                }
            }
            return FPC_ERROR_UNKNOWN;
        }
    }

    private final int mErrorCode;

    public FpcError(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public Error getErrorEnum() {
        return Error.fromCode(mErrorCode);
    }

    public boolean isError() {
        // 0 and the positive statuses are not errors.
        return mErrorCode < 0;
    }

    /**
     * The name of the code and the code, e.g. "FPC_ERROR_CANCELLED (-1)".
     */
    public String getErrorCodeString() {
        // The raw code is kept, so an unknown -7 shows as "FPC_ERROR_UNKNOWN (-7)".
        return getErrorEnum().name() + " (" + mErrorCode + ")";
    }

    public String describe() {
        // E.g. code 1 gives "Status FPC_STATUS_FINGER_LOST (1)".
        return (isError() ? "Error " : "Status ") + getErrorCodeString();
    }
}
