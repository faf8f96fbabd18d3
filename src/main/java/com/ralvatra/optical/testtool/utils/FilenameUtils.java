/*
 * Strips the text from the last dot onward, so "a.b.txt" becomes "a.b"; a name with no dot, or
 * whose only dot is its first character, stays unchanged.
 */
package com.ralvatra.optical.testtool.utils;

/**
 * Generic file/strings Utils class.
 */
public class FilenameUtils {
    public FilenameUtils() {
    }

    public static String stripExtension(String str) {
        if (str == null) {
            return null;
        } else {
            int pos = str.lastIndexOf(".");
            return pos > 0 ? str.substring(0, pos) : str;
        }
    }
}
