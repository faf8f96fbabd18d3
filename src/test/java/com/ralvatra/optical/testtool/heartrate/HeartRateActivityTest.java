/*
 * Checks that HeartRateActivity starts the heart-rate service, keeps confirmed settings for a new
 * activity, and shows a measured pulse or a cancellation. Fields are confirmed by the Done editor
 * action. The measure helper waits for the expected toast and for the measure button to be enabled
 * again.
 */
package com.ralvatra.optical.testtool.heartrate;

import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeartRateActivityTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity; the
     * first test replaces this one on purpose.
     */
    private ActivityController<HeartRateActivity> controller = Robolectric.buildActivity(HeartRateActivity.class).setup();

    @After
    public void release() {
        Device.release();
    }

    private TextView view(int id) {
        return controller.get().findViewById(id);
    }

    /** Types the value and confirms it, as the keyboard's Done does. */
    private void enter(int id, String value) {
        view(id).setText(value);
        // Sends Done as the keyboard would, which is what makes the activity take the typed value.
        view(id).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * With leave set, the helper waits for the button to disable, meaning the measurement is
     * running, and then pauses the activity; the second test expects that pause to cancel the
     * measurement.
     */
    private void measure(boolean leave, String expectedToast) {
        view(R.id.bt_measure).performClick();
        if (leave) {
            waitFor(() -> !view(R.id.bt_measure).isEnabled());
            controller.pause();
        }
        waitFor(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()) && view(R.id.bt_measure).isEnabled());
    }

    @Test
    public void keepsTheSettingsAndMeasuresThePulse() {
        assertEquals("com.ralvatra.optical.heartrate.on",
                shadowOf(controller.get()).getNextStartedService().getAction());
        enter(R.id.ed_image_numbers, "2");
        // Confirming an empty field leaves the saved image count at 2, as the check after
        // recreation shows.
        enter(R.id.ed_image_numbers, "");
        enter(R.id.ed_capture_interval, "100");
        enter(R.id.ed_exp_mode, "3");
        // Tears the activity down fully and builds a new one, so the values read back come from
        // saved settings.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(HeartRateActivity.class).setup();
        assertEquals("2", view(R.id.ed_image_numbers).getText().toString());
        assertEquals("3", view(R.id.ed_exp_mode).getText().toString());
        assertEquals("95", view(R.id.ed_time_pit).getText().toString());

        System.setProperty("standin.pulse", "66");
        measure(false, controller.get().getString(R.string.heartrate_measure_done));
        // The property value 66 comes back as "66 bp".
        assertEquals("66 bp", view(R.id.heartrate_show_result).getText().toString());
    }

    @Test
    public void leavingCancelsTheMeasurement() {
        enter(R.id.ed_image_numbers, "100");
        enter(R.id.ed_capture_interval, "100");
        // Leaving mid-measurement shows the cancellation toast and leaves the result at "0 bp".
        measure(true, controller.get().getString(R.string.cancellation_message));
        assertEquals("0 bp", view(R.id.heartrate_show_result).getText().toString());
    }
}
