/*
 * Three buttons start a capture, a verify or an enroll on the fingerprint engineering service, and
 * each delivers its ImageData to postResult, which moves it to the UI thread. showResult then
 * shows the enhanced image and a text whose extra lines depend on the runtime type. Verify and
 * enroll data add their own values; a plain capture shows only its capture result.
 */
package com.ralvatra.optical.testtool.imagedemonstration;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering.EnrollData;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering.ImageData;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering.VerifyData;
import com.ralvatra.optical.testtool.utils.Utils;

import java.util.Locale;

/**
 * Captures, verifies or enrolls one image and shows its enhanced image with the values the sensor
 * gave for it.
 */
public class ImageDemonstrationActivity extends Activity {
    private static final String TAG = ImageDemonstrationActivity.class.getSimpleName();

    private FingerprintEngineering mFingerprintEngineering;
    private ImageView mImageView;
    private TextView mResultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_demonstration);
        mImageView = findViewById(R.id.image_demonstration_image);
        mResultView = findViewById(R.id.image_demonstration_result);
        try {
            mFingerprintEngineering = new FingerprintEngineering();
        } catch (RemoteException e) {
            FLog.e(TAG, "FingerprintEngineering not available", e);
            mResultView.setText(R.string.service_unavailable);
            // Returning before the listeners are set leaves the buttons inert, and onPause checks
            // for the null service.
            return;
        }
        findViewById(R.id.image_demonstration_capture_button).setOnClickListener(
                v -> mFingerprintEngineering.startCapture(this::postResult));
        findViewById(R.id.image_demonstration_verify_button).setOnClickListener(
                v -> mFingerprintEngineering.startVerify(this::postResult));
        findViewById(R.id.image_demonstration_enroll_button).setOnClickListener(
                v -> mFingerprintEngineering.startEnroll(this::postResult));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when the service could not be made in onCreate.
        if (mFingerprintEngineering != null) {
            mFingerprintEngineering.cancelCapture();
        }
    }

    /**
     * Results arrive on the service's thread.
     */
    private void postResult(ImageData data) {
        // Views may only be touched on the UI thread.
        runOnUiThread(() -> showResult(data));
    }

    private void showResult(ImageData data) {
        StringBuilder text = new StringBuilder("Capture: ").append(data.getCaptureResult().describe());
        // Without a captured image the previous one stays on screen, so the image may belong to an
        // earlier result than the text.
        if (data.isImageCaptured()) {
            mImageView.setImageBitmap(Utils.getBitmap(data.getEnhancedImage(), false));
        }
        if (data instanceof VerifyData) {
            VerifyData verify = (VerifyData) data;
            // Locale.US keeps the numbers in ASCII digits whatever the device's locale.
            text.append(String.format(Locale.US, "\nIdentified: %b\nUser id: %d\nScore: %d\nCoverage: %d\nQuality: %d",
                    verify.isIdentified(), verify.getUserId(), verify.getAuthScore(), verify.getCoverage(),
                    verify.getQuality()));
        } else if (data instanceof EnrollData) {
            EnrollData enroll = (EnrollData) data;
            text.append(String.format(Locale.US, "\nAccepted: %b\nRemaining: %d\nError: %s",
                    enroll.isAccepted(), enroll.getRemaining(), enroll.getError().describe()));
        }
        mResultView.setText(text.toString());
    }
}
