/*
 * Sends the activity's task to the background one second after a close broadcast arrives. register
 * creates a receiver that holds only a weak reference to the activity and registers it for that
 * one action.
 */
package com.norletor.enw.kapp.lifeCycle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Broadcast receiver for close app broadcasts.
 */
public class CloseReceiver extends BroadcastReceiver {

    private static final String KAPP_CLOSE = "com.norletor.enw.kapp.close";
    private final WeakReference<Activity> weakRefActivity;
    private final Handler handler;

    public CloseReceiver(Activity activity) {
        weakRefActivity = new WeakReference<>(activity);
        // new Handler() binds to the Looper of the constructing thread, so construction needs a
        // thread with a looper, and the delayed task runs on that thread.
        handler = new Handler();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (KAPP_CLOSE.equals(action)) {
            handler.postDelayed(() -> {
                Activity activity = weakRefActivity.get();
                if (activity != null) {
                    // With false, moveTaskToBack acts only if the activity is the root of its
                    // task. The reference is cleared afterwards, so later close broadcasts find no
                    // activity and do nothing.
                    activity.moveTaskToBack(false);
                    weakRefActivity.clear();
                }
            }, 1000);
        }
    }

    /**
     * Registers the broadcast receiver to the specified activity.
     *
     * @param activity the activity to receive close app broadcasts
     * @return this broadcast receiver
     */
    public static CloseReceiver register(Activity activity) {

        final IntentFilter intentFilter = new IntentFilter(KAPP_CLOSE);
        final CloseReceiver receiver = new CloseReceiver(activity);

        activity.registerReceiver(receiver, intentFilter);

        return receiver;
    }
}
