/*
 * Turns connection-state broadcasts into calls on a connection state manager: getIntentFilter
 * supplies the filter to register this receiver with, and onReceive reads the state and hands it
 * to the manager through a handler.
 */
package com.norletor.kappiq.ui.qrcode.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.norletor.kappiq.ui.common.managers.IConnectionStateManager;

public class ConnectionStateBroadcastReceiver extends BroadcastReceiver {

    private IConnectionStateManager _csManager;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this receiver, so
     * construction needs a thread with a Looper, and the manager callbacks later run on that
     * thread.
     */
    private Handler _handler = new Handler();

    public ConnectionStateBroadcastReceiver(IConnectionStateManager csManager) {
        _csManager = csManager;
    }

    public IntentFilter getIntentFilter() {
        // Filter for KBS_CONNECTION_STATE_CHANGED broadcasts
        IntentFilter connectionChangedFilter = new IntentFilter();
        connectionChangedFilter.addAction("com.norletor.intent.action.KBS_CONNECTION_STATE_CHANGED");
        return connectionChangedFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ConnectionStateBroadcastReceiver", "Received KBS_CONNECTION_STATE_CHANGED broadcast: " + intent.getIntExtra("STATE_INFO", 0)) ;
        // A missing STATE_INFO extra yields 0; the value is held in a final local so the posted
        // runnable can use it.
        final int state = intent.getIntExtra("STATE_INFO", 0);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _csManager.onConnectionStateChanged(state);
            }
        });
    }
}
