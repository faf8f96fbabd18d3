package com.ralvatra.optical.testtool.imagecollection.values;

import android.content.Context;

/**
 * The image collection's settings.
 */
public class Preferences {
    private static final String PREFS_FILENAME = "image_collection_prefs";

    /**
     * Keeps the folder the image collection writes to now.
     */
    public static void setCurrentDir(Context context, String dir) {
        // apply() saves in the background; reads see the new value at once.
        context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit()
                .putString("current_dir", dir).apply();
    }
}
