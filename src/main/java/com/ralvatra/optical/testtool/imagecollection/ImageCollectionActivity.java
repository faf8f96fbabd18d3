/*
 * Runs a capture loop against the fingerprint engineering service while collecting. Start makes a
 * fresh image writer and requests a capture. Each result is moved to the UI thread and, if an
 * image was taken, saved and shown; then the next capture is requested. Stop, or leaving the
 * screen, clears mCollecting and cancels the pending capture; both paths check that flag.
 */
package com.ralvatra.optical.testtool.imagecollection;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering.CaptureData;
import com.ralvatra.optical.extension.imagewriter.ImageWriter;
import com.ralvatra.optical.testtool.utils.Utils;

import java.io.File;
import java.util.Arrays;

/**
 * Captures images one after another while collecting, and saves each into a new numbered folder
 * of the image collection.
 */
public class ImageCollectionActivity extends Activity {
    private static final String TAG = ImageCollectionActivity.class.getSimpleName();

    private FingerprintEngineering mFingerprintEngineering;
    private ImageWriter mImageWriter;
    private boolean mCollecting;
    private int mCount;
    private ImageView mImageView;
    private TextView mCountView;
    private TextView mFolderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_collection);
        mImageView = findViewById(R.id.image_collection_image);
        mCountView = findViewById(R.id.image_collection_count);
        mFolderView = findViewById(R.id.image_collection_folder);
        try {
            mFingerprintEngineering = new FingerprintEngineering();
        } catch (RemoteException e) {
            FLog.e(TAG, "FingerprintEngineering not available", e);
            mCountView.setText(R.string.service_unavailable);
            // Returning before the listeners are set keeps Start unreachable, so mCollecting stays
            // false and stopCollection never touches the null service.
            return;
        }
        findViewById(R.id.image_collection_start_button).setOnClickListener(v -> startCollection());
        findViewById(R.id.image_collection_stop_button).setOnClickListener(v -> stopCollection());
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCollection();
    }

    private void startCollection() {
        // Ignored while collecting, so Start cannot reset the count or the writer mid-run.
        if (mCollecting) {
            return;
        }
        mImageWriter = new ImageWriter(this, "ImageCollection");
        File[] folders = Utils.getImageCollectionDir(this).listFiles(File::isDirectory);
        if (folders != null && folders.length > 0) {
            // Files sort by their path text, so the last element is the folder whose name sorts
            // last.
            Arrays.sort(folders);
            mFolderView.setText(folders[folders.length - 1].getPath());
        }
        mCount = 0;
        mCountView.setText("0");
        mCollecting = true;
        mFingerprintEngineering.startCapture(this::postImage);
    }

    private void stopCollection() {
        if (mCollecting) {
            mCollecting = false;
            mFingerprintEngineering.cancelCapture();
        }
    }

    /**
     * Images arrive on the service's thread.
     */
    private void postImage(CaptureData data) {
        runOnUiThread(() -> onImage(data));
    }

    private void onImage(CaptureData data) {
        // Results that arrive after stop are dropped and start no new capture.
        if (!mCollecting) {
            return;
        }
        if (data.isImageCaptured()) {
            mImageWriter.writeImage(data);
            // Pre-increment, so the first saved image shows 1.
            mCountView.setText(String.valueOf(++mCount));
            mImageView.setImageBitmap(Utils.getBitmap(data.getEnhancedImage(), false));
        }
        // Requesting the next capture from each result, captured or not, keeps the loop going
        // until stopCollection.
        mFingerprintEngineering.startCapture(this::postImage);
    }
}
