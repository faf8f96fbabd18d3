/*
 * Checks three device services as Robolectric runs them: the stress test's capture result, the
 * illumination control, and the finger events that an engineering capture sends to the optical
 * service. The @After release clears the device settings, stops injection and subscription and
 * removes enrolled fingers, so each test starts from the same state.
 */
package com.ralvatra.optical.extension;

import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.extension.mifxtunnel.IFingerprintIlluminationControl;
import com.ralvatra.optical.extension.stresstest.FingerprintStressTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    @After
    public void release() {
        Device.release();
    }

    @Test
    public void stressTestCountsFailedCaptures() {
        FingerprintStressTest stressTest = new FingerprintStressTest();
        assertEquals(0, stressTest.doCaptureTest());
        // Setting standin.fail to "image_capture_test" makes the next capture fail, so the
        // returned count goes from 0 to 1; release clears the property afterwards.
        System.setProperty("standin.fail", "image_capture_test");
        assertEquals(1, stressTest.doCaptureTest());
    }

    @Test
    public void illuminationLevelIsTakenAndMbmSupported() {
        IFingerprintIlluminationControl control = IFingerprintIlluminationControl.getService();
        assertEquals(0, control.setIlluminationLevel(2));
        assertTrue(control.isMBMSupported());
    }

    @Test
    public void fingerEventsOfACaptureReachTheOpticalService() throws Exception {
        List<FingerprintOptical.FingerActionCallback.FingerActionEvent> events = new CopyOnWriteArrayList<>();
        FingerprintOptical optical = FingerprintOptical.createInstance(RuntimeEnvironment.getApplication(), events::add, null);
        assertTrue(optical.isHardwareAvailable());
        new FingerprintEngineering().startCapture(data -> { });
        // waitFor keeps idling the main looper until all four events of the one capture are
        // recorded, then the whole sequence is compared in order.
        waitFor(() -> events.size() == 4);
        assertEquals(List.of(FingerprintOptical.FingerActionCallback.FingerActionEvent.START_WAITING,
                FingerprintOptical.FingerActionCallback.FingerActionEvent.FINGER_DOWN,
                FingerprintOptical.FingerActionCallback.FingerActionEvent.FINGER_LOST,
                FingerprintOptical.FingerActionCallback.FingerActionEvent.STOP_WAITING), events);
    }
}
