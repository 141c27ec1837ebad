/*
 * Checks whether one remote Bluetooth device, named by a pairing URL, offers any of the network
 * layer's service UUIDs, and reports the outcome to a listener at most once. The constructor
 * registers this receiver for ACTION_UUID broadcasts, starts an SDP query and schedules an
 * 8-second timeout on a private handler thread. The first outcome claims the done flag under the
 * lock: either a matching UUID broadcast (connectToDevice) or the timeout (failConnection with
 * reason 1). close then unregisters the receiver and stops the thread.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import com.fendevio.protocol.PairingUrl;

import java.util.Arrays;

public class BluetoothNetworkLayerDiscoverer extends BroadcastReceiver implements BluetoothDiscoverer {
    private static final String TAG = BluetoothNetworkLayerDiscoverer.class.getSimpleName();
    /**
     * Cleared by close; once it is null, every later outcome is logged and dropped.
     */
    private BluetoothDiscoverer.Listener listener;
    Handler handler;
    HandlerThread handlerThread;
    private PairingUrl url;
    private Context context;
    private final Object synchronizationObject = new Object();
    /**
     * Set by whichever outcome path runs first. It is read and written only under
     * synchronizationObject.
     */
    private boolean done;
    
    @SuppressWarnings("ConstantConditions")
    public BluetoothNetworkLayerDiscoverer(Context cx, PairingUrl url, BluetoothDiscoverer.Listener listener) {
        this.listener = listener;
        this.context = cx;
        this.url = url;
        this.done = false;
        // The receiver is registered before the SDP request below, so the ACTION_UUID reply cannot
        // arrive before anyone listens for it.
        cx.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_UUID));
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Timeout: if no matching broadcast has claimed the result within 8000 ms, fail(1) runs on
        // the handler thread. If close has already run, that call finds a null listener and does
        // nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fail(1);
            }
        }, 8000);
        BluetoothAdapter adapter = BluetoothNetworkLayer.getDefaultAdapter(cx);
        // The remote address comes from the raw bytes of url.eui(). onReceive matches broadcasts
        // against url.eui().toString().
        BluetoothDevice device = adapter.getRemoteDevice(url.eui().bytes);
        device.fetchUuidsWithSdp();
    }
    
    /**
     * Safe to call more than once. The fields are swapped out under the lock, so only the first
     * call unregisters the receiver and quits the looper.
     */
    public void close() {
        Log.d(TAG, "close");
        Context cx;
        HandlerThread ht;
        synchronized (synchronizationObject) {
            this.listener = null;
            cx = this.context;
            this.context = null;
            this.handler = null;
            ht = this.handlerThread;
            this.handlerThread = null;
            this.done = true;
        }
        if (cx != null)
            cx.unregisterReceiver(this);
        if (ht != null)
            ht.getLooper().quitSafely();
    }
    
    @SuppressWarnings("ConstantConditions")
    private void fail(int reason) {
        BluetoothDiscoverer.Listener l;
        boolean d;
        synchronized (synchronizationObject) {
            l = this.listener;
            d = this.done;
            this.done = true;
        }
        if (verifyListener(l, d)) {
            l.failConnection(url, reason);
            close();
        }
    }
    
    private boolean verifyListener(BluetoothDiscoverer.Listener l, boolean d) {
        if (l == null) {
            Log.d(TAG, "already closed");
            return false;
        }
        if (d) {
            Log.d(TAG, "already done");
            return false;
        }
        return true;
    }
    
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_UUID.equals(intent.getAction()))
            return;
        
        Log.d(TAG, "ACTION_UUID received");
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Parcelable[] services = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
        // ACTION_UUID broadcasts arrive for any device. A broadcast from a different address is
        // ignored without touching done.
        if (!device.getAddress().equals(url.eui().toString())) {
            Log.d(TAG, "wrong device");
            return;
        }
        if (services != null) {
            boolean foundNetwork = false;
            for (int i = 0; i < services.length; ++i) {
                Log.d(TAG, "Found UUID on Device: " + device.getName() + ", " + device + ", Service: " + services[i].toString());
                // One matching UUID among the listed services is enough. The loop still logs every
                // entry.
                if (Arrays.asList(BluetoothNetworkLayer.ORDERED_SERVICE_UUIDS).contains(((ParcelUuid) services[i]).getUuid()))
                    foundNetwork = true;
            }
            if (foundNetwork) {
                BluetoothDiscoverer.Listener l;
                boolean d;
                // Uses the same claim-once step as fail. A null list or a list with no match
                // leaves done unset, so the timeout or a later broadcast can still decide.
                synchronized (synchronizationObject) {
                    l = this.listener;
                    d = this.done;
                    this.done = true;
                }
                if (verifyListener(l, d)) {
                    l.connectToDevice(device);
                    close();
                }
            } else {
                Log.d(TAG, "ACTION_UUID did not contain a kapp service");
            }
        } else {
            Log.d(TAG, "ACTION_UUID received empty list");
        }
    }
}
