/*
 * Holds the ARGB channels and the hot zone for a light spot. The channels start at 255, and the
 * HotZone is created once and handed to whoever calls getHotZone, so edits made through it change
 * this spot.
 */
package com.ralvatra.optical.extension.util;

import androidx.annotation.NonNull;

public class LightSpot {

  public int colorAlpha = 255;
  public int colorRed = 255;
  public int colorGreen = 255;
  public int colorBlue = 255;

  private final HotZone hotZone;

  public LightSpot() {
    hotZone = new HotZone();
  }

  @NonNull
  public HotZone getHotZone() {
    return hotZone;
  }

  public int radiusLarge(int width, int height) {
    // Half the larger side, computed by a right shift: width 300 and height 201 give 150, and an
    // odd side of 301 also gives 150.
    return Math.max(width, height) >> 1;
  }

  @NonNull
  @Override
  public String toString() {
    return "LightSpot[ARGB:"
        + colorAlpha
        + " "
        + colorRed
        + " "
        + colorGreen
        + " "
        + colorBlue
        + ","
        + hotZone.toString()
        + "]";
  }
}
