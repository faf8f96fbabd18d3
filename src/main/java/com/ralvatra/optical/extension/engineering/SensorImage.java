package com.ralvatra.optical.extension.engineering;

/**
 * One image from the sensor: its pixels, row by row, and its size. Only 8 bits per pixel exist.
 */
public class SensorImage {

    public enum BitsPerPixel {
        BPP_8
    }

    private final int mWidth;
    private final int mHeight;
    private final byte[] mPixels;

    public SensorImage(BitsPerPixel bitsPerPixel, int width, int height, byte[] pixels) {
        mWidth = width;
        mHeight = height;
        // The array is kept as passed, not copied, so later changes by the caller show through
        // getPixels.
        mPixels = pixels;
    }

    public byte[] getPixels() {
        return mPixels;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
