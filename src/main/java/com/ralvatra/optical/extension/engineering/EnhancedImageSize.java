package com.ralvatra.optical.extension.engineering;

/**
 * A class storing the dimensions of an enhanced image.
 */
public class EnhancedImageSize {
    /**
     * Fields are public and unvalidated; nothing here keeps them non-negative.
     */
    public int mWidth;
    public int mHeight;

    @Override
    public String toString() {
        return "EnhancedImageSize{" +
                "mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                '}';
    }
}
