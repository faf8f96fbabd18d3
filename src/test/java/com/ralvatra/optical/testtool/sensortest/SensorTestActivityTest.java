/*
 * Robolectric tests of the sensor test screen. Each test opens the screen with a boolean extra
 * that names the rubber setup. The helpers wait for buttons to become enabled and for a non-empty
 * result text. The tests cover the three-rubber calibration and device tests up to the summary, a
 * failing calibration capture, the two-rubber case without the bar, the connection test's pass and
 * fail codes, the bar film test, the fallbacks of the log analysis in Utils, and a hotzone view
 * used while disabled.
 */
package com.ralvatra.optical.testtool.sensortest;

import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import android.widget.TextView;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.util.LightSpot;
import com.ralvatra.optical.testtool.sensortest.views.HotzoneView;
import com.ralvatra.optical.testtool.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorTestActivityTest {
    @Before
    public void noIlluminationDelay() {
        // Set before every test, so every screen opened reads a zero illumination delay.
        SystemProperties.set("persist.vendor.fpc.illumination.delay", "0");
    }

    @After
    public void release() {
        Device.release();
    }

    private static Activity open(String setup) {
        // The setup name is the key of an extra whose value is true, for example ThreeRubberSetup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SensorTestActivity.class).putExtra(setup, true);
        return Robolectric.buildActivity(SensorTestActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the button once the screen enables it. */
    private static void press(Activity activity, int id) {
        View button = activity.findViewById(id);
        // A click on a disabled button would do nothing, so press waits for the screen to enable
        // the button first.
        waitFor(button::isEnabled);
        button.performClick();
    }

    private static void awaitResult(Activity activity, String expected) {
        // The first non-empty result text is the one compared, so a step that showed an
        // intermediate text would fail here.
        waitFor(() -> !text(activity, R.id.sensor_test_result).isEmpty());
        assertEquals(expected, text(activity, R.id.sensor_test_result));
    }

    /**
     * Presses start, then each target button in the given order, then finish, and requires PASS.
     */
    private static void calibrate(Activity activity, int... targets) {
        press(activity, R.id.calibration_start_button);
        for (int target : targets) {
            press(activity, target);
        }
        press(activity, R.id.calibration_finish_button);
        awaitResult(activity, "PASS");
    }

    @Test
    public void threeRubbersCalibrateThenRunTheDeviceTestsAndTheCaptureTest() {
        Activity activity = open("ThreeRubberSetup");
        assertEquals("Calibration", text(activity, R.id.sensor_test_name));
        // In VendorServiceStandIn, each of the three target captures succeeds while calibration is
        // active, unless calibration is listed in standin.fail.
        calibrate(activity, R.id.calibration_capture_flesh_button, R.id.calibration_capture_black_button,
                R.id.calibration_capture_bar_button);
        // After each Next the screen must name the listed test, and that test must pass before the
        // loop moves on.
        for (String test : new String[]{"Rubber operation test", "Diffuse light test", "Bar target test", "Image capture test"}) {
            press(activity, R.id.sensor_test_next_button);
            assertEquals(test, text(activity, R.id.sensor_test_name));
            press(activity, R.id.sensor_test_start_button);
            awaitResult(activity, "PASS");
        }
        press(activity, R.id.sensor_test_next_button);
        assertEquals("Summary", text(activity, R.id.sensor_test_name));
        assertEquals("Calibration: PASS\nRubber operation test: PASS\nDiffuse light test: PASS\n"
                + "Bar target test: PASS\nImage capture test: PASS", text(activity, R.id.sensor_test_description));
    }

    @Test
    public void aFailedCalibrationCaptureEndsTheCaseWithAnError() {
        // A JVM system property read by VendorServiceStandIn; it makes every calibration capture
        // fail. It is set before the activity opens.
        System.setProperty("standin.fail", "calibration");
        Activity activity = open("ThreeRubberSetup");
        press(activity, R.id.calibration_start_button);
        press(activity, R.id.calibration_capture_flesh_button);
        awaitResult(activity, "ERROR");
        // After the error, the start button must be enabled again so that calibration can be run
        // once more.
        assertTrue(activity.findViewById(R.id.calibration_start_button).isEnabled());
    }

    @Test
    public void twoRubbersCalibrateWithoutTheBar() {
        Activity activity = open("TwoRubberSetup");
        // This setup has no bar rubber, so the bar capture button is hidden, and it needs a start
        // press before calibration begins.
        assertEquals(View.GONE, activity.findViewById(R.id.calibration_capture_bar_button).getVisibility());
        press(activity, R.id.sensor_test_start_button);
        calibrate(activity, R.id.calibration_capture_flesh_button, R.id.calibration_capture_black_button);
        press(activity, R.id.sensor_test_next_button);
        assertEquals("Two-rubber calibration: PASS", text(activity, R.id.sensor_test_description));
    }

    @Test
    public void theConnectionTestPassesOrFailsWithItsCode() {
        awaitResult(open("ConnectionSetup"), "PASS");
        System.setProperty("standin.fail", "connection_test");
        // The property is set only after the first screen has passed, so only the second screen
        // sees connection_test failing and must show its code.
        awaitResult(open("ConnectionSetup"), "FAIL 0x8000001");
    }

    @Test
    public void theBarFilmTestCapturesThroughTheFilm() {
        Activity activity = open("BarFilmSetup");
        press(activity, R.id.sensor_test_start_button);
        press(activity, R.id.protection_film_start_button);
        press(activity, R.id.protection_film_strip_button);
        awaitResult(activity, "PASS");
        assertEquals("PASS", text(activity, R.id.calibration_test_step_text));
    }

    @Test
    public void unreadableOrEmptyLogsKeepTheFailureCodes() {
        // Logs with no result, or cut off mid-JSON, must still map to each test's failure code:
        // 0x8000001 for the connection test and 0x1000000 for the rubber operation test.
        assertEquals(0x8000001, Utils.analyzeLogToErrorCode("connection_test", "{\"analysis\":{}}"));
        assertEquals(0x1000000, Utils.analyzeLogToErrorCode("rubber_operation_test", "{\"header\""));
        // analyzeCitTestLog adds to the code passed in. An empty connection JSON log adds bit 0x1
        // to 0x8, an empty rubber log leaves 0x8, and an empty rubber JSON log turns 0 into 0x8.
        assertEquals(0x8 | 0x1, Utils.analyzeCitTestLog("connection_test", "{}", 0x8));
        assertEquals(0x8, Utils.analyzeCitTestLog("rubber_operation_test", "", 0x8));
        assertEquals(0x8, Utils.analyzeCitTestLog("rubber_operation_test", "{}", 0));
    }

    @Test
    public void aHotzoneKeptOutOfTheWindowTakesANewLightSpot() {
        // The hotzone is disabled before the view exists; the test passes as long as adding it,
        // setting a light spot and removing it do not throw.
        SystemProperties.set("persist.vendor.fpc.stt.hotzone.enable", "0");
        HotzoneView hotzone = new HotzoneView(RuntimeEnvironment.getApplication());
        hotzone.addToWindow();
        hotzone.setLightSpot(new LightSpot());
        hotzone.removeFromWindow();
    }
}
