/*
 * Keeps one progress notification and a foreground service in step through static calls. push
 * builds and posts the notification and starts the service only once, and onStartCommand then
 * promotes that same notification to the foreground. stop clears the shared state, stops the
 * service and removes the notification. The volatile fields progress and running carry state
 * between callers' threads and the service instance, so push must run before the service starts,
 * or onStartCommand finds nothing and stops itself. notifyDone posts under its own id, so stop
 * does not remove it.
 */
package com.renrivia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps downloads alive in the foreground with one ongoing progress notification, and posts a
 * separate notification when a model finishes.
 */
public class DownloadService extends Service {

    private static final String CHANNEL = "downloads";
    static final int PROGRESS_ID = 1;
    static final int DONE_ID = 2;
    /**
     * The last progress notification built by push, read by onStartCommand; stop sets it to null,
     * so a start that arrives afterwards stops itself at once.
     */
    private static volatile Notification progress;
    /**
     * Set by the first push so later pushes only repost the notification; stop clears it so the
     * next push starts the service again.
     */
    private static volatile boolean running;

    /** Starts the service in the foreground, or updates its notification when it already runs. */
    static void push(Context context, String title, String text, int percent, boolean indeterminate) {
        progress = builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(100, percent, indeterminate)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
        // Posted before the start so the update shows even when the foreground start below is
        // refused.
        manager(context).notify(PROGRESS_ID, progress);
        if (running) return;
        running = true;
        try {
            context.startForegroundService(new Intent(context, DownloadService.class));
        } catch (Exception ignored) {
            // Android 12+ refuses a foreground start from the background; the notification stays.
        }
    }

    static void stop(Context context) {
        running = false;
        progress = null;
        context.stopService(new Intent(context, DownloadService.class));
        // Cancelling by id after stopService removes the notification whether it came from the
        // foreground start or from a refused one.
        manager(context).cancel(PROGRESS_ID);
    }

    static void notifyDone(Context context, String filename) {
        // DONE_ID differs from PROGRESS_ID, so stop's cancel leaves this one shown; auto-cancel
        // removes it when tapped.
        manager(context).notify(DONE_ID, builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.download_done_title))
                .setContentText(context.getString(R.string.download_done_text, filename))
                .setAutoCancel(true)
                .build());
    }

    private static NotificationManager manager(Context context) {
        // The channel is created on every call, so each notify finds it; creating an existing
        // channel again only updates its name and description.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.download_channel_description));
        manager.createNotificationChannel(channel);
        return manager;
    }

    private static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification current = progress;
        if (current == null) {
            // A start that arrives after stop has nothing to show in the foreground, so the
            // service ends.
            stopSelf();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the foreground type is passed as well, here data sync.
            startForeground(PROGRESS_ID, current, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(PROGRESS_ID, current);
        }
        // Not sticky, so the system does not recreate the service after its process dies; only
        // push starts it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
