package com.ralvatra.optical.extension.sensortest;

/**
 * The outcome of one sensor test: its result code, the texts the service sent, its log and, when
 * fetched, its image.
 */
public class SensorTestResult {

    public enum ResultCode {
        PASS,
        FAIL,
        ERROR;

        /**
         * 0 is PASS and 1 FAIL, as the service numbers them; any other value is ERROR.
         */
        public static ResultCode fromInt(int value) {
            switch (value) {
                case 0:
                    return PASS;
                case 1:
                    return FAIL;
                default:
                    return ERROR;
            }
        }
    }

    public ResultCode resultCode;
    public String resultString;
    public int errorCode;
    public String errorString;
    public String log;
    public byte[] image;
    /**
     * The constructors leave this false and image null until whoever fetches the image sets them.
     */
    public boolean imageFetched;

    public SensorTestResult(ResultCode resultCode) {
        // The shorter constructors fill empty texts, error code 0 and an empty log.
        this(resultCode, "", 0, "");
    }

    public SensorTestResult(ResultCode resultCode, String resultString, int errorCode, String errorString) {
        this(resultCode, resultString, errorCode, errorString, "");
    }

    public SensorTestResult(ResultCode resultCode, String resultString, int errorCode, String errorString,
                            String log) {
        this.resultCode = resultCode;
        this.resultString = resultString;
        this.errorCode = errorCode;
        this.errorString = errorString;
        this.log = log;
    }
}
