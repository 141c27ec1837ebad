/*
 * Starts connectable BLE advertising that includes the device name as soon as it is constructed,
 * picking one of two inner implementations by SDK level. Each implementation is its own start
 * callback and forwards the result to onStartFailure or onStartSuccess. close() detaches the
 * listener and stops advertising, and reInit() closes, restores the original listener and starts
 * again. A start failure notifies the listener and then closes, and synchronizingObject guards
 * listener and realAdvertiser.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class BluetoothLeNetworkLayerAdvertiser implements BluetoothAdvertiser {
    final Object synchronizingObject = new Object();
    private BluetoothAdapter adapter;
    /**
     * close() clears this field so that later failure callbacks are ignored, while ownerListener
     * keeps the original so reInit() can restore it.
     */
    private BluetoothAdvertiser.Listener listener;
    private final BluetoothAdvertiser.Listener ownerListener;
    private static final String TAG = BluetoothLeNetworkLayerAdvertiser.class.getSimpleName();
    AutoCloseable realAdvertiser;

    /**
     * Starts advertising from its constructor with no time limit and passes itself as the
     * callback; close() hands the same instance to stopAdvertising so that the stop matches that
     * start.
     */
    private class AdvertiserForLollipop extends AdvertiseCallback implements AutoCloseable {
        BluetoothLeAdvertiser advertiser;

        public AdvertiserForLollipop() {
            advertiser = adapter.getBluetoothLeAdvertiser();
            AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
            settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
            settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            settingsBuilder.setConnectable(true);
            settingsBuilder.setTimeout(0);
            AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
            dataBuilder.setIncludeTxPowerLevel(false);
            dataBuilder.setIncludeDeviceName(true);
            Log.d(TAG, "startAdvertising LP+");
            advertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), this);
        }

        @Override public void close() {
            Log.d(TAG, "stopAdvertising LP+");
            advertiser.stopAdvertising(this);
            advertiser = null;
        }

        @Override public void onStartFailure(int errorCode) {
            BluetoothLeNetworkLayerAdvertiser.this.onStartFailure(errorCode);
        }

        @Override public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            BluetoothLeNetworkLayerAdvertiser.this.onStartSuccess();
        }
    }
    /**
     * Gets the advertiser by calling getBluetoothAdvertiser on the adapter through reflection and
     * rethrows any failure as a RuntimeException, which leaves initializeNewLeAdvertiser and so
     * the outer constructor or reInit(). It then makes the same builder calls as the other inner
     * class.
     */
    public class AdvertiserForAM30 extends android.bluetooth.AdvertiseCallback implements AutoCloseable {
        android.bluetooth.BluetoothAdvertiser advertiser;

        public AdvertiserForAM30() {
            try {
                advertiser = (android.bluetooth.BluetoothAdvertiser) adapter.getClass().getMethod("getBluetoothAdvertiser").invoke(adapter);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            android.bluetooth.AdvertiseSettings.Builder settingsBuilder = new android.bluetooth.AdvertiseSettings.Builder();
            settingsBuilder.setAdvertiseMode(1);
            settingsBuilder.setTxPowerLevel(3);
            settingsBuilder.setConnectable(true);
            settingsBuilder.setTimeout(0);
            android.bluetooth.AdvertiseData.Builder dataBuilder = new android.bluetooth.AdvertiseData.Builder();
            dataBuilder.setIncludeTxPowerLevel(false);
            dataBuilder.setIncludeDeviceName(true);
            Log.d(TAG, "startAdvertising AM30");
            advertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), this);
        }

        @Override public void close() {
            Log.d(TAG, "stopAdvertising AM30");
            advertiser.stopAdvertising(this);
            advertiser = null;
        }

        @Override public void onStartFailure(int errorCode) {
            BluetoothLeNetworkLayerAdvertiser.this.onStartFailure(errorCode);
        }

        @Override public void onStartSuccess(android.bluetooth.AdvertiseSettings settingsInEffect) {
            BluetoothLeNetworkLayerAdvertiser.this.onStartSuccess();
        }
    }

    public BluetoothLeNetworkLayerAdvertiser(Context context, BluetoothAdvertiser.Listener listener) {
        this.listener = listener;
        this.ownerListener = listener;
        someInitStuff(context);
    }

    private void someInitStuff(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        initializeNewLeAdvertiser();
    }

    /**
     * Order matters here: close() sets listener to null, so it is restored before the new
     * advertiser starts; otherwise a failure of that start would reach nobody.
     */
    @Override
    public void reInit() {
        Log.d(TAG, "Re-initialize advertising. Closing previous adv.");
        close();
        synchronized (synchronizingObject) {
            listener = ownerListener;
        }
        initializeNewLeAdvertiser();
    }

    /**
     * SDK_INT 21 and above uses AdvertiserForLollipop, and anything lower uses AdvertiserForAM30.
     * The choice and the start both happen under the lock, so a concurrent close() waits until
     * realAdvertiser is set and then stops it.
     */
    private void initializeNewLeAdvertiser() {
        synchronized (synchronizingObject) {
            if (Build.VERSION.SDK_INT >= 21) {
                realAdvertiser = new AdvertiserForLollipop();
            } else {
                realAdvertiser = new AdvertiserForAM30();
            }
        }
    }

    /**
     * Swaps out under the lock and stops outside it; a second call finds realAdvertiser null and
     * does nothing.
     */
    @Override
    public void close() {
        Log.d(TAG, "close");
        AutoCloseable advertiser;
        synchronized (synchronizingObject) {
            listener = null;
            advertiser = realAdvertiser;
            realAdvertiser = null;
        }
        try {
            if (advertiser != null)
                advertiser.close();
        } catch (Exception e) {
            // Ignore.
        }
    }

    /**
     * A null listener means close() already ran, so the failure is dropped. Otherwise the listener
     * is told once, and close() stops advertising and clears it, so a repeated failure stays
     * silent until reInit() restores ownerListener.
     */
    public void onStartFailure(int errorCode) {
        Log.d(TAG, "onStartFailure: " + errorCode);
        Listener currentListener = listener;
        if (currentListener == null) {
            Log.d(TAG, "closed");
            return;
        }
        currentListener.failToAdvertise();
        close();
    }

    public void onStartSuccess() {
        Log.d(TAG, "onStartSuccess");
    }
}
