/*
 * Helpers that put a Service into the foreground. startForegroundNotification registers channel
 * "233" at high importance, builds a notification on that same channel whose tap opens the given
 * activity class, and passes it to startForeground with id 1. stopForegroundNotification leaves
 * the foreground state and also removes the notification.
 */
package com.ralvatra.optical.testtool.illuminationservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;

public class NotificationUtil {
    static public void startForegroundNotification(Service ctx, Class<?> cls) {
        FLog.d("startForegroundNotification");
        createNotificationChannel(ctx);
        Notification notification = createNotification(ctx, cls);
        ctx.startForeground(1, notification);
    }

    static public void stopForegroundNotification(Service ctx) {
        FLog.d("stopForegroundNotification");
        ctx.stopForeground(true);
    }

    static public NotificationManager getNotificationManager(Context ctx) {
        return ctx.getSystemService(NotificationManager.class);
    }

    static public NotificationChannel createNotificationChannel(Context ctx) {
        FLog.d("createNotificationChannel");
        NotificationManager manager = getNotificationManager(ctx);
        // The id must match the one given to Notification.Builder below; creating a channel that
        // already exists adds no second one, so this can run on every start.
        NotificationChannel chan = new NotificationChannel("233", "default",
                NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(chan);
        return chan;
    }

    static public Notification createNotification(Context ctx, Class<?> cls) {
        FLog.d("createNotification");
        Intent notificationIntent = new Intent(ctx, cls);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT with request code 0 keeps one PendingIntent and refreshes its intent
        // on each call.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(ctx, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(ctx, "233");
        notificationBuilder.setSmallIcon(R.drawable.fpc_logo)
                .setContentTitle(ctx.getString(R.string.service_label))
                .setContentText(ctx.getString(R.string.service_description))
                .setContentIntent(pendingIntent);

        return notificationBuilder.build();
    }
}
