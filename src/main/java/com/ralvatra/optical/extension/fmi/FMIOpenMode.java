package com.ralvatra.optical.extension.fmi;

/**
 * Selects reading or writing; each mode holds an int code, 0 or 1.
 */
public enum FMIOpenMode {
    READ(0x0),
    WRITE(0x1);

    private FMIOpenMode(int value) {
        mValue = value;
    }

    private int mValue;
}
