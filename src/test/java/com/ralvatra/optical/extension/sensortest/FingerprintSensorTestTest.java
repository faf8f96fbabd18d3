/*
 * Reads the sensor info, lists the sensor tests and runs several of them through
 * FingerprintSensorTest. It checks each result code and the error code Utils.analyzeLogToErrorCode
 * finds in each log.
 */
package com.ralvatra.optical.extension.sensortest;

import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.testtool.utils.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerprintSensorTestTest {
    @After
    public void release() {
        Device.release();
    }

    /**
     * Turns the asynchronous callback into a blocking call: the first delivered result is stored
     * in an AtomicReference, and the helper polls until that reference is non-null. Every run
     * passes an empty SensorTestInput.
     */
    private static SensorTestResult run(FingerprintSensorTest service, SensorTest test) {
        AtomicReference<SensorTestResult> result = new AtomicReference<>();
        service.runSensorTest(result::set, test, new SensorTestInput(""));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void readsSensorInfoListsTheTestsAndRunsThem() throws Exception {
        FingerprintSensorTest service = new FingerprintSensorTest();
        SensorInfo info = service.getSensorInfo();
        assertEquals("STT 1.0.0", info.getSttVersion().trim());
        assertEquals("c02", info.getHardwareIdHex());
        assertEquals("7", info.getProductTypeString());

        List<SensorTest> tests = service.getSensorTests(RuntimeEnvironment.getApplication());
        assertEquals(List.of("connection_test", "rubber_operation_test", "diffuse_light_test", "bar_target_test",
                "bar_film_test"), tests.stream().map(test -> test.id).toList());

        SensorTestResult pass = run(service, tests.get(0));
        assertEquals(SensorTestResult.ResultCode.PASS, pass.resultCode);
        assertEquals("PASS", pass.resultString);

        // A passing connection test leaves a log from which the error code read is 0.
        assertEquals(0, Utils.analyzeLogToErrorCode("connection_test", pass.log));

        // The property lists the tests to fail, comma-separated. After it is set, the rubber test
        // fails with 0x1000007 and the connection test, run again, now reports 0x8000001.
        System.setProperty("standin.fail", "rubber_operation_test,connection_test");
        SensorTestResult fail = run(service, tests.get(1));
        assertEquals(SensorTestResult.ResultCode.FAIL, fail.resultCode);
        assertEquals(0x1000007, Utils.analyzeLogToErrorCode("rubber_operation_test", fail.log));
        assertEquals(0x8000001, Utils.analyzeLogToErrorCode("connection_test", run(service, tests.get(0)).log));
        // The diffuse light test is not in the list, so it still passes.
        assertEquals(SensorTestResult.ResultCode.PASS, run(service, tests.get(2)).resultCode);
    }
}
