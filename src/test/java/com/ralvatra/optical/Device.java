package com.ralvatra.optical;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.RemoteException;

import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.extension.mifxtunnel.MiFxTunnel;
import com.ralvatra.optical.extension.mifxtunnel.types;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helpers for the jobs that run through the stand-in device. */
public final class Device {
    public static final int WIDTH = 96;
    public static final int HEIGHT = 96;

    private Device() {
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Five-second deadline; fail() throws, so the loop never runs past it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling the main looper delivers callbacks posted to it, which the condition may
            // depend on. The short sleep gives other threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever was posted just before the condition held. With a condition
        // that is already true, waitFor only idles the looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clears the stand-in's settings, stops image injection and subscription, removes the enrolled
     * fingers (the authenticator screen has five slots) and drops the tunnel callbacks that a
     * test's objects left registered (the calibration keeps one per fetch), as a new app process
     * starts without them.
     */
    public static void release() {
        System.clearProperty("standin.finger");
        System.clearProperty("standin.pulse");
        System.clearProperty("standin.fail");
        try {
            FingerprintEngineering engineering = new FingerprintEngineering();
            engineering.stopImageInjection();
            engineering.stopImageSubscription();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        MiFxTunnel tunnel = MiFxTunnel.getInstance();
        // Drops callbacks left by earlier objects before registering the one that collects the
        // fingers.
        tunnel.unregisterCallbackAll();
        List<Integer> fingers = new CopyOnWriteArrayList<>();
        // -1 means no reply yet, so each wait below can tell a reply from none.
        AtomicInteger remaining = new AtomicInteger(-1);
        tunnel.registerCallback((requestId, event, data) -> {
            // The int at byte 0 of a 704 event is kept as a finger unless it is zero. The int at
            // byte 4 of a 704 or 705 event is the remaining count.
            if (event == 704 && types.getIntFromArray(data, 0) != 0) {
                fingers.add(types.getIntFromArray(data, 0));
            }
            if (event == 704 || event == 705) {
                remaining.set(types.getIntFromArray(data, 4));
            }
        });
        tunnel.invokeCommand(704, new ArrayList<>(), (status, bytes) -> { });
        // The listing is complete once a reply reports 0 remaining.
        waitFor(() -> remaining.get() == 0);
        for (int finger : fingers) {
            // Reset before each removal, so the wait below ends only on this removal's reply.
            remaining.set(-1);
            tunnel.invokeCommand(705, types.intToByteArrayBuffer(finger), (status, bytes) -> { });
            waitFor(() -> remaining.get() >= 0);
        }
        // Removes the collecting callback, so the next test starts with none.
        tunnel.unregisterCallbackAll();
    }

    /** Writes a grey finger image of the sensor's size as PNG and returns its pixels. */
    public static byte[] fingerImage(File file, long seed) throws IOException {
        Random random = new Random(seed);
        byte[] grey = new byte[WIDTH * HEIGHT];
        int[] colors = new int[grey.length];
        for (int i = 0; i < grey.length; i++) {
            // Seeded, so the same seed always gives the same pixels: 96 × 96 = 9216 bytes.
            grey[i] = (byte) random.nextInt(256);
            // & 0xFF turns the signed byte back into 0..255 for the colour.
            colors[i] = Color.rgb(grey[i] & 0xFF, grey[i] & 0xFF, grey[i] & 0xFF);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(colors, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return grey;
    }

    /** Puts the finger image on the sensor. */
    public static byte[] placeFinger(File file, long seed) throws IOException {
        byte[] grey = fingerImage(file, seed);
        System.setProperty("standin.finger", file.getPath());
        return grey;
    }
}
