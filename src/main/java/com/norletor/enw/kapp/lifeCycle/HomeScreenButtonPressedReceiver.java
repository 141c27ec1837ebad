/*
 * Forwards a home-screen-button broadcast to one MainActivity held in a static weak reference,
 * then clears that reference. setMainActivity arms the receiver, so each activity set receives at
 * most one event, and broadcasts that arrive with nothing set are dropped.
 */
package com.norletor.enw.kapp.lifeCycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norletor.enw.kapp.MainActivity;

import java.lang.ref.WeakReference;

/**
 * BroadcastReceiver for the home screen button pressed event. Forwards the event
 * to the registered main activity.
 */
public class HomeScreenButtonPressedReceiver extends BroadcastReceiver {

    private static final String ACTION_HOMESCREEN_BUTTON_PRESSED = "com.norletor.enw.kapp.homeScreenButtonPressed";
    private static final String TAG = "HSButtonPressedReceiver";

    /**
     * Static, so it is shared by every instance of this receiver; weak, so a stored activity can
     * still be collected.
     */
    private static WeakReference<MainActivity> mainActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive() called with action: " + action);
        if (ACTION_HOMESCREEN_BUTTON_PRESSED.equals(action)){
            handleHomeScreenButtonPressed();
            // Cleared after every matching broadcast, so setMainActivity must be called again
            // before the next event is forwarded.
            clearMainActivity();
        }
    }

    /**
     * A null argument leaves any earlier reference in place rather than clearing it.
     */
    public static void setMainActivity(MainActivity mainActivity) {
        if (mainActivity != null){
            HomeScreenButtonPressedReceiver.mainActivity = new WeakReference<>(mainActivity);
        }
    }

    private static void handleHomeScreenButtonPressed() {
        final MainActivity activity = mainActivity != null ? mainActivity.get() : null;
        if (activity != null){
            activity.handleHomeScreenButtonPressed();
        }
    }

    private static void clearMainActivity() {
        if (mainActivity != null) {
            mainActivity.clear();
        }
    }
}
