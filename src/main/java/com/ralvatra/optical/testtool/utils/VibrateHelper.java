/*
 * Plays a short haptic pulse: each instance looks up the system vibrator from the given context
 * once and reuses a single 50 ms default-amplitude one-shot effect, created with the instance, for
 * every vibrateOneShot call.
 */
package com.ralvatra.optical.testtool.utils;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrateHelper {

  private final Vibrator vibrator;
  private final VibrationEffect oneShot = VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE);

  private VibrateHelper(Context context) {
    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  public static VibrateHelper of(Context context) {
    return new VibrateHelper(context);
  }

  public void vibrateOneShot() {
    vibrator.vibrate(oneShot);
  }

}
