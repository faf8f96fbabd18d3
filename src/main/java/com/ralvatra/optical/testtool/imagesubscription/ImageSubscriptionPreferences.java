/*
 * Wraps one private shared-preferences file that holds the image-subscription settings, with typed
 * getters for each known key. Keys come from string resources, so they match the keys the settings
 * screen writes. Each boolean defaults to false, and the root path defaults to a directory from
 * Utils.
 */
package com.ralvatra.optical.testtool.imagesubscription;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvatra.optical.R;
import com.ralvatra.optical.testtool.utils.Utils;

public class ImageSubscriptionPreferences {
    /**
     * The settings fragment must use this same name, or its switches write to a different file
     * than these getters read.
     */
    public static final String PREFS_FILENAME = "image_subscription_prefs";

    public static boolean isEnabled(Context context) {
        return getBoolean(context, context.getString(R.string.prefs_enable_key), false);
    }

    public static void setEnable(Context context, boolean enable) {
        setBoolean(context, context.getString(R.string.prefs_enable_key), enable);
    }

    public static boolean isSelfBootEnabled(Context context) {
        return getBoolean(context, context.getString(R.string.prefs_enable_self_boot_key), false);
    }

    public static boolean isSavedInPngFormat(Context context) {
        return getBoolean(context, context.getString(R.string.prefs_save_in_png_format_key), false);
    }

    public static String getRootPath(Context context) {
        // Resolved on every call, so the default only applies while no path is stored under the
        // key.
        final String defaultPath = Utils.getImageSubscriptionDir(context).getAbsolutePath();
        return getString(context, context.getString(R.string.prefs_root_path_key), defaultPath);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // apply() writes to disk in the background. The in-memory value that later reads see
        // changes at once.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }
}
