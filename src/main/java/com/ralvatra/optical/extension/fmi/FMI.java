package com.ralvatra.optical.extension.fmi;

import com.ralvatra.optical.extension.FLog;

public class FMI {
    private static final String TAG = FMI.class.getSimpleName();

    private FMIFile mFMIFile;

    public FMIStatus openFile(String path, FMIOpenMode mode) {
        FLog.v(TAG, "openFile");

        if (path == null
                || mode == null) {
            FLog.e(TAG, "Invalid argument");
            return FMIStatus.INVALID_ARGUMENT;
        }

        // An earlier file still open is closed before it is replaced.
        close();
        mFMIFile = new FMIFile();
        FMIStatus ret = mFMIFile.openFile(path, mode);

        if (ret != FMIStatus.OK) {
            // Cleared on failure so addBlock reports INVALID_ARGUMENT instead of using a
            // half-opened file.
            mFMIFile = null;
        }

        return ret;
    }

    public FMIStatus addBlock(FMIBlockType type, byte[] bytes) {
        FLog.v(TAG, "addBlock");
        // A file that is not open is reported as an invalid argument too.
        if (type == null
                || bytes == null
                || mFMIFile == null) {
            FLog.e(TAG, "Invalid argument");
            return FMIStatus.INVALID_ARGUMENT;
        }

        return mFMIFile.addBlock(type, bytes);
    }

    public FMIStatus close() {
        FLog.v(TAG, "close");
        FMIStatus ret = FMIStatus.OK;

        // Closing when nothing is open returns OK. The reference is dropped afterwards, so addBlock
        // reports INVALID_ARGUMENT and the file is not closed twice.
        if (mFMIFile != null) {
            ret = mFMIFile.close();
            mFMIFile = null;
        }

        return ret;
    }
}
