/*
 * Saves fingerprint captures into a new numbered folder under the app's external "Fingerprints"
 * directory. The constructor chooses that folder with makeDir, reads build info from
 * FingerprintEngineering cut after its first closing brace, and turns on ALGO2 mode when that text
 * contains "ALGO2". writeImage builds a timestamped, sequence-numbered base name with getFileName
 * and writes an .fmi container holding the build info as JSON, the raw pixels and a PNG of the
 * enhanced image. In ALGO2 mode it also writes the ALGO2 image to a .bin file with the same base
 * name. Failed steps are logged and the later steps still run.
 */
package com.ralvatra.optical.extension.imagewriter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.extension.engineering.SensorImage;
import com.ralvatra.optical.extension.fmi.ALGO2File;
import com.ralvatra.optical.extension.fmi.FMI;
import com.ralvatra.optical.extension.fmi.FMIBlockType;
import com.ralvatra.optical.extension.fmi.FMIOpenMode;
import com.ralvatra.optical.extension.fmi.FMIStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class ImageWriter {

    private static final String LOG_TAG = ImageWriter.class.getSimpleName();
    private final Context mContext;
    private final String ALGO2TYPE = "ALGO2";
    private final File mDir;

    /**
     * Set once in the constructor; false whenever build info could not be read.
     */
    private boolean mIsAlgo2;
    private String mBuildInfo;
    private FingerprintEngineering mFingerprintEngineering;

    private TaskLog mTaskLog;
    private String mLocation;

    private ALGO2File mAlgo2Writer;
    private FMI mFMIWriter;

    public ImageWriter(Context context, String location) {
        FLog.v(LOG_TAG, "ImageWriter");
        mContext = context;
        mLocation = String.format("%s", location);
        // mContext is assigned on the previous line because makeDir's fallback path reads the
        // field, not the parameter.
        mDir = makeDir(context, mLocation);

        try {
            mFingerprintEngineering = new FingerprintEngineering();
        } catch (Exception e) {
            // A failure is only logged and leaves mFingerprintEngineering null, so getBuildInfo
            // returns null and ALGO2 mode stays off.
            FLog.e("FingerprintEngineering exception: ", e);
        }

        mBuildInfo = getBuildInfo();
        mIsAlgo2 = mBuildInfo != null && mBuildInfo.contains(ALGO2TYPE);

        FLog.i(LOG_TAG, "Writing files to path: " + mDir.getPath());
        // makeDir has already created mDir unless it fell back to the default directory; this step
        // creates that fallback path when it is missing.
        if (!mDir.exists() && !mDir.mkdirs()) {
            FLog.w(LOG_TAG, "Create  folder failed");
        }

        mTaskLog = new TaskLog();

    }


    // Cuts the build info after the first closing brace
    private String subStr(String s){
        // With no '}' indexOf gives -1, so substring(0, 0) returns an empty string; "{a:1}xyz"
        // becomes "{a:1}".
        int index = s.indexOf('}');
        FLog.d( "} in : " + index);
        return s.substring(0, index+1);
    }

    public void writeImage(FingerprintEngineering.ImageData data) {
        FLog.v(LOG_TAG, "writeImage");

        // getFileName returns null when mDir is missing or is not a directory, and then nothing is
        // written.
        String filename = getFileName(data.getRawImage(), data.getMultiCapture());
        FLog.i(LOG_TAG, "get filename: " + filename + ".fmi");
        if (filename != null) {
            mFMIWriter = new FMI();
            FMIStatus status = mFMIWriter.openFile((filename + ".fmi"), FMIOpenMode.WRITE);
            if (status == FMIStatus.OK) {
                FLog.i(LOG_TAG, "writeFMI: " + filename + ".fmi");
                FMIBlockType fmiBlockType = new FMIBlockType();
                fmiBlockType.format = FMIBlockType.Format.JSON;
                fmiBlockType.id = FMIBlockType.Id.VERSION_INFO;
                // Concatenating "" turns a null mBuildInfo into the text "null" instead of
                // throwing.
                status = mFMIWriter.addBlock(fmiBlockType, (mBuildInfo +"").getBytes());
                if (status != FMIStatus.OK) {
                    FLog.w(LOG_TAG, "failed to add version info data block: " + status);
                }

                fmiBlockType = new FMIBlockType();
                fmiBlockType.format = FMIBlockType.Format.FPC_IMAGE_DATA;
                fmiBlockType.id = FMIBlockType.Id.RAW_IMAGE;
                status = mFMIWriter.addBlock(fmiBlockType, data.getRawImage().getPixels());
                if (status != FMIStatus.OK) {
                    FLog.w(LOG_TAG, "failed to add fpc image data block: " + status);
                }

                fmiBlockType = new FMIBlockType();
                fmiBlockType.format = FMIBlockType.Format.PNG;
                fmiBlockType.id = FMIBlockType.Id.DISPLAY_IMAGE;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // rotate is false here, so the PNG keeps the sensor's width, height and
                // orientation.
                getBitmap(data.getEnhancedImage(), false).compress(Bitmap.CompressFormat.PNG, 100, stream);
                status = mFMIWriter.addBlock(fmiBlockType, stream.toByteArray());
                if (status != FMIStatus.OK) {
                    FLog.w(LOG_TAG, "failed to add preprocessed image block: " + status);
                }

                // Close is attempted even after failed block adds; only its own status is reported
                // as a save failure.
                status = mFMIWriter.close();
                if (status != FMIStatus.OK) {
                    FLog.e(LOG_TAG, "failed to save file: " + status);
                }

            } else {
                FLog.w(LOG_TAG, "failed to open file: " + status);
            }

            // Runs whether or not the .fmi file opened.
            if (isAlgo2config()) {
                mAlgo2Writer = new ALGO2File();
                status = mAlgo2Writer.openFile((filename + ".bin"));

                if (status == FMIStatus.OK) {
                    status = mAlgo2Writer.write(data.getAlgo2Image().getPixels());
                    if (status != FMIStatus.OK) {
                        FLog.w(LOG_TAG, "failed to write algo2 image: " + status);
                    }

                    status = mAlgo2Writer.close();
                    if (status != FMIStatus.OK) {
                        FLog.e(LOG_TAG, "failed to save file: " + status);
                    }

                } else {
                    FLog.w(LOG_TAG, "failed to open file: " + status);
                }
            }
        }

    }


    /**
     * Creates the next numbered subfolder of location. With folders "0003", "0007" and "notes",
     * the reverse sort puts "notes" first, which fails to parse, then "0007" gives 7, so "0008" is
     * created. With no numeric folder the result is "0001".
     */
    public File makeDir(Context context,String location) {
        int sequenceNumber = 0;

        File externalDir = context.getExternalFilesDir("Fingerprints");
        File rootFolder = new File(externalDir, location);
        if(!rootFolder.exists()){
            // If either folder cannot be created, the directory stored in Preferences is returned
            // instead, without creating it here.
            if(!rootFolder.mkdir()){
                FLog.e(LOG_TAG, "Could not create directory " + rootFolder);
                return new File(Preferences.getDefaultDir(mContext));
            }
        }
        File[] fileList = rootFolder.listFiles();
        if (fileList != null) {
            // Descending name order means the first folder name that parses as an integer is taken
            // as the highest number.
            Arrays.sort(fileList, Collections.reverseOrder());
            for (File file : fileList) {
                if (file.isDirectory()) {
                    try {
                        sequenceNumber = Integer.parseInt(file.getName());
                        break;
                    } catch (NumberFormatException e) {
                        FLog.w(LOG_TAG, "NumberFormatException: " + e);
                    }
                }
            }
        }
        sequenceNumber++;
        File path = new File(rootFolder, String.format(Locale.US, "%04d", sequenceNumber));
        if (!path.mkdir()) {
            FLog.e(LOG_TAG, "Could not create directory " + path);
            return new File(Preferences.getDefaultDir(mContext));
        }
        FLog.i(LOG_TAG , "set dir as " + path.getAbsolutePath());
        return path;
    }

    private boolean isAlgo2config() {
        return mIsAlgo2;
    }

    private String getBuildInfo() {
        String buildInfo = null;
        if (mFingerprintEngineering != null) {
            try {
                 buildInfo = subStr(mFingerprintEngineering.getBuildInfo());
            } catch (Exception e) {
                FLog.w(LOG_TAG, "getBuildInfo: " + e);
            }
        }
        return buildInfo;
    }

    /**
     * Turns 8-bit grayscale pixels into opaque ARGB; masking with 255 maps Java's signed bytes to
     * 0..255, so byte -1 becomes 255 (white). Only the first width*height entries are filled.
     */
    private Bitmap getBitmap(SensorImage image, boolean rotate) {
        byte[] imagedata = image.getPixels();
        int width = image.getWidth();
        int height = image.getHeight();

        int length = width * height;
        int[] pixels = new int[imagedata.length];

        int a;
        for (a = 0; a < length; ++a) {
            int grayColor = imagedata[a] & 255;
            pixels[a] = Color.argb(255, grayColor, grayColor, grayColor);
        }

        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        if (rotate && height > width) {
            // Applied only to portrait images when rotate is true: a quarter turn
            // counter-clockwise, then a horizontal mirror.
            matrix.postRotate(-90.0F);
            matrix.postScale(-1.0F, 1.0F);
        }


        // With rotate false the matrix stays identity, so size and orientation are unchanged.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return bitmap;
    }


    /**
     * Derives the next file name from the newest file in mDir. The number is read from between the
     * first '_' and the last '.', so "<timestamp>_0004.fmi" gives 4. With multiCapture 0 the name
     * ends in "_0005"; any other value keeps "_0004", the same number as the latest file. With no
     * file carrying a parsable number, the counts start from 0.
     */
    private String getFileName(SensorImage image, int multiCapture) {
        if (mDir.exists() && mDir.isDirectory()) {
            int sequenceNumber = 0;
            File[] fileList = mDir.listFiles();
            if (fileList != null) {
                // The fixed-width millisecond timestamp at the front of each name makes descending
                // name order put the newest file first.
                Arrays.sort(fileList, Collections.reverseOrder());
                for (File file : fileList) {
                    if (file.isFile()) {
                        String filename = file.getName();
                        try {
                            int from = filename.indexOf("_") + 1;
                            int to = filename.lastIndexOf(".");
                            sequenceNumber = Integer.parseInt(filename.substring(from, to));
                            break;
                        } catch (NumberFormatException e) {
                            FLog.w(LOG_TAG, "NumberFormatException: " + e);
                        }
                    }
                }
            }

            String name = mDir.getAbsolutePath() + "/";

            SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
            name += dateFmt.format(new Date());
            if (multiCapture == 0) {
                name += String.format(Locale.US, "_%04d", sequenceNumber + 1);
            } else {
                name += String.format(Locale.US, "_%04d", sequenceNumber);
            }

            return name;

        } else {
            FLog.w(LOG_TAG, "dir not found: " + mDir.getPath());
            return null;
        }
    }
}
