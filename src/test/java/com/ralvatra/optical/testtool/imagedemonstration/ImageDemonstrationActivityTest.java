/*
 * Robolectric test of the image demonstration screen, which drives the capture, verify and enroll
 * buttons and reads the result text. A finger image is placed before the activity starts. Capture
 * must report no error and show that image. A first verify must find no user, enroll must run
 * until no samples remain, and a second verify must identify a nonzero user id.
 */
package com.ralvatra.optical.testtool.imagedemonstration;

import static com.ralvatra.optical.Device.placeFinger;
import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDemonstrationActivityTest {
    /**
     * Gives placeFinger a fresh file, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    @After
    public void release() {
        Device.release();
    }

    /** Presses the button and returns the result text that replaces the one shown before. */
    private static String press(Activity activity, int button) {
        TextView result = activity.findViewById(R.id.image_demonstration_result);
        // Clearing the text first means the wait below only sees the new result; otherwise the
        // previous text would satisfy the length check at once.
        result.setText("");
        activity.findViewById(button).performClick();
        waitFor(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    @Test
    public void capturesVerifiesAndEnrollsTheFingerAndShowsItsImage() throws Exception {
        byte[] finger = placeFinger(folder.newFile("finger.png"), 30);
        Activity activity = Robolectric.setupActivity(ImageDemonstrationActivity.class);

        assertEquals("Capture: Status FPC_ERROR_NONE (0)", press(activity, R.id.image_demonstration_capture_button));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_demonstration_image)).getDrawable();
        assertNotNull(shown);
        // Compares the red channel of the first shown pixel with the first byte placeFinger
        // returned. The byte is masked with 0xFF because Java bytes are signed, for example byte
        // -56 becomes 200.
        assertEquals(finger[0] & 0xFF, Color.red(shown.getBitmap().getPixel(0, 0)));

        assertTrue(press(activity, R.id.image_demonstration_verify_button).contains("Identified: false\nUser id: 0"));
        TextView result = activity.findViewById(R.id.image_demonstration_result);
        // Enroll is clicked directly rather than through press because its result text changes
        // over several steps; the wait is for the text reporting zero remaining samples.
        activity.findViewById(R.id.image_demonstration_enroll_button).performClick();
        waitFor(() -> result.getText().toString().contains("Remaining: 0"));
        assertTrue(result.getText().toString().contains("Accepted: true"));
        String verified = press(activity, R.id.image_demonstration_verify_button);
        // The whole result is passed as the assertion message so a failure shows it. The absence
        // of "User id: 0\n" rules out id 0, and VendorServiceStandIn hands out template ids
        // starting at 1.
        assertTrue(verified, verified.contains("Identified: true\nUser id: ") && !verified.contains("User id: 0\n"));
    }
}
