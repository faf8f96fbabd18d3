/*
 * Stand-in for the fingerprint sensor's vendor service (a device, not rebuilt here). It is no
 * sensor simulation: it answers every command of the tunnel protocol the way the app's parsers read
 * it, replies synchronously, and sends events on its own thread after the reply. The finger on the
 * sensor is the image file named by the system property standin.finger (default: a generated
 * pattern), or, while injection is on, each image of the app's injection folder in turn.
 * standin.pulse is the pulse the heart-rate measurement finds; standin.fail lists the test ids that
 * fail (the sensor tests' ids, image_capture_test, calibration).
 */
package com.ralvatra.optical.extension.mifxtunnel;

import android.app.ActivityThread;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ralvatra.optical.extension.FileStorageManagement;
import com.ralvatra.optical.extension.sensortest.SensorTest;
import com.ralvatra.optical.extension.util.ArrayUtils;
import com.ralvatra.optical.extension.util.FpcError;
import com.ralvatra.optical.testtool.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VendorServiceStandIn implements IMiFxTunnel {
    static final int WIDTH = 96;
    static final int HEIGHT = 96;
    private static final int ENROLL_SAMPLES = 3;
    private static final int CHUNK = 4096;
    /** A failure the app has no name for. */
    private static final int FAILURE = -100;
    private static final int CANCELLED = FpcError.Error.FPC_ERROR_CANCELLED.code;
    private static final int ALREADY_ENROLLED = FpcError.Error.FPC_ERROR_ALREADY_ENROLLED.code;
    private static final int MODE_CAPTURE = 0, MODE_VERIFY = 1, MODE_ENROLL = 2;

    public static final VendorServiceStandIn INSTANCE = new VendorServiceStandIn();

    private final ScheduledExecutorService mEvents = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "vendor-service-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private volatile IMiFxTunnelCallback mNotify;
    private long mRequestId;

    /** Enrolled templates: id to the digest of the finger image. */
    private final Map<Integer, byte[]> mTemplates = new LinkedHashMap<>();
    private int mNextTemplateId = 1;
    private boolean mSubscribed;
    private boolean mInjecting;
    private int mInjectionIndex;
    private final Map<Integer, byte[]> mCalibrationTargets = new LinkedHashMap<>();
    private boolean mCalibrating;
    private byte[] mCalibrationData;
    private int[] mHeartRateConfig;
    private ScheduledFuture<?> mMeasurement;
    private volatile int mIlluminationStatus;

    /** The light spot's illumination level, as command 201 last set it (0: off). */
    public int illuminationStatus() {
        return mIlluminationStatus;
    }

    @Override
    public void setNotify(IMiFxTunnelCallback callback) {
        mNotify = callback;
    }

    @Override
    public synchronized void invokeCommand(int cmdId, ArrayList<Byte> in, invokeCommandCallback reply) {
        mRequestId++;
        ArrayList<Byte> out = new ArrayList<>();
        switch (cmdId) {
            case 101: out = sensorInfo(); break;
            case 102: out = sensorTests(); break;
            case 103: runSensorTest(in); break;
            case 201: mIlluminationStatus = types.getIntFromArray(in, 0); break;
            case 301: putInt(out, 0); break;
            case 302: putInt(out, 1); break;
            case 401: mCalibrating = true; mCalibrationTargets.clear(); mCalibrationData = null; putInt(out, 0); break;
            case 402: calibrationCapture(types.getIntFromArray(in, 0), types.getIntFromArray(in, 4)); break;
            case 403: putInt(out, mCalibrating ? 0 : FAILURE); mCalibrating = false; break;
            case 404: mCalibrating = false; mCalibrationTargets.clear(); putInt(out, 0); break;
            case 405: putInt(out, saveCalibration()); break;
            case 406: sendCalibrationData(); break;
            case 501: measureHeartRate(); putInt(out, 0); break;
            case 502: mHeartRateConfig = readInts(in); putInt(out, 0); break;
            case 504: cancelHeartRate(); putInt(out, 0); break;
            case 601: putInt(out, WIDTH); putInt(out, HEIGHT); break;
            case 602: mSubscribed = true; break;
            case 603: mSubscribed = false; break;
            case 604: startInjection(); break;
            case 605: mInjecting = false; event(605, 502, new ArrayList<>()); break;
            case 606: capture(types.getIntFromArray(in, 0)); break;
            case 608: out.addAll(ArrayUtils.toArrayList(("{\"product\":\"optical stand-in\",\"algorithm\":\"ALGO2\"}\n"
                    + "Algo_version: 4.2.1\n").getBytes(StandardCharsets.UTF_8))); break;
            case 701: verifyUser(in); break;
            case 702: enroll(); break;
            case 703: authenticate(); break;
            case 704: enumerate(); break;
            case 705: remove(types.getIntFromArray(in, 0)); break;
            case 706: event(706, 707, ints(CANCELLED)); break;
            case 801: putInt(out, failing("image_capture_test") ? 1 : 0); break;
            default: break; // 104, 105, 607 and 609 need no answer
        }
        reply.onValues(0, out);
    }

    // ---- events -------------------------------------------------------------------------------

    private void event(int cmdId, int event, ArrayList<Byte> payload) {
        final long requestId = mRequestId;
        mEvents.execute(() -> deliver(requestId, cmdId, event, payload));
    }

    private void deliver(long requestId, int cmdId, int event, ArrayList<Byte> payload) {
        IMiFxTunnelCallback notify = mNotify;
        if (notify != null) {
            notify.onMessage(requestId, cmdId, event, payload);
        }
    }

    /** 401 header, 402 chunks of each image type (raw, enhanced, ALGO2), 403. */
    private void image(int cmdId, int mode, byte[] pixels, int captureResult, int identifyResult,
                       int enrollResult, int userId, int remaining, int score) {
        int size = pixels.length;
        event(cmdId, 401, ints(mode, captureResult, identifyResult, 0, 25, 0, enrollResult, userId,
                remaining, 100, 80, 25, 0, 0, 0, score, 0, 0, size, size, size, 0));
        for (int type = 0; type < 3; type++) {
            for (int offset = 0; offset < size; offset += CHUNK) {
                int length = Math.min(CHUNK, size - offset);
                ArrayList<Byte> chunk = ints(type, length);
                chunk.addAll(ArrayUtils.toArrayList(Arrays.copyOfRange(pixels, offset, offset + length)));
                event(cmdId, 402, chunk);
            }
        }
        event(cmdId, 403, new ArrayList<>());
    }

    // ---- sensor info and sensor tests -----------------------------------------------------------

    private static ArrayList<Byte> sensorInfo() {
        ArrayList<Byte> out = ints(0x7FF, 0x0C02, 7);
        out.addAll(ArrayUtils.toArrayList(new byte[]{3, 0x12, 0x34, 'L', 'O', 'T', '0', '0', '1', 0}));
        out.addAll(ArrayUtils.toArrayList(new byte[]{(byte) 0xEA, 0x07, 6, 15, 2, 1, 9}));
        out.addAll(ArrayUtils.toArrayList(Arrays.copyOf("STT 1.0.0".getBytes(StandardCharsets.US_ASCII), 50)));
        return out;
    }

    private static ArrayList<Byte> sensorTests() {
        ArrayList<Byte> out = new ArrayList<>();
        String[] rubbers = {"", "white, black, bar", "diffuse light", "bar", "bar film"};
        for (int type = 1; type <= rubbers.length; type++) {
            out.add((byte) type);
            out.add((byte) (type == 1 ? 0 : 1));
            out.addAll(ArrayUtils.toArrayList(Arrays.copyOf(rubbers[type - 1].getBytes(StandardCharsets.US_ASCII), 1030)));
        }
        return out;
    }

    private void runSensorTest(ArrayList<Byte> in) {
        ArrayList<Byte> record = new ArrayList<>(in.subList(0, 1));
        record.add((byte) 0);
        SensorTest test = new SensorTest();
        test.getSensorTestFromBuffer(application(), record, 0);
        boolean fail = failing(test.id);
        ArrayList<Byte> init = ints(fail ? 1 : 0, 0);
        init.add((byte) 0);
        event(103, 102, init);
        event(103, 103, text(0, fail ? "FAIL" : "PASS"));
        event(103, 103, text(2, sensorTestLog(test.id, fail ? "fail" : "pass")));
        event(103, 105, new ArrayList<>());
    }

    /** The log in the shape the app analyses: a failed test names no passed sub-result. */
    private static String sensorTestLog(String id, String conclusion) {
        if (id.equals("connection_test")) {
            return "{\"analysis\":{\"result\":{\"SPI pins connection\":{\"Test conclusion\":\"" + conclusion
                    + "\"},\"SW RESET Test\":{\"Test conclusion\":\"pass\","
                    + "\"OTP Validation\":{\"Test conclusion\":\"pass\"}}}}}";
        }
        return "{\"header\":{\"test_id\":\"" + id + "\",\"test_conclusion\":\"" + conclusion + "\"}}";
    }

    private static ArrayList<Byte> text(int type, String text) {
        ArrayList<Byte> out = new ArrayList<>();
        out.add((byte) type);
        out.addAll(ArrayUtils.toArrayList(text.getBytes(StandardCharsets.UTF_8)));
        out.add((byte) 0);
        return out;
    }

    // ---- calibration ----------------------------------------------------------------------------

    /** Target 0 black, 1 flesh, 2 bar: each capture gives a plain image of that target. */
    private void calibrationCapture(int target, int level) {
        int status = 0;
        if (!mCalibrating || level <= 0 || target < 0 || target > 2 || failing("calibration")) {
            status = FAILURE;
        } else {
            byte[] image = new byte[WIDTH * HEIGHT];
            for (int i = 0; i < image.length; i++) {
                int stripe = (i % WIDTH) / 8 % 2;
                image[i] = (byte) (target == 0 ? 16 : target == 1 ? 180 : stripe == 0 ? 40 : 220);
            }
            mCalibrationTargets.put(target, image);
        }
        event(402, 601, ints(status));
    }

    private int saveCalibration() {
        if (mCalibrationTargets.isEmpty()) {
            return FAILURE;
        }
        byte[] data = new byte[0];
        for (byte[] image : mCalibrationTargets.values()) {
            int start = data.length;
            data = Arrays.copyOf(data, start + image.length);
            System.arraycopy(image, 0, data, start, image.length);
        }
        mCalibrationData = data;
        return 0;
    }

    private void sendCalibrationData() {
        if (mCalibrationData == null) {
            event(406, 601, ints(FAILURE));
            return;
        }
        byte[] data = mCalibrationData;
        event(406, 602, ints(data.length));
        for (int offset = 0; offset < data.length; offset += CHUNK) {
            int length = Math.min(CHUNK, data.length - offset);
            ArrayList<Byte> chunk = ints(length, data.length - offset - length);
            chunk.addAll(ArrayUtils.toArrayList(Arrays.copyOfRange(data, offset, offset + length)));
            event(406, 603, chunk);
        }
    }

    // ---- heart rate -----------------------------------------------------------------------------

    /** Takes as long as the configured images at the configured interval would. */
    private void measureHeartRate() {
        long duration = mHeartRateConfig == null ? 0 : (long) mHeartRateConfig[4] * mHeartRateConfig[5];
        int pulse = Integer.getInteger("standin.pulse", 72);
        final long requestId = mRequestId;
        mMeasurement = mEvents.schedule(() -> {
            deliver(requestId, 501, 301, ints(pulse));
            deliver(requestId, 501, 302, ints(0));
        }, duration, TimeUnit.MILLISECONDS);
    }

    private void cancelHeartRate() {
        if (mMeasurement != null && mMeasurement.cancel(false)) {
            event(504, 302, ints(CANCELLED));
        }
        mMeasurement = null;
    }

    // ---- images -----------------------------------------------------------------------------------

    private void startInjection() {
        mInjecting = true;
        mInjectionIndex = 0;
        if (injectionImages().length == 0) {
            mInjecting = false;
            event(604, 502, new ArrayList<>());
        }
    }

    private String[] injectionImages() {
        String[] names = FileStorageManagement.listImageFileNames(injectionDir(), null);
        Arrays.sort(names);
        return names;
    }

    private static File injectionDir() {
        return Utils.getImageInjectionDir(application());
    }

    /**
     * The finger on the sensor as WIDTH x HEIGHT grey pixels, or null (after event 503) when the
     * injected image cannot be read.
     */
    private byte[] finger(int cmdId) {
        if (mInjecting) {
            String[] names = injectionImages();
            if (names.length > 0) {
                byte[] image = grey(new File(injectionDir(), names[mInjectionIndex++ % names.length]));
                if (image == null) {
                    event(cmdId, 503, ints(2));
                }
                return image;
            }
        }
        String path = System.getProperty("standin.finger");
        byte[] image = path == null ? null : grey(new File(path));
        if (image == null) {
            image = new byte[WIDTH * HEIGHT];
            for (int i = 0; i < image.length; i++) {
                double dx = i % WIDTH - WIDTH / 2.0, dy = i / WIDTH - HEIGHT / 2.0;
                image[i] = (byte) (Math.sqrt(dx * dx + dy * dy) % 6 < 3 ? 60 : 200);
            }
        }
        return image;
    }

    private static byte[] grey(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() != WIDTH || bitmap.getHeight() != HEIGHT) {
            bitmap = Bitmap.createScaledBitmap(bitmap, WIDTH, HEIGHT, true);
        }
        byte[] pixels = new byte[WIDTH * HEIGHT];
        for (int i = 0; i < pixels.length; i++) {
            int color = bitmap.getPixel(i % WIDTH, i / WIDTH);
            pixels[i] = (byte) ((Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000);
        }
        return pixels;
    }

    private void capture(int mode) {
        event(606, 201, new ArrayList<>());
        event(606, 203, new ArrayList<>());
        byte[] finger = finger(606);
        if (finger != null) {
            if (mode == MODE_ENROLL) {
                int id = matchingTemplate(finger);
                if (id != 0) {
                    image(606, MODE_ENROLL, finger, 0, 0, ALREADY_ENROLLED, id, 0, 0);
                }
                for (int remaining = ENROLL_SAMPLES - 1; id == 0 && remaining >= 0; remaining--) {
                    int newId = remaining == 0 ? addTemplate(finger) : 0;
                    image(606, MODE_ENROLL, finger, 0, 0, 0, newId, remaining, 0);
                }
            } else if (mode == MODE_VERIFY) {
                int id = matchingTemplate(finger);
                image(606, MODE_VERIFY, finger, 0, id != 0 ? 0 : FAILURE, 0, id, 0, id != 0 ? 100 : 0);
            } else {
                image(606, MODE_CAPTURE, finger, 0, 0, 0, 0, 0, 0);
            }
        }
        event(606, 204, new ArrayList<>());
        event(606, 202, new ArrayList<>());
    }

    // ---- authenticator --------------------------------------------------------------------------

    private void enroll() {
        byte[] finger = finger(702);
        if (finger == null) {
            return;
        }
        if (matchingTemplate(finger) != 0) {
            event(702, 707, ints(ALREADY_ENROLLED));
            return;
        }
        for (int remaining = ENROLL_SAMPLES - 1; remaining >= 0; remaining--) {
            event(702, 706, ints(0));
            int id = remaining == 0 ? addTemplate(finger) : 0;
            event(702, 702, ints(id, remaining));
            subscribed(702, MODE_ENROLL, finger, id, remaining);
        }
    }

    private void authenticate() {
        byte[] finger = finger(703);
        if (finger != null) {
            int id = matchingTemplate(finger);
            event(703, 703, ints(id));
            subscribed(703, MODE_VERIFY, finger, id, 0);
        }
    }

    /** The user entity is the digest of the ids given; the blob signs them with the template. */
    private void verifyUser(ArrayList<Byte> in) {
        byte[] finger = finger(701);
        if (finger == null) {
            return;
        }
        int id = matchingTemplate(finger);
        ArrayList<Byte> out = new ArrayList<>();
        byte[] blob = new byte[0];
        long entity = 0;
        if (id != 0) {
            byte[] ids = ArrayUtils.toByteArray(in);
            entity = types.getLongFromArrayList(ArrayUtils.toArrayList(digest(ids)), 0);
            byte[] template = mTemplates.get(id);
            byte[] signed = Arrays.copyOf(template, template.length + ids.length);
            System.arraycopy(ids, 0, signed, template.length, ids.length);
            blob = digest(signed);
        }
        putLong(out, id);
        putLong(out, entity);
        putInt(out, blob.length);
        out.addAll(ArrayUtils.toArrayList(blob));
        event(701, 701, out);
        subscribed(701, MODE_VERIFY, finger, id, 0);
    }

    private void enumerate() {
        if (mTemplates.isEmpty()) {
            event(704, 704, ints(0, 0));
        }
        int remaining = mTemplates.size();
        for (int id : mTemplates.keySet()) {
            event(704, 704, ints(id, --remaining));
        }
    }

    private void remove(int id) {
        mTemplates.remove(id);
        event(705, 705, ints(id, mTemplates.size()));
    }

    private void subscribed(int cmdId, int mode, byte[] finger, int id, int remaining) {
        if (mSubscribed) {
            boolean verify = mode == MODE_VERIFY;
            image(cmdId, mode, finger, 0, verify && id == 0 ? FAILURE : 0, 0, id, remaining, verify && id != 0 ? 100 : 0);
        }
    }

    private int matchingTemplate(byte[] finger) {
        byte[] digest = digest(finger);
        for (Map.Entry<Integer, byte[]> template : mTemplates.entrySet()) {
            if (Arrays.equals(template.getValue(), digest)) {
                return template.getKey();
            }
        }
        return 0;
    }

    private int addTemplate(byte[] finger) {
        int id = mNextTemplateId++;
        mTemplates.put(id, digest(finger));
        return id;
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private static boolean failing(String id) {
        return Arrays.asList(System.getProperty("standin.fail", "").split(",")).contains(id);
    }

    private static Application application() {
        return ActivityThread.currentApplication();
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int[] readInts(ArrayList<Byte> in) {
        int[] values = new int[in.size() / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = types.getIntFromArray(in, i * 4);
        }
        return values;
    }

    private static ArrayList<Byte> ints(int... values) {
        ArrayList<Byte> out = new ArrayList<>();
        for (int value : values) {
            putInt(out, value);
        }
        return out;
    }

    private static void putInt(ArrayList<Byte> out, int value) {
        out.addAll(types.intToByteArrayBuffer(value));
    }

    private static void putLong(ArrayList<Byte> out, long value) {
        putInt(out, (int) value);
        putInt(out, (int) (value >>> 32));
    }
}
