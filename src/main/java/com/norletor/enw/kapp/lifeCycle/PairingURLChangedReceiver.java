/*
 * Forwards the pairing-URL-changed broadcast to a listener. register creates a receiver bound to
 * the given listener and registers it on the activity, and onReceive passes the intent's URL extra
 * on.
 */
package com.norletor.enw.kapp.lifeCycle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class PairingURLChangedReceiver extends BroadcastReceiver
{
    KappServiceController.PairingURLListener _listener;

    PairingURLChangedReceiver(KappServiceController.PairingURLListener listener)
    {
        _listener = listener;
    }

    private static final String TAG = PairingURLChangedReceiver.class.getSimpleName();

    public static PairingURLChangedReceiver register(Activity activity, KappServiceController.PairingURLListener listener)
    {
        Log.d(TAG, "Registering receive for pairing URL changes.");

        IntentFilter pairingURLIntentFilter = new IntentFilter("com.norletor.intent.action.KBS_PAIRING_URL_CHANGED");
        PairingURLChangedReceiver receiver = new PairingURLChangedReceiver(listener);
        // Sent only by this app's own KappBoardService.
        ContextCompat.registerReceiver(activity, receiver, pairingURLIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received intent indicating pairing URL has been updated.");
        if (_listener != null)
        {
            // A missing URL extra reaches the listener as null; with a null listener the event is
            // dropped.
            _listener.onPairingURLChanged(intent.getStringExtra("URL"));
        }
    }
}
