/*
 * Keeps the heart-rate test tool's settings as ints in one private SharedPreferences file. Each
 * setting has a getter and setter pair keyed by a string resource, and each getter returns a
 * built-in default until its setter has stored a value. Setters use apply(), so the disk write
 * happens asynchronously, but later reads in the same process see the new value at once.
 */
package com.ralvatra.optical.testtool.heartrate;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvatra.optical.R;

/**
 * Access preferences
 *
 */
public class SettingPreferences {
    /**
     * Width and height both default to 196, so a fresh install reads a 196 by 196 size.
     */
    public static int getWidth(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.tailor_width),196);
    }


    /**
     * Stores the value under the same resource key that getWidth reads, so the two stay paired.
     */
    public static void setWidth(Context context, int width) {
        getPreferences(context).edit().putInt(context.getString(R.string.tailor_width), width).apply();
    }

    public static int getHeight(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.tailor_height),196);
    }


    public static void setHeight(Context context, int height) {
        getPreferences(context).edit().putInt(context.getString(R.string.tailor_height), height).apply();
    }

    /**
     * The flag is stored as an int, not a boolean; getSaveDebugFlag reads 0 while nothing has been
     * stored.
     */
    public static void setSaveDebugFlag(Context context, int flag) {
        getPreferences(context).edit().putInt(context.getString(R.string.save_debug), flag).apply();
    }

    public static int getSaveDebugFlag(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.save_debug), 0);
    }

    public static void setExposure(Context context, int ms) {
        getPreferences(context).edit().putInt(context.getString(R.string.exposure_time), ms).apply();
    }

    /**
     * Reads 1000 until an exposure has been set.
     */
    public static int getExposure(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.exposure_time), 1000);
    }

    public static void setGain(Context context, int gain) {
        getPreferences(context).edit().putInt(context.getString(R.string.analog_gain), gain).apply();
    }

    /**
     * Reads 1024 until a gain has been set.
     */
    public static int getGain(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.analog_gain), 1024);
    }

    public static void setHrLow(Context context, int hr) {
        getPreferences(context).edit().putInt(context.getString(R.string.hr_low), hr).apply();
    }

    /**
     * The low and high bounds default to 5 and 200 and are stored under separate keys, so nothing
     * here keeps low below high.
     */
    public static int getHrLow(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.hr_low), 5 );
    }

    public static void setHrHigh(Context context, int hr) {
        getPreferences(context).edit().putInt(context.getString(R.string.hr_high), hr).apply();
    }

    public static int getHrHigh(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.hr_high), 200 );
    }

    public static void setTimePit(Context context, int ms) {
        getPreferences(context).edit().putInt(context.getString(R.string.time_pit), ms).apply();
    }

    /**
     * Time pit and capture interval share the default 95 but use separate keys, so setting one
     * leaves the other at 95.
     */
    public static int getTimePit(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.time_pit), 95);
    }

    public static void setCaptureInterval(Context context, int ms) {
        getPreferences(context).edit().putInt(context.getString(R.string.capture_interval), ms).apply();
    }

    public static int getCaptureInterval(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.capture_interval), 95);
    }

    public static void setImageNumber(Context context, int ms) {
        getPreferences(context).edit().putInt(context.getString(R.string.image_number), ms).apply();
    }

    /**
     * Reads 32 until a value has been set.
     */
    public static int getImageNumber(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.image_number), 32);
    }

    public static void setExposureMode(Context context, int mode) {
        getPreferences(context).edit().putInt(context.getString(R.string.exp_mode), mode).apply();
    }

    /**
     * Reads 1 until an exposure mode has been set.
     */
    public static int getExposureMode(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.exp_mode), 1);
    }

    /**
     * Gets the heart rate setting preferences
     *
     * @param context the application context
     * @return the shared preferences
     */
    private static SharedPreferences getPreferences(Context context) {
        // Every accessor goes through this one file. Keys come from context.getString, so changing
        // a string resource's value moves that setting to a new key, and the previously stored
        // value is no longer read.
        return context.getSharedPreferences(
                "heartrate_setting_pref",
                Context.MODE_PRIVATE);
    }
}
