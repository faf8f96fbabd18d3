/*
 * Fetches calibration binary data from FingerprintCalibration and writes it as calibration.fmi
 * into a cache folder under the image subscription directory. save() is the only entry point; the
 * fetch is callback-based and all work happens in the completion callback. Failures to fetch or to
 * write are logged and shown in a toast.
 */
package com.ralvatra.optical.testtool.authenticatortest;

import android.content.Context;
import android.widget.Toast;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.calibration.FingerprintCalibration;
import com.ralvatra.optical.extension.fmi.FMIStatus;
import com.ralvatra.optical.extension.result.CompletionCallback;
import com.ralvatra.optical.extension.result.FpcOpticalError;
import com.ralvatra.optical.extension.result.Result;
import com.ralvatra.optical.extension.util.ArrayUtils;
import com.ralvatra.optical.testtool.imagecollection.imagecapture.ImageWriter;
import com.ralvatra.optical.testtool.utils.Utils;

import java.io.File;

public class CalibrationDataSave {

    private static final String LOG_TAG = "CalibrationDataSave";
    private Context mContext;
    private FingerprintCalibration mFingerprintCalibration;

    public CalibrationDataSave(Context context) {
        mContext = context;
        mFingerprintCalibration = FingerprintCalibration.createInstance(null);
    }

    /**
     * If the calibration instance is null, only an error is logged and the callback is never
     * invoked, so save() then has no further effect.
     */
    private void getCalibrationData(
            final CompletionCallback<Result<FingerprintCalibration.CalibrationFile>> callback) {
        if (mFingerprintCalibration != null) {
            mFingerprintCalibration.getBinData(callback);
        } else {
            FLog.e(LOG_TAG, "Failed to get calibration data");
        }
    }

    private boolean checkAndCreateFolder(File path) {
        // Returns true if the directory already exists or was just created. getPath ignores the
        // result.
        return path.isDirectory() || path.mkdirs();
    }

    private File getPath() {
        final File baseDir = Utils.getImageSubscriptionDir(mContext);
        final File path = new File(baseDir, "cache");
        FLog.i(LOG_TAG, "Writing files to path: " + path.getPath());
        checkAndCreateFolder(path);
        return path;
    }

    public void save() {
        getCalibrationData(result -> {

            // getPath is called twice here, and each call logs the path and rechecks the folder.
            if (result.isSuccessful()) {

                final FingerprintCalibration.CalibrationFile calibrationData = result.getData();
                FLog.d(LOG_TAG, "absoulute path is :" + getPath().getAbsolutePath());
                calibrationData.setPath(getPath().getAbsolutePath());
                saveCalibrationFmi(calibrationData);

            } else {

                final FpcOpticalError error = result.getError();
                FLog.e(LOG_TAG, "Get calibration data error: " + error.toString());
                Toast.makeText(mContext, "No calibration data " + error.getMsg(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveCalibrationFmi(FingerprintCalibration.CalibrationFile data) {
        FLog.i(LOG_TAG, "write calibration fmi");
        // Starting at FAILED_IO means an exception from getInstance or write is reported the same
        // way as an I/O failure.
        FMIStatus status = FMIStatus.FAILED_IO;
        try {
            final ImageWriter writer = ImageWriter.getInstance();
            // The data is written as a byte array under the fixed name "calibration.fmi", into the
            // directory taken from the calibration file's path.
            status = writer.write(ArrayUtils.toByteArray(data.getData()), null,
                    data.getFile().getPath(), "calibration.fmi");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success is logged only for a complete write; a failure is also shown to the user.
        if (status == FMIStatus.OK) {
            FLog.i(LOG_TAG, "success to write calibration fmi");
        } else {
            FLog.e(LOG_TAG, "failed to write calibration fmi: " + status);
            Toast.makeText(mContext, "Calibration data not saved: " + status, Toast.LENGTH_SHORT).show();
        }
    }
}
