/*
 * Exposes fingerprint tuning settings stored as Android system properties. Each setting is a
 * shared FpcProperty constant that checks writes against an inclusive range and reads an int with
 * its own default. Static helpers also cover service availability, background color, capture mode
 * and light spot position and color. All reads and writes go through SystemPropertyProxy, so when
 * the platform class cannot be reached every getter returns its default and every write is
 * dropped. updateLightSpotPositionAndColor instead takes the raw getInt method once and invokes it
 * for eight keys, filling a LightSpot in place.
 */
package com.ralvatra.optical.extension.util;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.ralvatra.optical.extension.FLog;

import java.lang.reflect.Method;

public class FingerprintSystemProperties {

  /**
   * Base for one int-valued property: the key is fixed, the inclusive range can be changed, and
   * subclasses supply how the value is read and written.
   */
  public abstract static class FpcProperty {

    protected final String key;
    /**
     * These defaults span the whole int range, so a property built with only a key accepts any int
     * until setRange narrows it.
     */
    protected int min = Integer.MIN_VALUE;
    protected int max = Integer.MAX_VALUE;

    public FpcProperty(@NonNull String key) {
      this.key = key;
    }

    public FpcProperty(@NonNull String key, int min, int max) {
      // min equal to max is allowed and leaves exactly one legal value.
      if (min > max) {
        throw new IllegalArgumentException("min value is greater than max value!");
      }

      this.key = key;
      this.min = min;
      this.max = max;
    }

    /**
     * The constants below are public static final, so calling this on one of them changes the
     * accepted range for every caller in the process.
     */
    public void setRange(int min, int max) {
      if (min > max) {
        throw new IllegalArgumentException("min value is greater than max value!");
      }

      this.min = min;
      this.max = max;
    }

    public int getMin() {
      return this.min;
    }

    public int getMax() {
      return this.max;
    }

    /**
     * Both ends are inclusive: with range 1..2, values 1 and 2 pass while 0 and 3 fail.
     */
    public boolean isInRange(int value) {
      return value >= min && value <= max;
    }

    /**
     * Implementations return the stored value without checking it against the range, so a value
     * written by other means can fall outside min..max.
     */
    public abstract int get();
    public abstract void set(int value);
  }

