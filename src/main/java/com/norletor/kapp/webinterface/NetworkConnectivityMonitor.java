/*
 * Tracks whether the device has a connected network and tells each registered listener when that
 * differs from what it was last told. A connectivity broadcast receiver and a check posted by
 * addListener both run checkConnectivity on one handler. That method compares the live state with
 * each listener's stored flag and calls back only on a change.
 */
package com.norletor.kapp.webinterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.norletor.kapp.android.AppInfo;
import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.util.KappAssert;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkConnectivityMonitor {

    private static final String TAG = "NetworkConnMonitor";

    public interface Listener {
        // Can be called from any thread (depends on the monitor)
        void connectivityChanged(boolean connected);
    }

    /**
     * Maps each listener to the status it last saw; the holder is mutable so checkConnectivity can
     * update it in place while iterating.
     */
    private final Map<Listener, BooleanHolder> listeners = new ConcurrentHashMap<Listener, BooleanHolder>();

    private final Context context;
    private final HandlerThread thread;
    private final Handler handler;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RCLog.d(TAG, "Received CONNECTIVITY_ACTION intent");
            checkConnectivity();
        }
    };

    private static class InstanceHolder {
        private static final NetworkConnectivityMonitor instance = new NetworkConnectivityMonitor(AppInfo.getInstance().getContext(), null);
    }

    public static NetworkConnectivityMonitor getInstance() {
        return InstanceHolder.instance;
    }

    public static NetworkConnectivityMonitor createForTesting(Context context, Handler handler) {
        return new NetworkConnectivityMonitor(context, handler);
    }

    /**
     * A null handler starts a dedicated HandlerThread; a test-supplied handler leaves thread null,
     * and the receiver runs on this.handler either way.
     */
    private NetworkConnectivityMonitor(Context context, Handler handler) {
        this.context = context;

        if (handler == null) {
            thread = new HandlerThread("NetworkConnMonitor Thread");
            thread.start();
            this.handler = new Handler(thread.getLooper());
        } else {
            this.handler = handler;
            thread = null;
        }

        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, this.handler);
    }

    public void addListener(Listener listener, boolean currentStatus) {
        // put returns the prior value, so adding the same listener twice fails the assertion; the
        // posted check then corrects currentStatus if it is already stale.
        KappAssert.assertNull(listeners.put(listener, new BooleanHolder(currentStatus)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkConnectivity();
            }
        });
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    private void checkConnectivity() {
        boolean connected = isConnected();

        for (Map.Entry<Listener, BooleanHolder> entry : listeners.entrySet()) {
            // A listener added with true gets connectivityChanged(false) once when the network
            // drops; later checks stay silent because its stored flag is now false.
            if (entry.getValue().value != connected) {
                entry.getKey().connectivityChanged(connected);
                entry.getValue().value = connected;
            }
        }
    }

    private class BooleanHolder {
        public boolean value;
        public BooleanHolder(boolean value) {
            this.value = value;
        }
    }
}
