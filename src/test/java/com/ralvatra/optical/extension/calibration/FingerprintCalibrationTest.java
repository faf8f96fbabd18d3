/*
 * Runs FingerprintCalibration through its action sequence and checks the callback after each step.
 * The callback records "ok <actionId>" or "failed <type>" in a shared list, and step compares the
 * first entry added after an action with the expected text. The ids seen are 1 for start, 2 for
 * each capture, 3 for finish, 4 for cancel and 5 for save.
 */
package com.ralvatra.optical.extension.calibration;

import static com.ralvatra.optical.Device.HEIGHT;
import static com.ralvatra.optical.Device.WIDTH;
import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.extension.result.FpcOpticalError;
import com.ralvatra.optical.extension.result.Result;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCalibrationTest {
    private final List<String> actions = new CopyOnWriteArrayList<>();
    private final FingerprintCalibration calibration = FingerprintCalibration.createInstance(null,
            new FingerprintCalibration.CalibrationCallback() {
                @Override
                public void onActionSuccess(int actionId) {
                    actions.add("ok " + actionId);
                }

                @Override
                public void onActionFailed(FpcOpticalError result) {
                    actions.add("failed " + result.getType());
                }
            });

    @After
    public void release() {
        Device.release();
    }

    /**
     * The size is taken before the action runs, so only the first entry the action adds is
     * checked, even if more arrive; waitFor idles the main looper until the list grows.
     */
    private void step(Runnable action, String expected) {
        int count = actions.size();
        action.run();
        waitFor(() -> actions.size() > count);
        assertEquals(expected, actions.get(count));
    }

    /**
     * getBinData answers through a callback; the reference stays null until then, so waitFor idles
     * until a result has been set.
     */
    private Result<FingerprintCalibration.CalibrationFile> binData() {
        AtomicReference<Result<FingerprintCalibration.CalibrationFile>> result = new AtomicReference<>();
        calibration.getBinData(result::set);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void capturesTheThreeTargetsAndHandsOnTheSavedData() {
        step(() -> calibration.start(true), "ok 1");
        // Before save, getBinData answers with an unsuccessful result.
        assertFalse("nothing saved yet", binData().isSuccessful());

        calibration.setBrightnessLevel(FingerprintCalibration.Brightness.LEVEL_HIGH);
        step(() -> calibration.capture(FingerprintCalibration.TargetType.FLESH), "ok 2");
        step(() -> calibration.capture(FingerprintCalibration.TargetType.BLACK), "ok 2");
        step(() -> calibration.capture(FingerprintCalibration.TargetType.BAR), "ok 2");
        step(calibration::finish, "ok 3");
        step(calibration::save, "ok 5");

        Result<FingerprintCalibration.CalibrationFile> result = binData();
        assertTrue(result.isSuccessful());
        // The saved data holds one full image per target: 3 targets of 96 by 96 bytes, i.e. 3 *
        // 9216 = 27648 bytes.
        assertEquals(3 * WIDTH * HEIGHT, result.getData().getData().size());
        assertTrue(calibration.isMBMSupported());
    }

    @Test
    public void aCaptureFailsWithoutLightOrWhenTheDeviceFails() {
        step(() -> calibration.start(false), "ok 1");
        // After start(false), and with no brightness level set, a capture fails with
        // UNEXPECTED_ERROR.
        step(() -> calibration.capture(FingerprintCalibration.TargetType.FLESH), "failed UNEXPECTED_ERROR");

        System.setProperty("standin.fail", "calibration");
        calibration.setBrightnessLevel(FingerprintCalibration.Brightness.LEVEL_LOW);
        // With standin.fail set to "calibration" the capture fails with FPC_ERROR even though a
        // brightness level is set now; cancel still succeeds with action 4.
        step(() -> calibration.capture(FingerprintCalibration.TargetType.BLACK), "failed FPC_ERROR");
        step(calibration::cancel, "ok 4");
    }
}
