package com.ralvatra.optical.testtool.utils;

/**
 * sometimes we need to be able to pass a variable as a reference to a method
 * java does not support pointers, we will use a reference to this instead.
 *
 */

public class Holder<T> {
    /**
     * Starts as null until set is called.
     */
    private T mObject = null;

    public Holder() {
    }

    public T get() {
        return mObject;
    }

    public void set(T t) {
        mObject = t;
    }
}
