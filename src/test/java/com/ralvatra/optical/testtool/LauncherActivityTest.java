/*
 * Checks which launcher entries are shown under two system properties, what the connection-test
 * shortcut starts, and the values in the About dialog. Visibility is checked after a pause and
 * resume, so the new property values are picked up before the views are read.
 */
package com.ralvatra.optical.testtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import android.widget.TextView;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.R;
import com.ralvatra.optical.testtool.sensortest.SensorTestActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @After
    public void release() {
        Device.release();
    }

    private static int visibility(ActivityController<LauncherActivity> launcher, int id) {
        return launcher.get().findViewById(id).getVisibility();
    }

    @Test
    public void thePropertyAndTheTestSceneChooseTheEntries() {
        // By default the image demonstration entry is hidden, and the sensor test and About
        // entries are visible.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(View.GONE, visibility(launcher, R.id.image_demonstration_text));
        assertEquals(View.VISIBLE, visibility(launcher, R.id.sensor_test_text));
        assertEquals(View.VISIBLE, visibility(launcher, R.id.about_text));

        // With capture enabled, both the image demonstration and illumination service entries
        // appear after the resume.
        SystemProperties.set("persist.vendor.fpc.icta.capture.enable", "1");
        launcher.pause().resume();
        assertEquals(View.VISIBLE, visibility(launcher, R.id.image_demonstration_text));
        assertEquals(View.VISIBLE, visibility(launcher, R.id.illumination_service_text));

        // Setting the test scene hides both entries again, even with capture still enabled.
        SystemProperties.set("persist.vendor.fpc.test.scene", "1");
        launcher.pause().resume();
        assertEquals(View.GONE, visibility(launcher, R.id.image_demonstration_text));
        assertEquals(View.GONE, visibility(launcher, R.id.illumination_service_text));

        // The connection shortcut starts SensorTestActivity with the ConnectionSetup extra set to
        // true.
        launcher.get().findViewById(R.id.sensor_connection_test_text).performClick();
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(SensorTestActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("ConnectionSetup", false));
    }

    @Test
    public void aboutShowsTheSensorAndAlgorithmVersions() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        launcher.findViewById(R.id.about_text).performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // trim strips padding left from the fixed-width version field. Note that the hardware id
        // gains a 0x prefix here, while getHardwareIdHex returns it bare.
        assertEquals("STT 1.0.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString().trim());
        assertEquals("4.2.1", ((TextView) about.findViewById(R.id.textAlgo)).getText().toString());
        assertEquals("0xc02", ((TextView) about.findViewById(R.id.textHwID)).getText().toString());
        assertEquals("7", ((TextView) about.findViewById(R.id.textModuleType)).getText().toString());
    }
}
