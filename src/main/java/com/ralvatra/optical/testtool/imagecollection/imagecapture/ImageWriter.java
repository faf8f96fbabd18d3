/*
 * Saves one raw capture as an .fmi file through a fresh FMI object on each call, so the single
 * shared instance holds no state between writes.
 */
package com.ralvatra.optical.testtool.imagecollection.imagecapture;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.fmi.FMI;
import com.ralvatra.optical.extension.fmi.FMIBlockType;
import com.ralvatra.optical.extension.fmi.FMIOpenMode;
import com.ralvatra.optical.extension.fmi.FMIStatus;

import java.io.File;

/**
 * Writes raw sensor data as .fmi files: a version-info block when there is version info, then the
 * raw data block.
 */
public class ImageWriter {
    private static final String LOG_TAG = ImageWriter.class.getSimpleName();
    private static final ImageWriter sInstance = new ImageWriter();

    private ImageWriter() {
    }

    public static ImageWriter getInstance() {
        return sInstance;
    }

    public FMIStatus write(byte[] raw, String versionInfo, String dir, String name) {
        FMI fmi = new FMI();
        FMIStatus status = fmi.openFile(new File(dir, name).getPath(), FMIOpenMode.WRITE);
        if (status != FMIStatus.OK) {
            FLog.w(LOG_TAG, "failed to open " + name + ": " + status);
            // Nothing was opened, so there is nothing to close.
            return status;
        }
        if (versionInfo != null) {
            // getBytes uses the platform's default charset.
            status = fmi.addBlock(type(FMIBlockType.Format.JSON, FMIBlockType.Id.VERSION_INFO), versionInfo.getBytes());
        }
        if (status == FMIStatus.OK) {
            status = fmi.addBlock(type(FMIBlockType.Format.FPC_IMAGE_DATA, FMIBlockType.Id.RAW_IMAGE), raw);
        }
        // Close runs even after a failed block so the file is released, but the first error wins
        // over close's result. For example, a FAILED_IO on the version block skips the raw block
        // and is returned even if close gives OK.
        FMIStatus closed = fmi.close();
        return status == FMIStatus.OK ? closed : status;
    }

    private static FMIBlockType type(FMIBlockType.Format format, FMIBlockType.Id id) {
        FMIBlockType type = new FMIBlockType();
        type.format = format;
        type.id = id;
        return type;
    }
}
