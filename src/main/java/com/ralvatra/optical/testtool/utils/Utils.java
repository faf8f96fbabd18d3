/*
 * Provides static helpers for three jobs: locating and creating storage folders for captured
 * images, turning 8-bit sensor images into grayscale bitmaps and brightness summaries, and turning
 * JSON test logs into integer error codes. The folder getters all derive from getStorageRootDir,
 * and makeDir builds on getImageCollectionDir to open the next numbered set and record its path in
 * Preferences. The two log analyzers read the same JSON shapes. analyzeLogToErrorCode builds a
 * fresh code for each call. analyzeCitTestLog ORs its bits into a code supplied by the caller, so
 * results from several tests can be chained. Apart from LOG_TAG, no state is kept between calls.
 */
package com.ralvatra.optical.testtool.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.engineering.SensorImage;
import com.ralvatra.optical.testtool.imagecollection.values.Preferences;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class Utils {

  /**
   * Tag for the debug logs written by the log analyzers; it is public and not final, so any caller
   * can change it for every later call.
   */
  public static String LOG_TAG = "Util";

  /**
   * App-specific external storage folder named "Fingerprints"; Android returns null from
   * getExternalFilesDir when shared storage is not available.
   */
  public static File getStorageRootDir(Context context) {
    return context.getExternalFilesDir("Fingerprints");
  }

  public static File getImageCollectionDir(Context context) {
    // Only builds the path; nothing is created on disk here, so makeDir or the caller must create
    // the folder before writing into it.
    File storageRootDir = getStorageRootDir(context);
    return new File(storageRootDir, "ImageCollection");
  }

  public static File getImageSubscriptionDir(Context context) {
    File storageRootDir = getStorageRootDir(context);
    return new File(storageRootDir, "ImageSubscription");
  }

  public static File getImageInjectionDir(Context context) {
    File storageRootDir = getStorageRootDir(context);
    return new File(storageRootDir, "ImageInjection");
  }

  /**
   * Creates the next numbered set folder under ImageCollection and stores its absolute path as the
   * current folder. Returns true only when both the parent and the new set folder end up created;
   * on failure it logs an error and leaves the stored current folder unchanged.
   */
  public static boolean makeDir(Context context) {
    File imageCollectionDir = getImageCollectionDir(context);
    if (imageCollectionDir.exists() || imageCollectionDir.mkdir()) {
      File[] list = imageCollectionDir.listFiles();
      int lastNumber = 0;
      if (list != null) {
        // Reverse File order compares path strings, so zero-padded names come out highest first;
        // e.g. "notes", "0002", "0001" sort as "notes", "0002", "0001".
        Arrays.sort(list, Collections.<File>reverseOrder());
        for (File file : list) {
          // Plain files are skipped. The first folder whose name parses as an integer ends the
          // scan; in the example "notes" logs a warning and "0002" gives lastNumber 2.
          if (file.isDirectory()) {
            try {
              lastNumber = Integer.parseInt(file.getName());
              break;
            } catch (NumberFormatException e) {
              FLog.w("NumberFormatException", e);
            }
          }
        }
      }
      // The counter is incremented before formatting and padded to four digits, so lastNumber 2
      // yields "0003", and an empty or unlistable folder yields "0001".
      File imageCollectionSetDir = new File(imageCollectionDir, String.format(Locale.US, "%04d",
          ++lastNumber));
      // mkdir fails if the folder already exists or cannot be made, and then the method returns
      // false without touching Preferences.
      if (imageCollectionSetDir.mkdir()) {
        Preferences.setCurrentDir(context, imageCollectionSetDir.getAbsolutePath());
        return true;
      }
      FLog.e("Could not create directory " + imageCollectionSetDir);
    } else {
      FLog.e("Could not create directory " + imageCollectionDir);
    }
    return false;
  }

  /**
   * Expands each 8-bit luminance byte into an opaque gray ARGB pixel and builds a width-by-height
   * bitmap. When rotate is set and the image is taller than wide, the bitmap is turned to
   * landscape.
   */
  public static Bitmap getBitmap(SensorImage sensorImages, boolean rotate) {
    byte[] pixels = sensorImages.getPixels();
    int width = sensorImages.getWidth();
    int height = sensorImages.getHeight();
    int imageSize = width * height;
    // The array is sized to the byte buffer, but only the first width*height entries are filled,
    // which is the count createBitmap reads.
    int[] colors = new int[pixels.length];
    for (int v = 0; v < imageSize; v++) {
      // Masking with 0xFF treats the signed byte as unsigned, so a raw byte of -1 becomes
      // brightness 255 instead of a negative value.
      int lum = pixels[v] & 0xFF;
      colors[v] = Color.argb(255, lum, lum, lum);
    }
    Bitmap combinedImageBitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    Matrix matrix = new Matrix();
    // A 90-degree rotation followed by a horizontal mirror together swap x and y, so a 100x200
    // portrait image comes back as a 200x100 landscape one; without rotation the matrix is
    // identity and the copy keeps the original shape.
    if (rotate && height > width) {
      matrix.postRotate(90.0f);
      matrix.postScale(-1.0f, 1.0f);
    }
    return Bitmap
        .createBitmap(combinedImageBitmap, 0, 0, width, height, matrix, true);
  }

  /**
   * Treats the pixel buffer as three stacked bands of equal size, labelled RAW, BLACK and PP, and
   * reports min, mean and max brightness for each as one string.
   */
  public static String analyzeImage(SensorImage sensorImages) {
    StringBuffer buffer = new StringBuffer();
    byte[] pixels = sensorImages.getPixels();
    // Rows are divided by three with integer division, so a 4x10 image gives bands of 4*3 = 12
    // pixels at offsets 0, 12 and 24, and the last row is ignored. An image under three rows high
    // makes this 0, and the mean division then throws ArithmeticException.
    int partialSize = sensorImages.getWidth() * (sensorImages.getHeight() / 3);
    int min = 0xFF;
    int max = 0;
    int sum = 0;
    for (int i = 0; i < partialSize; i++) {
      int lum = pixels[i] & 0xFF;
      sum += lum;
      if (lum > max) {
        max = lum;
      }
      if (lum < min) {
        min = lum;
      }
    }
    // The mean is truncated by integer division; e.g. a sum of 50 over 12 pixels prints as 4.
    buffer
        .append(String.format("RAW: [%d, %d, %d], ", min, sum / partialSize, max));

    min = 0xFF;
    max = 0;
    sum = 0;
    for (int i = 0; i < partialSize; i++) {
      // The second band starts one band-size in, after the first band's pixels.
      int lum = pixels[i + partialSize] & 0xFF;
      sum += lum;
      if (lum > max) {
        max = lum;
      }
      if (lum < min) {
        min = lum;
      }
    }
    buffer
        .append(String.format("-BLACK: [%d, %d, %d], ", min, sum / partialSize, max));
    min = 0xFF;
    max = 0;
    sum = 0;
    for (int i = 0; i < partialSize; i++) {
      // The third band starts two band-sizes in, e.g. at index 24 in the 4x10 example.
      int lum = pixels[i + partialSize * 2] & 0xFF;
      sum += lum;
      if (lum > max) {
        max = lum;
      }
      if (lum < min) {
        min = lum;
      }
    }
    buffer
        .append(String.format("PP: [%d, %d, %d]", min, sum / partialSize, max));

    return buffer.toString();
  }

  /**
   * Returns 0 for an empty log, a pass or an unknown testID, and the test's failure code for a log
   * that cannot be parsed or lacks its conclusion. Otherwise it returns a test-specific high bit,
   * ORed with low bits for each sub-result whose "Pass" field is missing or unreadable. The values
   * read are only logged, so a present "fail" string sets no bit.
   */
  public static int analyzeLogToErrorCode(String testID, String jsonLog) {
    new GsonBuilder().setPrettyPrinting().create();
    JsonParser parser = new JsonParser();
    FLog.d(LOG_TAG, "testID : " + testID);
    if (TextUtils.isEmpty(jsonLog)) {
      FLog.d(LOG_TAG, "jsonLog is empty: " + jsonLog);
      return 0;
    }
    // testID is compared ignoring case and must not be null, because equalsIgnoreCase is called on
    // it.
    if (testID.equalsIgnoreCase("connection_test")) {
      FLog.d(LOG_TAG, "connection_test: ");
      try {
        // A missing key anywhere on these paths throws and falls to the catch below, which reports
        // the failure code.
        JsonObject objects = parser.parse(jsonLog).getAsJsonObject();
        String spiTestResultStr = objects.getAsJsonObject("analysis").getAsJsonObject("result")
            .getAsJsonObject("SPI pins connection")
            .get("Test conclusion").getAsString();
        String resetTestResultStr = objects.getAsJsonObject("analysis").getAsJsonObject("result")
            .getAsJsonObject("SW RESET Test")
            .get("Test conclusion").getAsString();
        String otpTestResultStr = objects.getAsJsonObject("analysis").getAsJsonObject("result")
            .getAsJsonObject("SW RESET Test").getAsJsonObject("OTP Validation")
            .get("Test conclusion").getAsString();
        FLog.d(LOG_TAG, "spiTestResultStr : " + spiTestResultStr);
        FLog.d(LOG_TAG, "resetTestResultStr : " + resetTestResultStr);
        FLog.d(LOG_TAG, "otpTestResultStr : " + otpTestResultStr);
        // All three stages must read "pass", in any letter case, for the test to count as passed.
        if (spiTestResultStr.equalsIgnoreCase("pass") && resetTestResultStr.equalsIgnoreCase("pass")
            && otpTestResultStr.equalsIgnoreCase("pass")) {
          return 0;
        }
        // any failing connection sub-test yields the same code
        return 0x8000001;
      } catch (Exception e) {
        e.printStackTrace();
        return 0x8000001;
      }
    } else if (testID.equalsIgnoreCase("rubber_operation_test")) {
      FLog.d(LOG_TAG, "rubber_operation_test: ");
      try {
        JsonObject objects = parser.parse(jsonLog).getAsJsonObject();
        String conclusion = objects.getAsJsonObject("header").get("test_conclusion")
            .getAsString();
        FLog.d(LOG_TAG, "rubber_operation_test: " + conclusion);
        // Pass is decided only by header.test_conclusion; the sub-results below are read only for
        // a failed run.
        boolean pass = conclusion.equalsIgnoreCase("pass");
        if (pass) {
          return 0;
        }
        // The high bit marks a failed rubber test, even when every sub-result below is readable.
        int errorCode = 0x1000000;
        String whiteRubberCheckResult = "";
        try {
          // All three rubber sub-results sit under the same nesting of white, black and bar image
          // objects, so if that nesting is absent all three reads fail together.
          whiteRubberCheckResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("result").getAsJsonObject("white_rubber_image")
              .getAsJsonObject("black_rubber_image").getAsJsonObject("bar_rubber_image")
              .getAsJsonObject("analysis").getAsJsonObject("result")
              .getAsJsonObject("white_rubber_check_result").get("Pass").getAsString();
        } catch (Exception e) {
          // The high bit is already set, so ORing 0x1000001 adds only bit 0.
          errorCode |= 0x1000001;
        }
        FLog.d(LOG_TAG, "whiteRubberCheckResult : " + whiteRubberCheckResult);
        String blackRubberCheckResult = "";
        try {
          blackRubberCheckResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("result").getAsJsonObject("white_rubber_image")
              .getAsJsonObject("black_rubber_image").getAsJsonObject("bar_rubber_image")
              .getAsJsonObject("analysis").getAsJsonObject("result")
              .getAsJsonObject("black_rubber_check_result").get("Pass").getAsString();
        } catch (Exception e) {
          errorCode |= 0x1000002;
        }
        String barRubberCheckResult = "";
        try {
          barRubberCheckResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("result").getAsJsonObject("white_rubber_image")
              .getAsJsonObject("black_rubber_image").getAsJsonObject("bar_rubber_image")
              .getAsJsonObject("analysis").getAsJsonObject("result")
              .getAsJsonObject("bar_rubber_check_result").get("Pass").getAsString();
        } catch (Exception e) {
          errorCode |= 0x1000004;
        }
        FLog.d(LOG_TAG, "whiteRubberCheckResult : " + whiteRubberCheckResult);
        FLog.d(LOG_TAG, "blackRubberCheckResult : " + blackRubberCheckResult);
        FLog.d(LOG_TAG, "barRubberCheckResult : " + barRubberCheckResult);
        // E.g. a failed run missing the white and bar Pass fields returns 0x1000000 | 0x1 | 0x4 =
        // 0x1000005, and one missing all three returns 0x1000007.
        return errorCode;

      } catch (Exception e) {
        e.printStackTrace();
        return 0x1000000;
      }
    } else if (testID.equalsIgnoreCase("diffuse_light_test")) {
      FLog.d(LOG_TAG, "diffuse_light_test: ");
      try {
        JsonObject objects = parser.parse(jsonLog).getAsJsonObject();
        String conclusion = objects.getAsJsonObject("header").get("test_conclusion")
            .getAsString();
        FLog.d(LOG_TAG, "diffuse_light_test: " + conclusion);
        boolean pass = conclusion.equalsIgnoreCase("pass");
        if (pass) {
          return 0;
        }
        // Diffuse-light failures carry this high bit, with the low bits set by the sub-reads
        // below.
        int errorCode = 0x2000000;
        String defectPixelResult = "";
        try {
          defectPixelResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("result").getAsJsonObject("analysis")
              .getAsJsonObject("result").getAsJsonObject("defect_pixel")
              .get("Defect pixel Pass").getAsString();
        } catch (Exception e) {
          errorCode |= 0x2000001;
        }

        String clusterTestResult = "";
        try {
          clusterTestResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("result").getAsJsonObject("analysis")
              .getAsJsonObject("result").getAsJsonObject("defect_pixel")
              .get("Cluster test Pass").getAsString();
        } catch (Exception e) {
          // The defect-pixel read above and this cluster read both set bit 0, so a code with bit 0
          // set does not show which of the two was missing.
          errorCode |= 0x0000001;
        }

        String decenterTestResult = "";
        try {
          decenterTestResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("result").getAsJsonObject("analysis")
              .getAsJsonObject("result")
              .getAsJsonObject("decenter").get("Pass").getAsString();
        } catch (Exception e) {
          errorCode |= 0x0000002;
        }

        String relativeIlluminanceResult = "";
        try {
          relativeIlluminanceResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("result").getAsJsonObject("analysis")
              .getAsJsonObject("result").getAsJsonObject("relative_illuminance")
              .get("Pass").getAsString();
        } catch (Exception e) {
          errorCode |= 0x0000004;
        }

        String darkCornerCheckResult = "";
        try {
          darkCornerCheckResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("result").getAsJsonObject("analysis")
              .getAsJsonObject("result").getAsJsonObject("dark_corner_check_result")
              .get("Pass").getAsString();
        } catch (Exception e) {
          errorCode |= 0x0000008;
        }
        FLog.d(LOG_TAG, "defectPixelResult : " + defectPixelResult);
        FLog.d(LOG_TAG, "clusterTestResult : " + clusterTestResult);
        FLog.d(LOG_TAG, "decenterTestResult : " + decenterTestResult);
        FLog.d(LOG_TAG, "relativeIlluminanceResult : " + relativeIlluminanceResult);
        FLog.d(LOG_TAG, "darkCornerCheckResult : " + darkCornerCheckResult);

        // E.g. a failed run missing only the decenter and dark-corner fields returns 0x2000000 |
        // 0x2 | 0x8 = 0x200000A.
        return errorCode;

      } catch (Exception e) {
        e.printStackTrace();
        return 0x2000000;
      }
    } else if (testID.equalsIgnoreCase("bar_target_test")) {
      FLog.d(LOG_TAG, "bar_target_test: ");
      try {
        JsonObject objects = parser.parse(jsonLog).getAsJsonObject();
        String conclusion = objects.getAsJsonObject("header").get("test_conclusion")
            .getAsString();
        FLog.d(LOG_TAG, "bar_target_test: " + conclusion);
        boolean pass = conclusion.equalsIgnoreCase("pass");
        if (pass) {
          return 0;
        } else {
          FLog.d(LOG_TAG, conclusion);
        }
        // Bar-target failures carry this high bit. Here demagnification maps to bit 1, angle to
        // bit 2 and contrast to bit 0.
        int errorCode = 0x4000000;
        String demagnificationResult = "";
        try {
          demagnificationResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("analysis").getAsJsonObject("result")
              .getAsJsonObject("demagnification").get("Demagnification Pass")
              .getAsString();
        } catch (Exception e) {
          // Only bit 1 is new here, since the high bit is already set.
          errorCode |= 0x4000002;
        }

        String angleResult = "";
        try {
          angleResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("analysis").getAsJsonObject("result")
              .getAsJsonObject("demagnification").get("Angle Pass")
              .getAsString();
        } catch (Exception e) {
          errorCode |= 0x0000004;
        }

        String contrastResult = "";
        try {
          contrastResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("analysis").getAsJsonObject("result")
              .getAsJsonObject("contrast").get("Pass")
              .getAsString();
        } catch (Exception e) {
          errorCode |= 0x0000001;
        }

        FLog.d(LOG_TAG, "demagnificationResult : " + demagnificationResult);
        FLog.d(LOG_TAG, "angleResult : " + angleResult);
        FLog.d(LOG_TAG, "contrastResult : " + contrastResult);
        // E.g. a failed run missing all three fields returns 0x4000007.
        return errorCode;

      } catch (Exception e) {
        e.printStackTrace();
        return 0x4000000;
      }
    } else if (testID.equalsIgnoreCase("bar_film_test")) {
      FLog.d(LOG_TAG, "bar_film_test: ");
      // This initial zero is never returned: a pass returns 0 directly, and every other path
      // returns a code with the high bit set.
      int errorCode = 0x0000000;
      try {
        JsonObject objects = parser.parse(jsonLog).getAsJsonObject();
        String conclusion = objects.getAsJsonObject("header").get("test_conclusion")
            .getAsString();
        FLog.d(LOG_TAG, "bar_film_test: " + conclusion);
        boolean pass = conclusion.equalsIgnoreCase("pass");

        if (pass) {
          return 0;
        } else {
          FLog.d(LOG_TAG, conclusion);
        }

        // Bar-film failures use bit 28 as the high bit, with bar direction on bit 0 and contrast
        // attenuation on bit 1.
        errorCode = 0x10000000;
        String barDirectionResult = "";
        try {
          barDirectionResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("analysis").getAsJsonObject("result")
              .getAsJsonObject("Bar direction").get("Pass")
              .getAsString();
        } catch (Exception e) {
          errorCode |= 0x10000001;
        }

        String contrastAttenuationResult = "";
        try {
          contrastAttenuationResult = objects.getAsJsonObject("measurement")
              .getAsJsonObject("analysis").getAsJsonObject("result")
              .getAsJsonObject("Contrast_attenuation").get("Pass")
              .getAsString();
        } catch (Exception e) {
          errorCode |= 0x0000002;
        }

        FLog.d(LOG_TAG, "barDirectionResult : " + barDirectionResult);
        FLog.d(LOG_TAG, "contrastAttenuationResult : " + contrastAttenuationResult);
        // E.g. a failed run missing both fields returns 0x10000000 | 0x1 | 0x2 = 0x10000003.
        return errorCode;

      } catch (Exception e) {
        e.printStackTrace();
        return 0x10000000;
      }
    }
    return 0;
  }

  /**
   * Adds bits to the caller's errorCode rather than replacing it, so results from several tests
   * can be accumulated. An empty log returns the incoming bits unchanged; a log that cannot be
   * parsed or lacks a result sets the test's failure bit.
   */
  public static int analyzeCitTestLog(String testID, String jsonLog, int errorCode){
    new GsonBuilder().setPrettyPrinting().create();
    JsonParser parser = new JsonParser();
    FLog.d(LOG_TAG, "testID : "+ testID);
    if (TextUtils.isEmpty(jsonLog)) {
      FLog.d(LOG_TAG, "jsonLog is empty: "+jsonLog);
      return errorCode;
    }
    // Any testID other than the two handled here leaves errorCode unchanged.
    if(testID.equalsIgnoreCase("connection_test")){
      FLog.d(LOG_TAG, "connection_test: ");
      try{
        JsonObject objects = parser.parse(jsonLog).getAsJsonObject();
        String spiTestResultStr = objects.getAsJsonObject("analysis").getAsJsonObject("result")
            .getAsJsonObject("SPI pins connection")
            .get("Test conclusion").getAsString();
        String resetTestResultStr = objects.getAsJsonObject("analysis").getAsJsonObject("result")
            .getAsJsonObject("SW RESET Test")
            .get("Test conclusion").getAsString();
        String otpTestResultStr = objects.getAsJsonObject("analysis").getAsJsonObject("result")
            .getAsJsonObject("SW RESET Test").getAsJsonObject("OTP Validation")
            .get("Test conclusion").getAsString();
        FLog.d(LOG_TAG, "spiTestResultStr : "+spiTestResultStr);
        FLog.d(LOG_TAG, "resetTestResultStr : "+resetTestResultStr);
        FLog.d(LOG_TAG,  "otpTestResultStr : "+otpTestResultStr);
        // Stages are checked in order and only the first failing one adds its bit, so SPI pass,
        // reset fail and OTP fail adds only 0x2.
        if (!spiTestResultStr.equalsIgnoreCase("pass")) {
          errorCode |= 0x0000001; //bit0, spi fail
        } else if(!resetTestResultStr.equalsIgnoreCase("pass")){
          errorCode |= 0x0000002; //bit1,spi pass,reset fail
        }else if(!otpTestResultStr.equalsIgnoreCase("pass")){
          errorCode |= 0x0000004;//bit2, SPI pass,reset pass,otp fail
        }
      }catch (Exception e){
        e.printStackTrace();
        errorCode |= 0x0000001; // unreadable from the first stage on
      }
    }else if(testID.equalsIgnoreCase("rubber_operation_test")){
      FLog.d(LOG_TAG, "rubber_operation_test: ");
      try{
        JsonObject objects = parser.parse(jsonLog).getAsJsonObject();
        String conclusion = objects.getAsJsonObject("header").get("test_conclusion")
            .getAsString();
        FLog.d(LOG_TAG, "rubber_operation_test: "+conclusion);
        // Any non-pass conclusion adds bit 3. Chained after a connection run with a failed reset,
        // the code goes from 0x2 to 0xA.
        boolean pass = conclusion.equalsIgnoreCase("pass");
        if(!pass){
          errorCode |= 0x0000008;
        }
      }catch (Exception e){
        e.printStackTrace();
        errorCode |= 0x0000008;
      }
    }
    return errorCode;
  }
}
