package com.ralvatra.optical.extension.util;

/**
 * The sensor's area on the screen, in pixels; right and bottom are exclusive, as in a Rect.
 */
public class HotZone {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public int width() {
        // Right is exclusive: left 10 and right 20 make 10 pixels.
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public int centerX() {
        // Rounds toward zero: left 0 and right 5 give 2.
        return (left + right) / 2;
    }

    public int centerY() {
        return (top + bottom) / 2;
    }

    @Override
    public String toString() {
        return "HotZone(" + left + ", " + top + " - " + right + ", " + bottom + ")";
    }
}
