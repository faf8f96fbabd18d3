package com.ralvatra.optical.testtool.sensortest.tools;

/**
 * Simple helper class for wrapping objects
 *
 */
public class Holder<T> {

    /**
     * Null until set is called.
     */
    private T mObject = null;

    public T get() {
        return mObject;
    }

    public void set(T object) {
        mObject = object;
    }
}
