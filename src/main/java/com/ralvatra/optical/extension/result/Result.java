/*
 * Common view of an outcome: its data, a success flag and the error.
 */
package com.ralvatra.optical.extension.result;

public interface Result<T> {
    T getData();
    boolean isSuccessful();
    FpcOpticalError getError();
}
