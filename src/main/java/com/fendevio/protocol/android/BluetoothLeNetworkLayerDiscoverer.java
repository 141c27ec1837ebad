/*
 * Scans for Bluetooth LE advertisements until a device whose lowercased name ends with the pairing
 * identifier appears, then hands that device to the listener's connectToDevice and stops scanning.
 * A missing scanner, a scan failure or an 8-second timeout reports failConnection with reason 1
 * instead. The done flag is claimed under the lock by whichever outcome comes first, so the
 * listener hears at most one of them. Non-matching names are logged once each.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fendevio.protocol.PairingUrl;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BluetoothLeNetworkLayerDiscoverer extends ScanCallback implements BluetoothDiscoverer {

    private static final String TAG = BluetoothLeNetworkLayerDiscoverer.class.getSimpleName();

    /**
     * Remembers names already logged, so repeated advertisements log once; it is guarded by its
     * own lock, and a null name is stored like any other.
     */
    private Set<String> alreadyChecked = new HashSet<>();
    private final Object synchronizationObject = new Object();
    private BluetoothDiscoverer.Listener listener;
    private PairingUrl url;
    /**
     * Set by the first match, failure, timeout or close; after that, results and failures only
     * log.
     */
    private boolean done;
    private BluetoothLeScanner scanner;
    Handler timeoutHandler;

    public BluetoothLeNetworkLayerDiscoverer(Context context, PairingUrl url, Listener listener) {
        this.listener = listener;
        this.url = url;
        done = false;
        scanner = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        // A null scanner is reported at once as a failed scan, and no timeout is posted.
        if (scanner == null) {
            onScanFailed(0);
            return;
        }
        scanner.startScan(this);
        timeoutHandler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after 8000 ms; if a match or close came first, done is already
        // true and the runnable only logs.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "timed out looking for device");
                onScanFailed(0);
            }
        }, 8000L);
    }

    @Override
    public void close() {
        Log.d(TAG, "close");
        BluetoothLeScanner scn;
        synchronized (synchronizationObject) {
            listener = null;
            scn = scanner;
            scanner = null;
            done = true;
        }
        if (scn != null) {
            scn.stopScan(this);
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        String name = result.getDevice().getName();
        // Only the device name is lowercased; the identifier is compared as it is returned.
        if (name != null && name.toLowerCase(Locale.CANADA).endsWith(url.identifier())) {
            Log.d(TAG, String.format("Connecting to name=\"%s\" addr=%s", name, result.getDevice().getAddress()));
            BluetoothDiscoverer.Listener l;
            boolean d;
            synchronized (synchronizationObject) {
                l = listener;
                d = done;
                // Reading and setting done in one locked step lets only one caller go on to notify
                // the listener.
                done = true;
            }
            if (!verifyListener(l, d)) {
                return;
            }

            l.connectToDevice(result.getDevice());
            close();
        } else {
            synchronized (alreadyChecked) {
                if (!alreadyChecked.contains(name)) {
                    Log.d(TAG, "scan ignoring: " + name);
                    alreadyChecked.add(name);
                }
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        BluetoothDiscoverer.Listener l;
        boolean d;
        synchronized (synchronizationObject) {
            l = listener;
            d = done;
            done = true;
        }
        if (!verifyListener(l, d)) {
            return;
        }

        l.failConnection(url, 1);
        close();
    }

    private boolean verifyListener(BluetoothDiscoverer.Listener l, boolean d) {
        if (l == null) {
            Log.d(TAG, "already closed");
        }
        if (d) {
            Log.d(TAG, "already done");
        }
        // Proceeds only when the listener is still set and no outcome has been claimed; both
        // conditions are logged separately.
        return l != null && !d;
    }
}
