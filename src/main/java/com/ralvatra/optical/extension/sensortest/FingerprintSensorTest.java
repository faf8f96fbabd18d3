/*
 * Wraps the IFingerprintSensorTest service so callers can read sensor info, list tests, and run or
 * cancel a test, with results delivered on the thread that built this object. The constructor
 * fetches the service and throws RemoteException if none is returned, yet every later call still
 * checks the reference. runSensorTest stores the caller's callback in a shared field and hands the
 * service one inner ISensorTestCallback instance. That instance assembles the result from event
 * 102, then any number of 103 chunks, then 105. On 105 the finished result is posted through the
 * Handler to the caller, and the inner callback is unregistered from the service.
 */
package com.ralvatra.optical.extension.sensortest;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.mifxtunnel.CallbackBase;
import com.ralvatra.optical.extension.mifxtunnel.IFingerprintSensorTest;
import com.ralvatra.optical.extension.mifxtunnel.types;

import java.util.ArrayList;
import java.util.List;

public class FingerprintSensorTest {
    private static final String LOG_TAG = FingerprintSensorTest.class.getSimpleName();
    private IFingerprintSensorTest mFingerprintSensorTest = null;
    /**
     * One instance is reused for every run, so its builders and testResult belong to whichever run
     * sent the latest 102 event.
     */
    private CallbackBase mISensorTestCallback = new ISensorTestCallback();
    /**
     * Overwritten by each runSensorTest call and read later on the Handler thread, so a result
     * goes to the callback set most recently.
     */
    private SensorTestCallback mSensorTestCallback;
    private Handler mHandler;

    public FingerprintSensorTest() throws RemoteException {
        FLog.v(LOG_TAG, "Create FingerprintSensorTest");
        // new Handler() binds to the constructing thread's Looper, so this object must be created
        // on a thread that has one, and results arrive on that thread.
        mHandler = new Handler();
        mFingerprintSensorTest = IFingerprintSensorTest.getService();
        if (mFingerprintSensorTest == null) {
            throw new RemoteException("Could not get IFingerprintSensorTest service");
        }
    }

    public SensorInfo getSensorInfo() {
        FLog.v(LOG_TAG, "getSensorInfo");
        return mFingerprintSensorTest != null ? mFingerprintSensorTest.getSensorInfo() : null;
    }

    public List<SensorTest> getSensorTests(Context context) {
        FLog.v(LOG_TAG, "getSensorTests");
        // Results are copied into a fresh list, so the caller gets an empty list rather than null
        // when there is no service.
        ArrayList<SensorTest> sensorTests = new ArrayList<SensorTest>();
        if (mFingerprintSensorTest != null) {
            List<SensorTest> tests = mFingerprintSensorTest.getSensorTests(context);
            for (SensorTest sensorTest : tests) {
                sensorTests.add(sensorTest);
            }
        }
        FLog.v(LOG_TAG, "return getSensorTests ");
        return sensorTests;
    }

    public void runSensorTest(SensorTestCallback callback, SensorTest sensorTest, SensorTestInput sensorTestInput) {
        FLog.v(LOG_TAG, "runSensorTest");
        // Stored before the service call so the callback is in place before any event of this run
        // is handled.
        mSensorTestCallback = callback;
        if (mFingerprintSensorTest != null) {
            mFingerprintSensorTest.runSensorTest(mISensorTestCallback, sensorTest, sensorTestInput);
        }
    }

    public void cancelSensorTest() {
        FLog.v(LOG_TAG, "cancelSensorTest");
        if (mFingerprintSensorTest != null) {
            mFingerprintSensorTest.cancelSensorTest();
        }
    }

    public void createNewRunFolder() {
        FLog.v(LOG_TAG, "createNewRunFolder");
        if (mFingerprintSensorTest != null) {
            mFingerprintSensorTest.createNewRunFolder();
        }
    }

    public interface SensorTestCallback {
        void onResult(SensorTestResult result);
    }

    public class ISensorTestCallback implements CallbackBase {
        SensorTestResult testResult;
        StringBuilder resultString;
        StringBuilder errorString;
        StringBuilder log;
        ArrayList<Byte> imageData;

        @Override
        public void onCallback(int cmdId, int event, ArrayList<Byte> data) {
            FLog.d(LOG_TAG, "onCallback type=" + event);
            // Only events in the 100 to 199 range belong to sensor tests; others, such as 101 or
            // 104, fall through the switch unhandled.
            if (event / 100 != 1) {
                return;
            }
            switch (event) {
                case 102: // result init
                    // Payload layout for 102: the result code is an int at offset 0, the error
                    // code an int at offset 4, and the image flag sits at offset 8.
                    final int resultCode = types.getIntFromArray(data, 0);
                    final int errorCode = types.getIntFromArray(data, 4);
                    final boolean imageFetched = types.getBooleanFromArray(data, 8);
                    FLog.d(LOG_TAG, "onResultInit resultCode" + resultCode + " errorCode=" + errorCode + " imageFetched" + imageFetched);
                    onResultInit(resultCode, errorCode, imageFetched);
                    break;
                case 103: // result transfer
                    // The first byte selects the target buffer (0 result, 1 error, 2 log), and the
                    // text starts at offset 1.
                    byte transferType = data.get(0);
                    String str = types.getStringFromBuf(data, 1);
                    onResultTransfer(transferType, str);
                    break;
                case 105: // result finish
                    onResultFinish();
                    break;
            }

        }

        /**
         * Starts a new result with empty builders; it must run before any 103 or 105 of the same
         * test, since those use the objects created here.
         */
        public int onResultInit(int resultCode, int errorCode, boolean imageFetched) {
            FLog.d(LOG_TAG, "onResultInit");
            testResult = new SensorTestResult(SensorTestResult.ResultCode.fromInt(resultCode), "", errorCode, "", "");
            resultString = new StringBuilder();
            errorString = new StringBuilder();
            log = new StringBuilder();
            imageData = new ArrayList<Byte>();
            testResult.imageFetched = imageFetched;
            return 0;
        }

        public int onResultTransfer(byte type, String buffer) {
            FLog.d(LOG_TAG, "onResultTransfer, type: " + Integer.toString(type) + " buffer size:" + buffer.length());
            // Any other type byte is dropped without error.
            if (type == 0) {
                resultString.append(buffer);
            } else if (type == 1) {
                errorString.append(buffer);
            } else if (type == 2) {
                log.append(buffer);
            }
            return 0;
        }

        public void onResultFinish() {
            // Posting moves delivery onto the constructing thread; the builders are read there,
            // when the Runnable runs, not at the moment 105 arrives.
            mHandler.post( new Runnable() {
                @Override
                public void run() {
                    FLog.d(LOG_TAG, "onResultFinish");
                    // With no callback set the result is discarded, but the inner callback is
                    // still unregistered below.
                    if (mSensorTestCallback != null) {
                        testResult.resultString = resultString.toString();
                        testResult.errorString = errorString.toString();
                        testResult.log = log.toString();
                        // image stays unset unless the 102 event reported imageFetched.
                        if (testResult.imageFetched) {
                            testResult.image = new byte[imageData.size()];
                            for (int i = 0; i < imageData.size(); i++) {
                                testResult.image[i] = imageData.get(i);
                            }
                        }
                        mSensorTestCallback.onResult(testResult);
                    }
                    if (mFingerprintSensorTest != null) {
                        // Ends this run's subscription; the next runSensorTest passes the same
                        // instance to the service again.
                        mFingerprintSensorTest.unregisterCallback(mISensorTestCallback);
                    }
                }
            });
        }
    }
}
