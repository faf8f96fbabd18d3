/*
 * Names and writes the files for one subscribed image. generateFileBaseName builds a time-stamped
 * path in the cache folder under the configured root. The caller passes that base to writeImage
 * for the .fmi file and to writePng for the picture, and each adds its own extension. mBuildInfo
 * goes into every .fmi as its version info.
 */
package com.ralvatra.optical.testtool.imagesubscription;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.extension.engineering.SensorImage;
import com.ralvatra.optical.testtool.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves each subscribed image in the cache folder under the root path, named by its time stamp,
 * its mode and its values.
 */
public class ImageWriter {
    private static final String LOG_TAG = ImageWriter.class.getSimpleName();
    private final Context mContext;
    private final String mBuildInfo;

    public ImageWriter(Context context, String buildInfo) {
        mContext = context;
        mBuildInfo = buildInfo;
    }

    /**
     * e.g. {@code <root>/cache/20261212103000123_verify_id3_score100_cov100_q80}.
     */
    public String generateFileBaseName(FingerprintEngineering.ImageData data) {
        File dir = new File(ImageSubscriptionPreferences.getRootPath(mContext), "cache");
        // A failed mkdirs is only logged; the path is still returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            FLog.e(LOG_TAG, "Could not create directory " + dir);
        }
        StringBuilder name = new StringBuilder(
                new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()));
        if (data instanceof FingerprintEngineering.VerifyData) {
            FingerprintEngineering.VerifyData verify = (FingerprintEngineering.VerifyData) data;
            name.append("_verify_id").append(verify.getUserId()).append("_score").append(verify.getAuthScore())
                    .append("_cov").append(verify.getCoverage()).append("_q").append(verify.getQuality());
        } else if (data instanceof FingerprintEngineering.EnrollData) {
            FingerprintEngineering.EnrollData enroll = (FingerprintEngineering.EnrollData) data;
            // For example, user id 2, remaining 5 and raw result 0 give
            // _enroll_id2_remaining5_result0.
            name.append("_enroll_id").append(enroll.getUserId()).append("_remaining").append(enroll.getRemaining())
                    .append("_result").append(enroll.getEnrollRawResult());
        } else {
            // Any other data records its capture code, so -1 gives _capture_result-1.
            name.append("_capture_result").append(data.getCaptureResult().getErrorCode());
        }
        return new File(dir, name.toString()).getPath();
    }

    public void writeImage(String fileNameBase, FingerprintEngineering.ImageData data) {
        File file = new File(fileNameBase + ".fmi");
        // The shared writer takes a folder and a file name, so the .fmi path is split back into
        // its parent and its name.
        com.ralvatra.optical.testtool.imagecollection.imagecapture.ImageWriter.getInstance().write(
                data.getRawImage().getPixels(), mBuildInfo, file.getParent(), file.getName());
    }

    public void writePng(String fileNameBase, SensorImage image) {
        try (FileOutputStream out = new FileOutputStream(fileNameBase + ".png")) {
            // PNG is lossless, so the quality 100 is ignored; try-with-resources closes the stream
            // even if compress throws.
            Utils.getBitmap(image, false).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            FLog.e(LOG_TAG, "Could not write " + fileNameBase + ".png", e);
        }
    }
}
