/*
 * Reads the fallback output directory from the private "fmi" preferences; ImageWriter uses it when
 * its numbered folder cannot be created.
 */
package com.ralvatra.optical.extension.imagewriter;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences("fmi", Context.MODE_PRIVATE);
    }

    public static String getDefaultDir(Context context) {
        return getPref(context).getString("", "sdcard/fpc");
    }
}
