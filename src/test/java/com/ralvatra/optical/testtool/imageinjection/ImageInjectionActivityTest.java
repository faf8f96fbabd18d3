/*
 * Robolectric tests of the image injection screen and of how injected images reach captures. One
 * test checks that an empty injection folder is reported and that starting injection ends in
 * "Injection stopped". The other writes a readable PNG and an unreadable one, then captures
 * through FingerprintEngineering. It expects the first image's pixels, then the format error for
 * the second, and, after stopping, pixels that differ from the injected ones.
 */
package com.ralvatra.optical.testtool.imageinjection;

import static com.ralvatra.optical.Device.fingerImage;
import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.testtool.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageInjectionActivityTest {
    @After
    public void release() {
        Device.release();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anEmptyFolderIsReported() {
        Activity activity = Robolectric.setupActivity(ImageInjectionActivity.class);
        assertEquals("No images in " + Utils.getImageInjectionDir(activity).getPath(), text(activity, R.id.image_injection_images));
        activity.findViewById(R.id.image_injection_start_button).performClick();
        // In VendorServiceStandIn, startInjection finds no images, turns injection off and sends
        // event 502 at once, so the screen must end in the stopped status.
        waitFor(() -> text(activity, R.id.image_injection_status).equals("Injection stopped"));
    }

    @Test
    public void theListedImagesReachTheCapturesAndAnUnreadableOneIsReported() throws Exception {
        // A plain Activity is enough to resolve the injection folder before the screen under test
        // exists, so the files are in place when that screen lists them.
        File dir = Utils.getImageInjectionDir(Robolectric.setupActivity(Activity.class));
        assertTrue(dir.mkdirs());
        byte[] injected = fingerImage(new File(dir, "first.png"), 31);
        // Three bytes cannot be decoded as an image, so this entry must lead to the
        // IMAGE_FORMAT_NOT_SUPPORTED status.
        Files.write(new File(dir, "second.png").toPath(), new byte[]{1, 2, 3});
        Activity activity = Robolectric.setupActivity(ImageInjectionActivity.class);
        // The expected listing shows the names without their .png extension, one per line.
        assertEquals("first\nsecond", text(activity, R.id.image_injection_images));

        activity.findViewById(R.id.image_injection_start_button).performClick();
        FingerprintEngineering engineering = new FingerprintEngineering();
        AtomicReference<FingerprintEngineering.CaptureData> capture = new AtomicReference<>();
        engineering.startCapture(capture::set);
        waitFor(() -> capture.get() != null);
        assertArrayEquals(injected, capture.get().getRawImage().getPixels());

        engineering.startCapture(capture::set);
        waitFor(() -> text(activity, R.id.image_injection_status).equals("Error: IMAGE_FORMAT_NOT_SUPPORTED"));
        activity.findViewById(R.id.image_injection_stop_button).performClick();
        // Clearing the reference makes the wait below wait for a new capture rather than return on
        // the earlier one.
        capture.set(null);
        engineering.startCapture(capture::set);
        waitFor(() -> capture.get() != null);
        // After stopping, VendorServiceStandIn takes the finger from the standin.finger file or
        // its generated pattern, so the pixels must differ from the injected image.
        assertFalse(Arrays.equals(injected, capture.get().getRawImage().getPixels()));
    }
}
