/*
 * Immutable error value that pairs an ErrorType with a message and an optional payload of type T.
 * The no-argument and type-only constructors use the enum constant's name as the message, for
 * example "HAL_UNAVAILABLE".
 */
package com.ralvatra.optical.extension.result;

public class FpcOpticalError<T> {
    private final ErrorType errorType;
    private final String errorMsg;
    private final T errorData;

    public enum ErrorType {
        HAL_UNAVAILABLE,
        FPC_ERROR,
        UNEXPECTED_ERROR
    }

    public FpcOpticalError() {
        errorType = ErrorType.UNEXPECTED_ERROR;
        errorMsg = errorType.name();
        errorData = null;
    }

    /**
     * A null errorType throws here when name() is called.
     */
    public FpcOpticalError(ErrorType errorType) {
        this.errorType = errorType;
        errorMsg = errorType.name();
        errorData = null;
    }

    public FpcOpticalError(ErrorType errorType, String errorMsg) {
        this.errorType = errorType;
        this.errorMsg = errorMsg;
        errorData = null;
    }

    public FpcOpticalError(ErrorType errorType, String errorMsg, T data) {
        this.errorType = errorType;
        this.errorMsg = errorMsg;
        errorData = data;
    }

    public ErrorType getType() {
        return errorType;
    }

    public String getMsg() {
        return errorMsg;
    }

    public T getData() {
        return errorData;
    }

    @Override
    public String toString() {
        // The payload is left out, so two errors that differ only in data print the same.
        return FpcOpticalError.class.getSimpleName() + "[" +
                "Type: " + errorType +
                ", Msg: " + errorMsg +
                "]";
    }
}
