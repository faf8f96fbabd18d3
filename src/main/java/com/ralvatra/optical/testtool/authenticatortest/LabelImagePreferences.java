/*
 * Static accessors for one private SharedPreferences file that holds the label tool's settings.
 * Each getter passes a fixed default for an unset key. Each setter commits through apply(), which
 * updates memory at once and writes to disk in the background.
 */
package com.ralvatra.optical.testtool.authenticatortest;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvatra.optical.R;

public class LabelImagePreferences {

    private static final String KEY_TESTER = "tester_name";
    private static final String KEY_FINGER_TYPE = "finger_type";
    private static final String KEY_FINGER_TYPE_POS = "finger_type_pos";
    private static final String KEY_ACTION = "label_action";
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_CONDITION_POS = "condition_pos";
    private static final String KEY_EXTRA = "extra";
    private static final String KEY_LABEL_REFRESH = "label_refresh";
    private static final String KEY_LABEL_ENABLE = "label_enable";
    private static final String KEY_PREVIEW_ENABLE = "authen_img_preview";
    private static final String KEY_SAVE_ENABLE = "img_save_enable";

    private static final String PREF_NAME = "label_img_pref";

    /**
     * With this null default, getExtraInfo returns null until extra info is stored, so callers
     * check for null before using it.
     */
    public static final String EXTRA_INFO_DEFAULT = null;

    /**
     * Label and save default to on; preview and refresh default to off.
     */
    public static boolean isLabelEnabled(Context context) {
        return getBoolean(context, KEY_LABEL_ENABLE, true);
    }

    public static void setLabelEnable(Context context, boolean enable) {
        setBoolean(context, KEY_LABEL_ENABLE, enable);
    }

    public static boolean isLabelRefreshed(Context context) {
        return getBoolean(context, KEY_LABEL_REFRESH, false);
    }

    public static void setLabelRefresh(Context context, boolean refresh) {
        setBoolean(context, KEY_LABEL_REFRESH, refresh);
    }

    public static boolean isPreviewEnabled(Context context) {
        return getBoolean(context, KEY_PREVIEW_ENABLE, false);
    }

    public static void setPreviewEnable(Context context, boolean enable) {
        setBoolean(context, KEY_PREVIEW_ENABLE, enable);
    }

    public static boolean isSaveEnabled(Context context) {
        return getBoolean(context, KEY_SAVE_ENABLE, true);
    }

    public static void setSaveEnable(Context context, boolean enable) {
        setBoolean(context, KEY_SAVE_ENABLE, enable);
    }

    public static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getTester(Context context) {
        return getString(context, KEY_TESTER, "");
    }

    public static void setTester(Context context, String name) {
        setString(context, KEY_TESTER, name);
    }

    public static String getAction(Context context) {
        // The "reg" default makes the activity's isAuth false when no action is stored.
        return getString(context, KEY_ACTION, "reg");
    }

    public static void setAction(Context context, String action) {
        setString(context, KEY_ACTION, action);
    }

    public static String getFingerType(Context context) {
        return getString(context, KEY_FINGER_TYPE, "L1");
    }

    public static void setFingerType(Context context, String fingerType) {
        setString(context, KEY_FINGER_TYPE, fingerType);
    }

    public static int getFingerTypePos(Context context) {
        // Holds a radio button view id rather than an index; by default the L1 button is checked.
        return getPreferences(context).getInt(KEY_FINGER_TYPE_POS, R.id.radio_buttonl1);
    }

    public static void setFingerTypePos(Context context, int pos) {
        getPreferences(context).edit().putInt(KEY_FINGER_TYPE_POS, pos).apply();
    }

    public static String getCondition(Context context) {
        return getString(context, KEY_CONDITION, "normal");
    }

    public static void setCondition(Context context, String condition) {
        setString(context, KEY_CONDITION, condition);
    }

    public static int getConditionPos(Context context) {
        // A spinner index into the condition list; 0 selects the first entry.
        return getPreferences(context).getInt(KEY_CONDITION_POS, 0);
    }

    public static void setConditionPos(Context context, int pos) {
        getPreferences(context).edit().putInt(KEY_CONDITION_POS, pos).apply();
    }

    public static String getExtraInfo(Context context) {
        return getString(context, KEY_EXTRA, EXTRA_INFO_DEFAULT);
    }

    public static void setExtraInfo(Context context, String extra) {
        setString(context, KEY_EXTRA, extra);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getPreferences(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // apply() reports no failure, but the new value is visible to later reads at once.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return getPreferences(context).getString(key, def);
    }

    public static void setString(Context context, String key, String value) {
        // Storing null removes the key, so the next getString returns its default, such as "reg"
        // for the action.
        getPreferences(context).edit().putString(key, value).apply();
    }
}
