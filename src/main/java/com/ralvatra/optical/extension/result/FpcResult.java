/*
 * Success-or-failure wrapper built only through its static factories. success stores the data with
 * no error, and each error overload stores no data plus an FpcOpticalError whose type follows from
 * the argument.
 */
package com.ralvatra.optical.extension.result;

import com.ralvatra.optical.extension.util.FpcError;

public class FpcResult<T> implements Result<T> {
    private final T data;
    private final FpcOpticalError error;

    private FpcResult(T data, FpcOpticalError error) {
        this.data = data;
        this.error = error;
    }

    public static <T> FpcResult<T> success(T data) {
        return new FpcResult<>(data, null);
    }

    public static <T> FpcResult<T> error(FpcOpticalError.ErrorType type) {
        return new FpcResult<>(null, new FpcOpticalError<>(type));
    }

    public static <T> FpcResult<T> error(String errorMsg) {
        return new FpcResult<>(null, new FpcOpticalError<>(FpcOpticalError.ErrorType.UNEXPECTED_ERROR, errorMsg));
    }

    public static <T> FpcResult<T> error(FpcError e) {
        // The FpcError itself becomes the error's payload and its code string becomes the message,
        // so callers can get it back through getError().getData().
        return new FpcResult<>(null, new FpcOpticalError<>(FpcOpticalError.ErrorType.FPC_ERROR, e.getErrorCodeString(), e));
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public boolean isSuccessful() { return error == null; }

    @Override
    public FpcOpticalError getError() {
        return error;
    }
}
