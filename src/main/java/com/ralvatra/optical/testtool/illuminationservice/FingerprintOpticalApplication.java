package com.ralvatra.optical.testtool.illuminationservice;

import android.app.Application;

/**
 * Optical Finger Print Tailor Descendant Application
 */
public class FingerprintOpticalApplication extends Application {

    /**
     * For the application wide initializations. Called by Android runtime before any components
     */
    @Override
    public void onCreate() {
        // No application-wide state is set up yet; the override only keeps the lifecycle hook in
        // place.
        super.onCreate();
    }
}