  public static final FpcProperty EXPOSURE_TIME =
      new FpcProperty("persist.vendor.fpc.exposuretime", 0, 2000) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          // The value is stored as decimal text, so 1500 becomes "1500", which getInt parses back.
          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 0);
        }

        @Override
        public String toString() {
          return "Fpc exposure time";
        }
      };

  public static final FpcProperty ANALOG_GAIN =
      new FpcProperty("persist.vendor.fpc.analoggain", 0, 8192) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 0);
        }

        @Override
        public String toString() {
          return "Fpc analog gain";
        }
      };

  public static final FpcProperty CAPTURE_COUNTS =
      new FpcProperty("persist.vendor.fpc.capture.counts", 1, 2) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 1);
        }

        @Override
        public String toString() {
          return "Capture counts";
        }
      };

  public static final FpcProperty CAPTURE_DELAY =
      new FpcProperty("persist.vendor.fpc.capture.interval.delay", 0, 2000) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 0);
        }

        @Override
        public String toString() {
          return "Capture interval delay";
        }
      };

  public static final FpcProperty ILLUMINATION_LEVEL =
      new FpcProperty("persist.vendor.fpc.illumination.level", 0, 3) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 0);
        }

        @Override
        public String toString() {
          return "Fpc illumination level";
        }
      };

  public static final FpcProperty ILLUMINATION_DELAY =
      new FpcProperty("persist.vendor.fpc.illumination.delay", 0, 1800) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 100);
        }

        @Override
        public String toString() {
          return "Fpc illumination delay";
        }
      };

  public static final FpcProperty HOT_ZONE_BOTTOM =
      new FpcProperty("persist.vendor.fpc.hotzone.bottom") {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 0);
        }

        @Override
        public String toString() {
          return "Hot-zone bottom";
        }
      };

  public static final FpcProperty HOT_ZONE_LEFT =
      new FpcProperty("persist.vendor.fpc.hotzone.left") {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 0);
        }

        @Override
        public String toString() {
          return "Hot-zone left";
        }
      };

  public static final FpcProperty HOT_ZONE_RIGHT =
      new FpcProperty("persist.vendor.fpc.hotzone.right") {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 0);
        }

        @Override
        public String toString() {
          return "Hot-zone right";
        }
      };

  public static final FpcProperty HOT_ZONE_TOP =
      new FpcProperty("persist.vendor.fpc.hotzone.top") {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 0);
        }

        @Override
        public String toString() {
          return "Hot-zone top";
        }
      };

  public static final FpcProperty FINGER_LOGO_SCALE =
      new FpcProperty("persist.vendor.fpc.logo.scale", 50, 100) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 80);
        }

        @Override
        public String toString() {
          return "Finger logo scaling";
        }
      };

  public static final FpcProperty EXP_SCALE =
      new FpcProperty("persist.vendor.fpc.second.exp.scale", 0, 100) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 100);
        }

        @Override
        public String toString() {
          return "Multi capture exposure time scaling";
        }
      };

  public static final FpcProperty GAIN_SCALE =
      new FpcProperty("persist.vendor.fpc.second.gain.scale", 0, 100) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 100);
        }

        @Override
        public String toString() {
          return "Multi capture gain scaling";
        }
      };

  public static final FpcProperty TEST_SCENE =
      new FpcProperty("persist.vendor.fpc.test.scene", 0, 3) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 0);
        }

        @Override
        public String toString() {
          return "Test scene";
        }
      };

  public static final FpcProperty SPOOF_LEVEL =
      new FpcProperty("persist.vendor.fpc.algo.spoof.level", 0, 15) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 15);
        }

        @Override
        public String toString() {
          return "anti spoof level";
        }
      };

  public static final FpcProperty STT_HOTZONE_ENABLE =
      new FpcProperty("persist.vendor.fpc.stt.hotzone.enable", 0, 1) {
        @Override
        public void set(int value) {
          if (!isInRange(value)) {
            throw new IllegalArgumentException("Value out of range!");
          }

          SystemPropertyProxy.setValue(key, String.valueOf(value));
        }

        @Override
        public int get() {
          return SystemPropertyProxy.getInt(key, 1);
        }

        @Override
        public String toString() {
          return "stt hotzone enable";
        }
      };

  /**
   * Check whether FpcOpticalService may be used.
   *
   * @return true if it could support.
   */
  public static boolean isFpcOpticalServiceAvailable() {
    // Defaults to true, so the service is treated as usable unless the property says otherwise.
    return SystemPropertyProxy.getBoolean("persist.vendor.fpc.service.available", true);
  }

  /**
   * Set the state for fpcopticalservice available.
   *
   * @param enable it could support FpcOpticalService.
   */
  public static void setFpcOpticalServiceAvailable(boolean enable) {
    // Written as "1" or "0", which the platform getBoolean reads back as true and false.
    SystemPropertyProxy.setValue("persist.vendor.fpc.service.available", enable ? "1" : "0");
  }

  /**
   * Get the configured background color
   *
   * @return A color value in the form 0xAARRGGBB.
   */
  @ColorInt
  public static int getBackgroundColorConfig() {
    // The property is expected to hold eight hex digits in AARRGGBB order, without a leading '#'.
    String hex =
        SystemPropertyProxy.getValue("persist.vendor.fpc.background.color", "ff000000");

    // Any other length, such as a six-digit "ff0000", falls back to opaque black. The content is
    // not checked, so eight characters that are not all hex digits make Color.parseColor throw
    // IllegalArgumentException.
    if (hex.length() != 8) {
      hex = "ff000000";
    }

    // For example, "80ff0000" becomes "#80ff0000" and parses to red with alpha 128.
    return Color.parseColor(String.format("#%s", hex));
  }

  /**
   * Check is it enable capture mode or not
   *
   * @return true if it could support
   */
  public static boolean isCaptureModeEnabled() {
    return SystemPropertyProxy.getBoolean("persist.vendor.fpc.ict.capture", false);
  }

  /**
   * Get the configured capture count.
   *
   * @return the number of images captured in a row.
   */
  public static int isMultiCaptureEnabled() {
    // Returns the stored count rather than a boolean, and unlike CAPTURE_COUNTS.get() an unset
    // property reads here as 0.
    return SystemPropertyProxy.getInt("persist.vendor.fpc.capture.counts", 0);
  }

  /**
   * Get current light spot setting.
   *
   * @return updated light spot.
   */
  @NonNull
  public static LightSpot getLightSpot() {
    // A fresh LightSpot starts with every color channel at 255, so any key that cannot be read
    // keeps that value.
    return updateLightSpotPositionAndColor(new LightSpot());
  }

  public static int getIlluminationDelay() {
    return SystemPropertyProxy.getInt("persist.vendor.fpc.illumination.delay", 100);
  }

  @NonNull
  public static LightSpot updateLightSpotPositionAndColor(@NonNull LightSpot lightSpot) {
    FLog.v("updateLightSpotPositionAndColor");
    // The reflective getInt is looked up once and reused for all eight reads. A null result means
    // the platform class or method was not found, and the spot is returned unchanged.
    Method getter = SystemPropertyProxy.getMethodGetInt();
    if (getter != null) {
      HotZone hotZone = lightSpot.getHotZone();
      try {
        // Each call passes a null receiver because getInt is static; the int default is boxed for
        // the call, and the boxed result is cast back to Integer.
        hotZone.left = (Integer) getter.invoke(null, "persist.vendor.fpc.hotzone.left", 0);
        hotZone.right = (Integer) getter.invoke(null, "persist.vendor.fpc.hotzone.right", 0);
        hotZone.top = (Integer) getter.invoke(null, "persist.vendor.fpc.hotzone.top", 0);
        hotZone.bottom = (Integer) getter.invoke(null, "persist.vendor.fpc.hotzone.bottom", 0);
        lightSpot.colorAlpha = (Integer) getter.invoke(null, "persist.vendor.fpc.spotcolor.alpha", 255);
        lightSpot.colorRed = (Integer) getter.invoke(null, "persist.vendor.fpc.spotcolor.red", 255);
        lightSpot.colorGreen = (Integer) getter.invoke(null, "persist.vendor.fpc.spotcolor.green", 255);
        lightSpot.colorBlue = (Integer) getter.invoke(null, "persist.vendor.fpc.spotcolor.blue", 255);
      } catch (Exception e) {
        FLog.e("Invalid method: ", e);
      }
    } else {
      FLog.w("Not found getInt method");
    }

    return lightSpot;
  }
}
