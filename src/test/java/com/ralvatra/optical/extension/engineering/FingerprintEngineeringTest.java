/*
 * Exercises FingerprintEngineering and ImageWriter with a generated finger image on the sensor.
 * The tests cover capture, verify and enroll of one finger, writing a capture as FMI and algo2
 * files, the image subscription, and image injection from the app's ImageInjection folder. Results
 * come back through callbacks, so each test stores them in an AtomicReference or a copy-on-write
 * list and waits with waitFor, which idles the main looper. release after every test stops
 * injection and subscription and removes enrolled fingers.
 */
package com.ralvatra.optical.extension.engineering;

import static com.ralvatra.optical.Device.HEIGHT;
import static com.ralvatra.optical.Device.WIDTH;
import static com.ralvatra.optical.Device.fingerImage;
import static com.ralvatra.optical.Device.placeFinger;
import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.extension.imagewriter.ImageWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerprintEngineeringTest {
    @After
    public void release() {
        Device.release();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Idles the main looper until a callback has stored a value and returns it; waitFor fails the
     * test after five seconds.
     */
    private static <T> T await(AtomicReference<T> result) {
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void capturesVerifiesAndEnrollsTheFingerOnTheSensor() throws Exception {
        FingerprintEngineering engineering = new FingerprintEngineering();
        byte[] finger = placeFinger(folder.newFile("finger.png"), 2);

        AtomicReference<FingerprintEngineering.CaptureData> capture = new AtomicReference<>();
        engineering.startCapture(capture::set);
        FingerprintEngineering.CaptureData image = await(capture);
        assertTrue(image.isImageCaptured());
        // The sensor image comes back unchanged as both the raw and the enhanced pixels, one byte
        // per pixel, at 96 by 96.
        assertArrayEquals(finger, image.getRawImage().getPixels());
        assertArrayEquals(finger, image.getEnhancedImage().getPixels());
        assertEquals(WIDTH, image.getEnhancedImage().getWidth());
        assertEquals(HEIGHT, image.getEnhancedImage().getHeight());

        AtomicReference<FingerprintEngineering.ImageData> unknown = new AtomicReference<>();
        engineering.startVerify(unknown::set);
        // Nothing is enrolled yet, so verify reports the finger as not identified; the callback
        // receives ImageData, which is cast to VerifyData.
        assertFalse(((FingerprintEngineering.VerifyData) await(unknown)).isIdentified());

        List<FingerprintEngineering.EnrollData> samples = new CopyOnWriteArrayList<>();
        engineering.startEnroll(data -> samples.add((FingerprintEngineering.EnrollData) data));
        waitFor(() -> samples.size() == 3);
        // Enroll takes three samples with remaining counts 2, 1 and 0; the last one is accepted,
        // holds a complete result and carries the new user id.
        assertEquals(List.of(2, 1, 0), samples.stream().map(FingerprintEngineering.EnrollData::getRemaining).toList());
        assertTrue(samples.get(2).isAccepted());
        assertTrue(samples.get(2).getEnrollResult().isComplete());
        int userId = samples.get(2).getUserId();
        assertNotEquals(0, userId);

        AtomicReference<FingerprintEngineering.ImageData> known = new AtomicReference<>();
        engineering.startVerify(known::set);
        FingerprintEngineering.VerifyData verified = (FingerprintEngineering.VerifyData) await(known);
        assertTrue(verified.isIdentified());
        assertEquals(userId, verified.getUserId());

        AtomicReference<FingerprintEngineering.ImageData> twice = new AtomicReference<>();
        // Enrolling the same finger again yields one EnrollData that is marked as an error and not
        // accepted.
        engineering.startEnroll(twice::set);
        FingerprintEngineering.EnrollData refused = (FingerprintEngineering.EnrollData) await(twice);
        assertTrue(refused.isError());
        assertFalse(refused.isAccepted());
    }

    @Test
    public void theImageWriterSavesFmiAndAlgo2FilesInANewNumberedFolder() throws Exception {
        placeFinger(folder.newFile("finger.png"), 3);
        FingerprintEngineering engineering = new FingerprintEngineering();
        AtomicReference<FingerprintEngineering.CaptureData> capture = new AtomicReference<>();
        engineering.startCapture(capture::set);
        FingerprintEngineering.CaptureData image = await(capture);

        Application app = RuntimeEnvironment.getApplication();
        // Each new ImageWriter creates the next numbered folder under
        // Fingerprints/ImageCollection: the first gets 0001 and receives the image, and the second
        // creates 0002, which is only checked to exist.
        ImageWriter first = new ImageWriter(app, "ImageCollection");
        first.writeImage(image);
        new ImageWriter(app, "ImageCollection");
        File root = new File(app.getExternalFilesDir("Fingerprints"), "ImageCollection");
        assertTrue(new File(root, "0002").isDirectory());
        // One written capture gives exactly two files: an .fmi file starting with ".FMI", and a
        // .bin file ending in _0001 that holds the algo2 pixels.
        File[] files = new File(root, "0001").listFiles();
        assertEquals(2, files.length);
        for (File file : files) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".fmi")) {
                assertEquals(".FMI", new String(bytes, 0, 4));
            } else {
                assertTrue(file.getName().endsWith("_0001.bin"));
                assertArrayEquals(image.getAlgo2Image().getPixels(), bytes);
            }
        }
    }

    @Test
    public void subscriptionHandsOnEveryImage() throws Exception {
        byte[] finger = placeFinger(folder.newFile("finger.png"), 4);
        FingerprintEngineering engineering = new FingerprintEngineering();
        List<FingerprintEngineering.ImageData> images = new CopyOnWriteArrayList<>();
        // The subscription hands on each captured image, so one capture gives one image whose raw
        // pixels are the sensor image; the finally block stops it even when an assertion fails.
        engineering.startImageSubscription(images::add);
        try {
            AtomicReference<FingerprintEngineering.CaptureData> capture = new AtomicReference<>();
            engineering.startCapture(capture::set);
            await(capture);
            waitFor(() -> images.size() == 1);
            assertArrayEquals(finger, images.get(0).getRawImage().getPixels());
        } finally {
            engineering.stopImageSubscription();
        }
    }

    @Test
    public void injectionTakesTheFolderImagesAndReportsErrors() throws Exception {
        FingerprintEngineering engineering = new FingerprintEngineering();
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Fingerprints"), "ImageInjection");
        List<String> events = new CopyOnWriteArrayList<>();
        FingerprintEngineering.ImageInjectionCallback callback = new FingerprintEngineering.ImageInjectionCallback() {
            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onError(InjectionError error) {
                events.add(error.name());
            }
        };
        // The ImageInjection folder does not exist yet, so starting injection ends in onCancel
        // with no error.
        engineering.startImageInjection(callback);
        waitFor(() -> events.equals(List.of("cancel")));

        assertTrue(dir.mkdirs());
        // The folder now holds a valid PNG and a text file named b.png; the first capture returns
        // a.png's pixels, and the second reaches b.png and reports an error instead of an image.
        byte[] injected = fingerImage(new File(dir, "a.png"), 5);
        Files.write(new File(dir, "b.png").toPath(), "not an image".getBytes());
        engineering.startImageInjection(callback);
        try {
            AtomicReference<FingerprintEngineering.CaptureData> capture = new AtomicReference<>();
            engineering.startCapture(capture::set);
            assertArrayEquals(injected, await(capture).getRawImage().getPixels());
            engineering.startCapture(capture::set);
            // "cancel" from the first injection start is event 0, so the format error is expected
            // at index 1.
            waitFor(() -> events.size() == 2);
            assertEquals("IMAGE_FORMAT_NOT_SUPPORTED", events.get(1));
        } finally {
            engineering.stopImageInjection();
        }
    }
}
