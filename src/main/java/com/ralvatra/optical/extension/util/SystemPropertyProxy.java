/*
 * Reads and writes Android system properties by reflection on android.os.SystemProperties, which
 * is looked up once when the class loads. Each accessor resolves its method on every call and
 * invokes it statically. If the class is missing or the lookup or invocation throws, the error is
 * logged rather than thrown: getters return the caller's default and setValue does nothing.
 */
package com.ralvatra.optical.extension.util;

import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;

public class SystemPropertyProxy {

  /**
   * Null when the platform class cannot be loaded, which sends every method below to its fallback.
   */
  private static final Class<?> systemProperties = getSystemPropertiesClass();

  public static boolean getBoolean(@NonNull String key, boolean defaultValue) {
    Log.v("SystemPropertyProxy", "getBoolean");

    if (systemProperties != null) {
      try {
        Method method =
            systemProperties.getMethod("getBoolean", String.class, boolean.class);
        // The default is boxed to match the reflective signature, and the cast unboxes the result.
        return (boolean) method.invoke(null, key, Boolean.valueOf(defaultValue));
      } catch (Exception e) {
        Log.e("SystemPropertyProxy", "Invalid class/method", e);
      }
    } else {
      Log.w("SystemPropertyProxy", "Not found SystemProperties class");
    }

    Log.d("SystemPropertyProxy", "Return default boolean");
    return defaultValue;
  }

  public static int getInt(@NonNull String key, int defaultValue) {
    Log.v("SystemPropertyProxy", "getInt");

    if (systemProperties != null) {
      try {
        Method method = systemProperties.getMethod("getInt", String.class, int.class);
        // Exceptions thrown inside SystemProperties arrive wrapped in InvocationTargetException
        // and are caught together with the lookup errors.
        return (int) method.invoke(null, key, defaultValue);
      } catch (Exception e) {
        Log.e("SystemPropertyProxy", "Invalid class/method", e);
      }
    } else {
      Log.w("SystemPropertyProxy", "Not found SystemProperties class");
    }

    Log.d("SystemPropertyProxy", "Return default integer");
    return defaultValue;
  }

  public static String getValue(@NonNull String key, @NonNull String defaultValue) {
    Log.v("SystemPropertyProxy", "getProperty");

    if (systemProperties != null) {
      try {
        Method method = systemProperties.getMethod("get", String.class, String.class);
        return (String) method.invoke(null, key, defaultValue);
      } catch (Exception e) {
        Log.e("SystemPropertyProxy", "Invalid class/method", e);
      }
    } else {
      Log.w("SystemPropertyProxy", "Not found SystemProperties class");
    }

    Log.d("SystemPropertyProxy", "Return default value");
    return defaultValue;
  }

  public static void setValue(@NonNull String key, @NonNull String val) {
    Log.v("SystemPropertyProxy", "setProperty");

    if (systemProperties != null) {
      try {
        Method method = systemProperties.getMethod("set", String.class, String.class);
        Log.d("SystemPropertyProxy", "set [key: " + key + ", val: " + val + "] success");
        method.invoke(null, key, val);
      } catch (Exception e) {
        Log.e("SystemPropertyProxy", "Invalid class/method", e);
      }
    } else {
      Log.w("SystemPropertyProxy", "Not found SystemProperties class");
    }
  }

  private static Class getSystemPropertiesClass() {
    Log.d("SystemPropertyProxy", "Try to get SystemProperties class");
    try {
      // A missing class is reported and yields null rather than failing class initialization.
      return Class.forName("android.os.SystemProperties");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Exposes the raw getInt method for callers that invoke it repeatedly themselves, and returns
   * null when the class or method is unavailable.
   */
  public static Method getMethodGetInt() {
    Log.v("SystemPropertyProxy", "getMethodGetInt");
    if (systemProperties != null) {
      try {
        return systemProperties.getMethod("getInt", String.class, int.class);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      Log.w("SystemPropertyProxy", "Not found SystemProperties class");
    }

    return null;
  }
}
