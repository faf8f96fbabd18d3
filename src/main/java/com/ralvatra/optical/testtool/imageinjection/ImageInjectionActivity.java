/*
 * Shows the names of the files in the injection folder. Start hands the fingerprint engineering
 * service a callback to begin image injection, and Stop ends it. The callback only writes a cancel
 * or an error into the status line.
 */
package com.ralvatra.optical.testtool.imageinjection;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.FileStorageManagement;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.testtool.utils.FilenameUtils;
import com.ralvatra.optical.testtool.utils.Utils;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the images of the injection folder and has the sensor take them instead of a finger.
 */
public class ImageInjectionActivity extends Activity {
    private static final String TAG = ImageInjectionActivity.class.getSimpleName();

    private FingerprintEngineering mFingerprintEngineering;
    private TextView mImagesView;
    private TextView mStatusView;

    /**
     * Created once with the activity, so every Start registers the same callback object.
     */
    private final FingerprintEngineering.ImageInjectionCallback mCallback =
            new FingerprintEngineering.ImageInjectionCallback() {
                @Override
                public void onCancel() {
                    mStatusView.setText(R.string.image_injection_stopped);
                }

                @Override
                public void onError(InjectionError error) {
                    mStatusView.setText(getString(R.string.error) + ": " + error);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_injection);
        mImagesView = findViewById(R.id.image_injection_images);
        mStatusView = findViewById(R.id.image_injection_status);
        // Listed before the service is made, so the folder's contents show even when the service
        // is unavailable.
        listImages();
        try {
            mFingerprintEngineering = new FingerprintEngineering();
        } catch (RemoteException e) {
            FLog.e(TAG, "FingerprintEngineering not available", e);
            mStatusView.setText(R.string.service_unavailable);
            return;
        }
        findViewById(R.id.image_injection_start_button).setOnClickListener(v -> {
            mStatusView.setText(R.string.image_injection_started);
            mFingerprintEngineering.startImageInjection(mCallback);
        });
        // Stopping unregisters the callback, so the service's cancel does not reach it.
        findViewById(R.id.image_injection_stop_button).setOnClickListener(v -> {
            mFingerprintEngineering.stopImageInjection();
            mStatusView.setText(R.string.image_injection_stopped);
        });
    }

    private void listImages() {
        File dir = Utils.getImageInjectionDir(this);
        String[] names = FileStorageManagement.listImageFileNames(dir, null);
        // With no files the text names the folder path, telling where images are expected.
        if (names.length == 0) {
            mImagesView.setText(getString(R.string.image_injection_no_images, dir.getPath()));
            return;
        }
        // Sorted so the list is in name order, not in the order the file system returns.
        Arrays.sort(names);
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            list.append(FilenameUtils.stripExtension(name)).append('\n');
        }
        // trim drops the newline after the last name.
        mImagesView.setText(list.toString().trim());
    }
}
