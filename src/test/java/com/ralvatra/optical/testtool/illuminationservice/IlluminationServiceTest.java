/*
 * Covers the illumination settings screen and FingerprintOpticalService. The switch starts and
 * stops the service and writes the availability property. Five taps on its label reveal hidden
 * settings whose selectors write properties once parameter setting is enabled. The service test
 * holds a finger down by blocking a tunnel callback, checks the position, drawing and illumination
 * status of the spot window, and rebuilds the spot in heart-rate mode. The last test checks that a
 * selector clamps its value and works after being attached again.
 */
package com.ralvatra.optical.testtool.illuminationservice;

import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.extension.mifxtunnel.MiFxTunnel;
import com.ralvatra.optical.extension.mifxtunnel.VendorServiceStandIn;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class IlluminationServiceTest {
    @After
    public void release() {
        Device.release();
    }

    @Test
    public void theSwitchStartsTheServiceAndTheHiddenSelectorsWriteTheirProperties() {
        IlluminationServiceActivity activity = Robolectric.setupActivity(IlluminationServiceActivity.class);
        Switch service = activity.findViewById(R.id.settings_illumination_service_available_switch);
        // The switch starts checked. The first click stops the service and writes "0"; the second
        // starts it again with an intent aimed explicitly at FingerprintOpticalService.
        assertTrue(service.isChecked());
        service.performClick();
        assertEquals("com.ralvatra.optical.illuminationservice.stop", shadowOf(activity).getNextStartedService().getAction());
        assertEquals("0", SystemProperties.get("persist.vendor.fpc.service.available"));
        service.performClick();
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals("com.ralvatra.optical.illuminationservice.start", start.getAction());
        assertEquals(FingerprintOpticalService.class.getName(), start.getComponent().getClassName());

        View settings = activity.findViewById(R.id.scrollView);
        View label = activity.findViewById(R.id.settings_illumination_service_available_text);
        // Four taps leave the settings hidden and the fifth shows them, so exactly five taps are
        // needed.
        for (int tap = 1; tap <= 4; tap++) {
            label.performClick();
        }
        assertEquals(View.GONE, settings.getVisibility());
        label.performClick();
        assertEquals(View.VISIBLE, settings.getVisibility());

        View increment = activity.findViewById(R.id.settings_illumination_level_selector).findViewById(R.id.increment);
        // The increment stays disabled until parameter setting is switched on. A click then raises
        // the level property by one from its current value, read as 0 when unset.
        assertFalse(increment.isEnabled());
        ((Switch) activity.findViewById(R.id.parameter_setting_enable_switch)).performClick();
        assertTrue(increment.isEnabled());
        int level = SystemProperties.getInt("persist.vendor.fpc.illumination.level", 0);
        increment.performClick();
        assertEquals(level + 1, SystemProperties.getInt("persist.vendor.fpc.illumination.level", 0));
    }

    @Test
    public void aFingerDownShowsTheLightSpotAndSetsTheLevel() throws Exception {
        // All properties are set before the service starts. The hotzone left and top become the
        // window position 100, 200, and level 2 is the illumination status awaited later.
        SystemProperties.set("persist.vendor.fpc.hotzone.left", "100");
        SystemProperties.set("persist.vendor.fpc.hotzone.top", "200");
        SystemProperties.set("persist.vendor.fpc.hotzone.right", "300");
        SystemProperties.set("persist.vendor.fpc.hotzone.bottom", "400");
        SystemProperties.set("persist.vendor.fpc.illumination.level", "2");
        SystemProperties.set("persist.vendor.fpc.illumination.delay", "0");
        ServiceController<FingerprintOpticalService> service = Robolectric.buildService(FingerprintOpticalService.class,
                new Intent("com.ralvatra.optical.illuminationservice.start")).create().startCommand(0, 1);
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        // Waits until the first window view exists and is attached before reading its layout.
        waitFor(() -> !windowManager.getViews().isEmpty() && windowManager.getViews().get(0).isAttachedToWindow());
        View spot = windowManager.getViews().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) spot.getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(200, params.y);
        // The spot stays hidden until a finger is down.
        assertEquals(View.GONE, spot.getVisibility());

        // The finger stays on the sensor until the test lifts it: the events after finger-down wait.
        CountDownLatch lift = new CountDownLatch(1);
        // The thread that delivers event 203 parks on the latch, so the stages after finger-down
        // wait until the finally block counts it down.
        MiFxTunnel.getInstance().registerCallback((cmdId, event, data) -> {
            if (event == 203) {
                try {
                    lift.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // The finally block releases the latch even when an assertion fails; without it the
        // delivering thread would stay blocked.
        try {
            // Starting a capture is what brings the finger-down; the captured data is discarded.
            new FingerprintEngineering().startCapture(data -> { });
            waitFor(() -> spot.getVisibility() == View.VISIBLE);
            Bitmap lit = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
            Canvas frame = new Canvas(lit);
            // The spot is drawn on every poll, so the bitmap holds the latest frame by the time
            // the status reaches level 2.
            waitFor(() -> {
                spot.draw(frame);
                return VendorServiceStandIn.INSTANCE.illuminationStatus() == 2;
            });
            // The light spot is drawn where the finger lies.
            assertEquals(Color.WHITE, lit.getPixel(params.width / 2, params.height / 2));
            // The spot's pending level requests run before the finger lifts.
            shadowOf(spot.getHandler().getLooper()).idle();
            waitFor(() -> true);

            // Heart-rate mode rebuilds the spot while the finger is held: the new one shows.
            service.get().onStartCommand(new Intent("com.ralvatra.optical.heartrate.on"), 0, 2);
            waitFor(() -> windowManager.getViews().size() == 1 && windowManager.getViews().get(0) != spot);
            assertEquals(View.VISIBLE, windowManager.getViews().get(0).getVisibility());
        } finally {
            lift.countDown();
        }
        View green = windowManager.getViews().get(0);
        // After the lift, the current spot hides and the illumination status returns to 0 before
        // the service is destroyed.
        waitFor(() -> green.getVisibility() == View.GONE && VendorServiceStandIn.INSTANCE.illuminationStatus() == 0);
        service.destroy();
    }

    @Test
    public void aSelectorClampsItsValueToANewRangeAndWorksAfterBeingAttachedAgain() {
        IlluminationServiceActivity activity = Robolectric.setupActivity(IlluminationServiceActivity.class);
        // A value of 5 set before the range changes to 0..3 is clamped to 3.
        NumberSelector selector = new NumberSelector(activity, null);
        selector.setValue(5);
        selector.setValueRange(0, 3);
        TextView input = selector.findViewById(R.id.number_selector_input);
        assertEquals("3", input.getText().toString());

        ViewGroup parent = activity.findViewById(android.R.id.content);
        // Adding, removing and adding again must leave the buttons working: decrement moves 3 to
        // 2.
        parent.addView(selector);
        parent.removeView(selector);
        parent.addView(selector);
        selector.findViewById(R.id.decrement).performClick();
        assertEquals("2", input.getText().toString());
    }
}
