/*
 * Robolectric tests of image subscription: its settings screen, ImageSubscriptionService and the
 * boot receiver. The first test turns the enable switch on and checks that a start intent was
 * sent. It then runs the service and triggers verifies until the cache folder holds two files, and
 * checks their names and the statistic shown in settings, stopping the service in finally. The
 * other two tests check that a boot broadcast starts the service when self boot is set, and that
 * the preview window follows the preview extra of each start intent and goes away on stop.
 */
package com.ralvatra.optical.testtool.imagesubscription;

import static com.ralvatra.optical.Device.placeFinger;
import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.WindowManager;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.testtool.ImageToolReceiver;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ImageSubscriptionTest {
    @After
    public void release() {
        Device.release();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application, shared by the preference helpers, the record of started
     * services and the window manager shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and sets up a new settings activity on each call, so each returned fragment reflects
     * the preferences as currently stored.
     */
    private PreferenceFragment settings() {
        return (PreferenceFragment) Robolectric.buildActivity(ImageSubscriptionActivity.class).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void savesEveryImageAndCountsTheVerifications() throws Exception {
        // Set before the switch is flipped, so the service started from it also writes a PNG
        // beside each .fmi file.
        ImageSubscriptionPreferences.setBoolean(app, app.getString(R.string.prefs_save_in_png_format_key), true);
        SwitchPreference enable = (SwitchPreference) settings().findPreference(app.getString(R.string.prefs_enable_key));
        // Invokes the switch's change listener directly rather than clicking, so that listener
        // itself must send the start intent checked next.
        enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ImageSubscriptionService.ACTION_START_IMAGE_SUBSCRIPTION, start.getAction());

        ServiceController<ImageSubscriptionService> service =
                Robolectric.buildService(ImageSubscriptionService.class, start).create().startCommand(0, 1);
        File cache = new File(ImageSubscriptionPreferences.getRootPath(app), "cache");
        try {
            placeFinger(folder.newFile("finger.png"), 20);
            FingerprintEngineering engineering = new FingerprintEngineering();
            // The service subscribes on its own thread: verify again until an image is saved.
            long[] lastTry = {0};
            // lastTry is a one-element array so the lambda can update it; the cache folder's list
            // returns null until the folder exists.
            waitFor(() -> {
                // Starts a new verify at most once a second, so repeated checks do not pile up
                // verifies while the service is still subscribing.
                if (System.currentTimeMillis() - lastTry[0] > 1000) {
                    lastTry[0] = System.currentTimeMillis();
                    engineering.startVerify(data -> { });
                }
                // The wait requires exactly two files, which is the .fmi and .png pair from one
                // verify; any further saved image makes the count pass 2 and the wait never
                // succeeds.
                return cache.list() != null && cache.list().length == 2;
            });
            String[] files = cache.list();
            Arrays.sort(files);
            // In VendorServiceStandIn, a verify with no template gives user id 0 and score 0, and
            // its image header carries the fixed values 100 and 80 that appear here as cov and q.
            assertTrue(files[0], files[0].matches("\\d{17}_verify_id0_score0_cov100_q80\\.fmi"));
            assertTrue(files[1], files[1].endsWith(".png"));

            Preference statistic = settings().findPreference(app.getString(R.string.prefs_statistic_key));
            String shown = String.valueOf(statistic.getTitle());
            // (?s) lets \s+ match across line breaks. One verify with no enrolled finger must
            // count as one rejected verification.
            assertTrue(shown, shown.matches("(?s)Total:\\s+1\\s+Accepted:\\s+0\\s+Rejected:\\s+1"));
        } finally {
            Intent stop = new Intent(app, ImageSubscriptionService.class)
                    .setAction(ImageSubscriptionService.ACTION_STOP_IMAGE_SUBSCRIPTION);
            // Sends the stop through the same controller; the wait then requires the service to
            // have called stopSelf.
            service.withIntent(stop).startCommand(0, 2);
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        }
    }

    @Test
    public void theBootReceiverRestartsTheServiceWhenAskedTo() {
        // With the self boot preference set, the receiver must both mark the feature enabled and
        // start the service.
        ImageSubscriptionPreferences.setBoolean(app, app.getString(R.string.prefs_enable_self_boot_key), true);
        new ImageToolReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(ImageSubscriptionPreferences.isEnabled(app));
        assertEquals(ImageSubscriptionService.ACTION_START_IMAGE_SUBSCRIPTION,
                shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Builds a start intent whose boolean preview extra is keyed by the prefs_auth_image_preview
     * string resource.
     */
    private static Intent start(boolean preview) {
        return new Intent(ImageSubscriptionService.ACTION_START_IMAGE_SUBSCRIPTION)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.prefs_auth_image_preview), preview);
    }

    @Test
    public void thePreviewWindowFollowsItsSettingAndGoesWithTheService() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        ImageSubscriptionService service = Robolectric.buildService(ImageSubscriptionService.class).create().get();
        int id = 0;
        // The sequence covers turning preview on, repeating on, turning off, repeating off and
        // turning on again. A repeated start must not add a second window, and a start with
        // preview off must remove the window.
        for (boolean preview : new boolean[]{true, true, false, false, true}) {
            service.onHandleIntent(start(preview), ++id);
            // Runs the main-looper tasks due within the next second before the windows are
            // counted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(preview ? 1 : 0, windows.getViews().size());
        }
        // The last start had preview on, so a window is open and the stop must remove it.
        service.onHandleIntent(new Intent(ImageSubscriptionService.ACTION_STOP_IMAGE_SUBSCRIPTION), ++id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, windows.getViews().size());
    }
}
