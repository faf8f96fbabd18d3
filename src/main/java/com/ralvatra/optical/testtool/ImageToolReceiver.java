/*
 * Runs only on the boot-completed broadcast and ignores every other action. It first makes the
 * stored image subscription "enabled" flag match the self-boot setting. When self-boot is on, it
 * then starts ImageSubscriptionService in the foreground, passing the PNG-format preference as an
 * extra.
 */
package com.ralvatra.optical.testtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.testtool.imagesubscription.ImageSubscriptionPreferences;
import com.ralvatra.optical.testtool.imagesubscription.ImageSubscriptionService;

public class ImageToolReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            boolean isSelfBootEnabled = ImageSubscriptionPreferences.isSelfBootEnabled(context);
            final boolean isEnabled = ImageSubscriptionPreferences.isEnabled(context);
            // The XOR is true only when the two flags differ. For example, self-boot true and
            // enabled false rewrites enabled to true, so afterwards enabled always equals
            // self-boot.
            if (isSelfBootEnabled ^ isEnabled) {
                ImageSubscriptionPreferences.setEnable(context, isSelfBootEnabled);
            }
            if (isSelfBootEnabled) {
                FLog.d("Launching image subscription service...");
                final Intent serviceIntent = new Intent(context, ImageSubscriptionService.class);
                serviceIntent.setAction("com.ralvatra.imagesubscription.start");
                serviceIntent.putExtra(context.getString(R.string.prefs_save_in_png_format_key),
                        ImageSubscriptionPreferences.isSavedInPngFormat(context));
                // Starting with startForegroundService obliges the service to call startForeground
                // soon after it starts, or the platform stops it.
                context.startForegroundService(serviceIntent);
            }
        }
    }
}
