/*
 * Wraps Android's Log so every message shares the tag "FpcApp", with the caller's tag folded into
 * the text; each level method and the enter/exit tracing helpers build that text through
 * formatMessage.
 */
package com.ralvatra.optical.extension;

import android.util.Log;

import java.util.IllegalFormatException;

public final class FLog {
    /**
     * When called with exactly two strings, Java picks this overload over e(String, Object...), so
     * the first string is treated as the tag.
     */
    public static void e(String tag, String msg, Object... params) {
        Log.e("FpcApp", formatMessage(tag, msg, params));
    }

    public static void e(String methodName, Object... params) {
        Log.e("FpcApp", formatMessage(null, methodName, params));
    }

    /**
     * The Throwable goes to Log as its own argument so its stack trace is logged; no params are
     * passed, so msg never goes through String.format.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e("FpcApp", formatMessage(tag, msg), tr);
    }

    public static void e(String methodName, Throwable tr) {
        Log.e("FpcApp", formatMessage(null, methodName), tr);
    }

    public static void w(String tag, String msg, Object... params) {
        Log.w("FpcApp", formatMessage(tag, msg, params));
    }

    public static void w(String methodName, Object... params) {
        Log.w("FpcApp", formatMessage(null, methodName, params));
    }

    public static void i(String tag, String msg, Object... params) {
        Log.i("FpcApp", formatMessage(tag, msg, params));
    }

    public static void i(String methodName, Object... params) {
        Log.i("FpcApp", formatMessage(null, methodName, params));
    }

    public static void d(String tag, String msg, Object... params) {
        Log.d("FpcApp", formatMessage(tag, msg, params));
    }

    public static void d(String methodName, Object... params) {
        Log.d("FpcApp", formatMessage(null, methodName, params));
    }

    public static void v(String tag, String msg, Object... params) {
        Log.v("FpcApp", formatMessage(tag, msg, params));
    }

    public static void v(String methodName, Object... params) {
        Log.v("FpcApp", formatMessage(null, methodName, params));
    }

    public static void enter(String tag, String msg, Object... params) {
        Log.v("FpcApp", formatMessage(tag, "--> " + msg, params));
    }

    public static void exit(String tag, String msg, Object... params) {
        Log.v("FpcApp", formatMessage(tag, "<-- " + msg, params));
    }

    private static String formatMessage(String tag, String msg, Object... params) {
        // The tag is prepended before formatting, so a '%' in the tag is read as part of the
        // format string; for example tag "Cam", msg "level %d" and param 5 give "Cam: level 5".
        if (tag != null) {
            msg = tag + ": " + msg;
        }

        // With no params the text is returned unformatted, so a lone '%' is logged as is and
        // cannot throw.
        if (params == null || params.length == 0) return msg;

        try {
            return String.format(msg, params);
        } catch (IllegalFormatException e) {
            // A format mismatch must not stop logging, so the prefixed but unformatted text is
            // logged instead.
            e.printStackTrace();
        }

        return msg;
    }
}
