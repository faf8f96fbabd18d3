/*
 * Plain mutable holder for one capture's outcome: four byte buffers, each with its own int size,
 * plus integer status, score and sensor fields, all public and set by whoever builds it.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import java.util.ArrayList;

public class ImageCaptureData {
    public int coverage;
    /**
     * Each list and its size field are separate values, so they only agree if the code that fills
     * them sets both.
     */
    public ArrayList<Byte> rawImage;
    public int rawImageSize;
    public ArrayList<Byte> enhancedImage;
    public int enhancedImageSize;
    public ArrayList<Byte> algo2Image;
    public int algo2ImageSize;
    public ArrayList<Byte> algo2PpData;
    public int algo2PpDataSize;
    public int quality;
    public int temperature;
    public int autTemperature;
    public int remainingSamples;
    public int identifyResult;
    public int templateUpdateResult;
    public int authScore;
    public int userId;
    public int mode;
    public int captureResult;
    public int enrollResult;
    public int atkType;
    public int ppMaskare;
    public int ppResult;
    public int expMode;
    public int identifyRetry;
    public int pathhid;
}
