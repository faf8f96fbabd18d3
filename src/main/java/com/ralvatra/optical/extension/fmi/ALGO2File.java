/*
 * Writes raw bytes to a file and converts any IOException into a FAILED_IO status instead of
 * throwing. openFile must succeed before write or close, since both use the RandomAccessFile it
 * creates. Consecutive writes go to the file in call order.
 */
package com.ralvatra.optical.extension.fmi;

import com.ralvatra.optical.extension.FLog;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ALGO2File {
    private static final String TAG = ALGO2File.class.getSimpleName();

    private RandomAccessFile mFile;

    public FMIStatus openFile(String path) {
        FLog.v(TAG, "openFile");
        FMIStatus ret = FMIStatus.OK;

        try {
            // Mode "rw" creates the file if absent; an existing one is truncated, so no stale bytes
            // remain after the new ones.
            mFile = new RandomAccessFile(path, "rw");
            mFile.setLength(0);
        } catch (IOException e) {
            ret = FMIStatus.FAILED_IO;
            FLog.e(TAG, "IOException: " + e);
        }

        return ret;
    }

    public FMIStatus write(byte[] bytes) {
        FLog.v(TAG, "addBlock");
        FMIStatus ret = FMIStatus.OK;

        try {
            // Writes at the current file pointer, which advances each time, so each call's bytes
            // follow the previous call's.
            mFile.write(bytes);
        } catch (IOException e) {
            ret = FMIStatus.FAILED_IO;
            FLog.e(TAG, "IOException: " + e);
        }

        return ret;
    }

    public FMIStatus close() {
        FLog.v(TAG, "close");
        FMIStatus ret = FMIStatus.OK;

        try {
            mFile.close();
        } catch (IOException e) {
            ret = FMIStatus.FAILED_IO;
            FLog.e(TAG, "IOException: " + e);
        }

        return ret;
    }
}
