/*
 * Checks that LabelImageActivity copies the cached images into a labelled folder under
 * Utils.getImageSubscriptionDir, adds calibration.fmi and deletes the cache. It also checks that
 * the cache is kept when that folder cannot be made. The first test runs FingerprintCalibration
 * beforehand so the device holds calibration data; the second does not.
 */
package com.ralvatra.optical.testtool.authenticatortest;

import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.calibration.FingerprintCalibration;
import com.ralvatra.optical.extension.result.FpcOpticalError;
import com.ralvatra.optical.testtool.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LabelImageActivityTest {
    @After
    public void release() {
        Device.release();
    }

    /** Calibrates the device so that it holds calibration data. */
    private static void calibrate() {
        // Failures are ignored, so the wait relies on the success callback reporting action id 5.
        // Each call runs start, then brightness, then capture on flesh, then save.
        AtomicInteger saved = new AtomicInteger();
        FingerprintCalibration calibration = FingerprintCalibration.createInstance(null,
                new FingerprintCalibration.CalibrationCallback() {
                    @Override
                    public void onActionSuccess(int actionId) {
                        saved.set(actionId);
                    }

                    @Override
                    public void onActionFailed(FpcOpticalError result) {
                    }
                });
        calibration.start(false);
        calibration.setBrightnessLevel(FingerprintCalibration.Brightness.LEVEL_HIGH);
        calibration.capture(FingerprintCalibration.TargetType.FLESH);
        calibration.save();
        waitFor(() -> saved.get() == 5);
    }

    @Test
    public void copiesTheCachedImagesIntoTheLabelledFolderAndDeletesTheCache() throws Exception {
        calibrate();
        File base = Utils.getImageSubscriptionDir(RuntimeEnvironment.getApplication());
        File cache = new File(base, "cache");
        // mkdirs returns true only if the cache did not exist yet, so leftovers from an earlier
        // run fail the test here.
        assertTrue(cache.mkdirs());
        Files.write(new File(cache, "image.fmi").toPath(), new byte[]{1, 2, 3});

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LabelImageActivity.class)
                .putExtra("total", 10).putExtra("success", 8).putExtra("action", "auth");
        LabelImageActivity activity = Robolectric.buildActivity(LabelImageActivity.class, intent).setup().get();
        File calibrationFmi = new File(cache, "calibration.fmi");
        // The activity writes calibration.fmi into the cache on its own after starting; its first
        // four bytes must read ".FMI".
        waitFor(calibrationFmi::isFile);
        assertEquals(".FMI", new String(Files.readAllBytes(calibrationFmi.toPath()), 0, 4));

        ((EditText) activity.findViewById(R.id.ed_tester)).setText("Bob");
        ((EditText) activity.findViewById(R.id.ed_total_count)).setText("12");
        activity.findViewById(R.id.btn_export).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The tester "Bob" appears lowercased as "bob" in the path. The dialog shows the absolute
        // target path, and its positive button runs the export and finishes the activity.
        File labelled = new File(base, "bob/Normal/auth/L1_12_8");
        assertEquals(labelled.getAbsolutePath(), String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        // The image is copied byte for byte, the calibration file comes along, the cache is gone,
        // and the refreshed flag is set.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(labelled, "image.fmi").toPath()));
        assertTrue(new File(labelled, "calibration.fmi").isFile());
        assertFalse(cache.exists());
        assertTrue(LabelImagePreferences.isLabelRefreshed(activity));
    }

    @Test
    public void theCacheStaysWhenTheLabelledFolderCannotBeMade() throws Exception {
        File base = Utils.getImageSubscriptionDir(RuntimeEnvironment.getApplication());
        File cache = new File(base, "cache");
        assertTrue(cache.mkdirs());
        Files.write(new File(cache, "image.fmi").toPath(), new byte[]{1, 2, 3});
        // A plain file named "ann" sits where the tester folder would go, so the folder for "Ann"
        // cannot be created.
        Files.write(new File(base, "ann").toPath(), new byte[0]);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LabelImageActivity.class)
                .putExtra("total", 1).putExtra("success", 1).putExtra("action", "auth");
        LabelImageActivity activity = Robolectric.buildActivity(LabelImageActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.ed_tester)).setText("Ann");
        activity.findViewById(R.id.btn_export).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        // The activity still finishes, but the cached image must stay in place.
        assertTrue(new File(cache, "image.fmi").isFile());
    }
}
