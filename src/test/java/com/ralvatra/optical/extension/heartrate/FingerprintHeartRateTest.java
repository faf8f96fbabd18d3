/*
 * Runs FingerprintHeartRate through one finished and one cancelled measurement and records each
 * receiver callback as a string in a shared list. Device.waitFor then polls until the expected
 * number of events has arrived. Each test sets a config, calls start before measure, and checks
 * the whole list in order. The @After hook releases Device so the next test begins fresh.
 */
package com.ralvatra.optical.extension.heartrate;

import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.extension.util.FpcError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerprintHeartRateTest {
    /**
     * A thread-safe list, so callbacks can append while the test thread polls its size and
     * compares its contents.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final FingerprintHeartRate.IHeartRateServiceReceiver receiver =
            new FingerprintHeartRate.IHeartRateServiceReceiver() {
                @Override
                public void onMeasureResult(int freq) {
                    events.add("pulse " + freq);
                }

                @Override
                public void onError(int errorCode) {
                    events.add("end " + errorCode);
                }
            };

    @After
    public void release() {
        Device.release();
    }

    /**
     * Only the image count and the capture interval vary between tests; every other constructor
     * argument stays fixed.
     */
    private static HeartRateConfig config(int numbers, int interval) {
        return new HeartRateConfig(196, 196, 1000, 1024, numbers, interval, false, 5, 200, 95, 1);
    }

    @Test
    public void measuresThePulseOverTheConfiguredTime() throws Exception {
        // With the property set to 64, the test expects one result, "pulse 64", followed by an end
        // event carrying FPC_ERROR_NONE.
        System.setProperty("standin.pulse", "64");
        FingerprintHeartRate heartRate = new FingerprintHeartRate();
        heartRate.setConfig(config(2, 10));
        heartRate.start();
        heartRate.measure(receiver);
        waitFor(() -> events.size() == 2);
        assertEquals(List.of("pulse 64", "end " + FpcError.Error.FPC_ERROR_NONE.code), events);
    }

    @Test
    public void aCancelledMeasurementEndsWithoutResult() throws Exception {
        FingerprintHeartRate heartRate = new FingerprintHeartRate();
        // With 100 images at interval 100 the measurement runs long enough for cancel to arrive
        // first, so the only event is an end with FPC_ERROR_CANCELLED.
        heartRate.setConfig(config(100, 100));
        heartRate.start();
        heartRate.measure(receiver);
        heartRate.cancel();
        waitFor(() -> events.size() == 1);
        assertEquals(List.of("end " + FpcError.Error.FPC_ERROR_CANCELLED.code), events);
    }
}
