/*
 * Queries and runs sensor tests through MiFxTunnel using commands 101 to 105. getSensorInfo and
 * getSensorTests create their result objects before the call, parse the reply into them inside the
 * handler and return them. Those results stay as constructed, or empty, if no reply handler has
 * run. runSensorTest calls the tunnel's setNotify, registers the caller's CallbackBase and then
 * sends a payload built from the chosen test and its input. The caller removes that callback later
 * by passing it back to unregisterCallback.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import android.content.Context;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.sensortest.SensorInfo;
import com.ralvatra.optical.extension.sensortest.SensorTest;
import com.ralvatra.optical.extension.sensortest.SensorTestInput;

import java.util.ArrayList;
import java.util.List;

public class IFingerprintSensorTest {
    static IFingerprintSensorTest instance = null;
    static MiFxTunnel mService;
    private CallbackBase mISensorTestCallback;
    private static final String LOG_TAG = IFingerprintSensorTest.class.getSimpleName();

    public static IFingerprintSensorTest getService() {
        if (instance == null)
            instance = new IFingerprintSensorTest();
        return instance;
    }

    IFingerprintSensorTest() {
        mService = MiFxTunnel.getInstance();
    }

    public void unregisterCallback(CallbackBase callback) {
        // Uses the callback given as argument; the one stored by runSensorTest is not read here.
        mService.unregisterCallback(callback);
    }

    public SensorInfo getSensorInfo() {
        final SensorInfo info = new SensorInfo();

        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(101, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    // SensorInfo parses the reply itself and fills the same object that is
                    // returned below.
                    info.getSensorInfoFromBuffer(retContent);
                }
            });
        }
        return info;
    }

    public List<SensorTest> getSensorTests(final Context context) {
        final List<SensorTest> list = new ArrayList<>();
        FLog.e(LOG_TAG, "getSensorTests");
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(102, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    // Each sensor test occupies 1032 bytes in the reply
                    for (int i = 0; i < retContent.size(); i = i + 1032) {
                        // Offsets are each multiple of 1032 below the reply size. A 2064-byte
                        // reply yields tests at offsets 0 and 1032, a 1500-byte reply also starts
                        // two, and an empty reply leaves the list empty.
                        SensorTest sensorTest = new SensorTest();
                        sensorTest.getSensorTestFromBuffer(context, retContent, i);
                        list.add(sensorTest);
                    }
                }
            });
        }
        FLog.e(LOG_TAG, "return getSensorTests");
        return list;
    }

    public void runSensorTest(CallbackBase callback, SensorTest st, SensorTestInput input) {
        mISensorTestCallback = callback;
        FLog.e(LOG_TAG, " runSensorTest");

        if (mService != null) {
            // On every run, the tunnel's setNotify call comes before the callback is registered.
            mService.setNotify();

            mService.registerCallback(mISensorTestCallback);
            ArrayList<Byte> cmdContent = new ArrayList<>();
            // The payload is the test's bytes followed by the input's bytes, both appended into
            // cmdContent. Both st and input are dereferenced here, so neither may be null while
            // the tunnel is present.
            st.toArrayList(cmdContent);
            input.toArrayList(cmdContent);
            mService.invokeCommand(103, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
        FLog.e(LOG_TAG, "return runSensorTest");
    }

    /**
     * Commands 104 and 105 below both send an empty payload and ignore the reply.
     */
    public void cancelSensorTest() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(104, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    public void createNewRunFolder() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(105, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }
}
