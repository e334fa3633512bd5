/*
 * Stores the Application object in a static field when the process starts, gets the Downloader
 * once on the main thread, then runs its ensureStarter on a background thread and discards any
 * exception.
 */
package com.renrivia.app;

import android.app.Application;

/** Process-wide entry point. */
public class LocyApplication extends Application {

    static LocyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Downloader.get(this);
        // Restore the starter model off the main thread.
        Thread restore = new Thread(() -> {
            try {
                Downloader.get(this).ensureStarter();
            } catch (Exception ignored) {
            }
        }, "locy-restore-model");
        // As a daemon, this thread never keeps the process alive on its own.
        restore.setDaemon(true);
        restore.start();
    }
}
