/*
 * Relays connection-state changes to registered listeners, and reads or disconnects the board
 * service through an IKBSWrapper. onConnectionStateChanged is called by outside code; this class
 * does not observe the service itself. When no service is available, the read and the disconnect
 * hit a NullPointerException, which they log instead of throwing.
 */
package com.norletor.kappiq.ui.common.managers;

import android.util.Log;

import com.norletor.kappiq.ui.common.factories.IKBSWrapper;
import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;

import java.util.ArrayList;

public class ConnectionStateManager implements IConnectionStateManager {
    private static final String TAG = "kappiq:ConnectionStateManager";
    /**
     * Returned by getCurrentConnectionState when no service is available, for example before the
     * binding completes.
     */
    public static final int ERROR = 999;

    IKBSWrapper _kbs;
    ArrayList<IConnectionStateChangedListener> _cscListeners = new ArrayList<>();

    public ConnectionStateManager(IKBSWrapper kbs) {
        _kbs = kbs;
    }

    @Override
    public void onConnectionStateChanged(int state) {
        // Listeners are notified in registration order on the caller's thread. The list has no
        // duplicate check.
        for (IConnectionStateChangedListener listener : _cscListeners) {
            Log.d(TAG, "onConnectionStateChanged() notifying state " + state + " to listener " + listener);
            listener.onConnectionStateChanged(state);
        }
    }

    @Override
    public int getCurrentConnectionState() {
        int currentState = ERROR;

        try {
            currentState = _kbs.getKappService().getConnectedState();
        } catch (NullPointerException e) {
            Log.e(TAG, "Unable to get current connection state");
        }

        return currentState;
    }

    @Override
    public void forceDisconnect() {
        Log.d(TAG, "forceDisconnect() called.");

        //Ensure that the disconnect request is happening on another thread.
        Thread forceDisconnectThread = new Thread() {
            public void run() {
                try {
                    _kbs.getKappService().disconnectAllPeers();
                    Log.d(TAG, "forceDisconnect() Requested disconnect.");
                } catch (NullPointerException e) {
                    Log.e(TAG, "Unable to disconnect.");
                }
            }
        };

        forceDisconnectThread.start();
    }

    @Override
    public void registerConnectionStateChangedListener(IConnectionStateChangedListener listener) {
        Log.d(TAG, "registerConnectionStateChangedListener() added " + listener);
        _cscListeners.add(listener);
    }
}
