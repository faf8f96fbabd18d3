/*
 * Holds heart-rate capture settings as public mutable fields, set by the constructor and passed to
 * the service by FingerprintHeartRate.start.
 */
package com.ralvatra.optical.extension.heartrate;

import com.ralvatra.optical.extension.FLog;

public class HeartRateConfig {

    public int width;

    public int height;

    public int exposure;

    public int gain;

    public int numbers;

    public int interval;

    public boolean debugEnable;

    public int hr_low;

    public int hr_high;

    public int time_pit;

    public int mode;

    /**
     * Copies each argument into the field of the same name without range checks, so hr_low above
     * hr_high is stored as given.
     */
    public HeartRateConfig(int width, int height, int exposure, int gain, int numbers, int interval,
            boolean debugEnable, int hr_low, int hr_high, int time_pit, int mode) {
        FLog.v("HeartRateConfig");
        this.width = width;
        this.height = height;
        this.exposure = exposure;
        this.gain = gain;

        this.debugEnable = debugEnable;
        this.numbers = numbers;
        this.interval = interval;
        this.hr_low = hr_low;
        this.hr_high = hr_high;
        this.time_pit = time_pit;
        this.mode = mode;
    }

}
