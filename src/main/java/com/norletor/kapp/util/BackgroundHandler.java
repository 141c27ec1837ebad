/*
 * Runs posted messages and runnables on a dedicated HandlerThread whose looper is started in the
 * constructor; sharedInstance creates one process-wide handler on first use through the holder
 * class.
 */
package com.norletor.kapp.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class BackgroundHandler extends Handler {

    private static class InstanceHolder {
        private static Handler instance = new BackgroundHandler(BackgroundHandler.class.getSimpleName());
    }

    public static Handler sharedInstance() {
        return InstanceHolder.instance;
    }

    public BackgroundHandler(String name) {
        super(startLooper(name));
    }

    private static Looper startLooper(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread.getLooper();
    }
}
