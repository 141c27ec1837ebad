package com.norletor.kappiq.ui.toolbar.models;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;
import com.norletor.kappiq.ui.toolbar.presenters.IStatusButtonPresenter;
import com.norletor.kappiq.ui.toolbar.receivers.BluetoothStateChangeReceiver;

/**
 * Backs the Bluetooth status button. It shows adapter and connection state, and opens a settings
 * activity after repeated presses.
 */
public class StatusIndicatorModel implements IStatusIndicatorModel, IConnectionStateChangedListener {

    private static final String TAG = "kappiq:StatusIndicatorModel";

    private Context _context;
    private BluetoothAdapter _btAdapter = null;
    private BluetoothStateChangeReceiver _btStateChangeReceiver;
    private IStatusButtonPresenter _presenter;

    // We want to allow users to press the bluetooth button several times
    // in a row to launch the settings app
    private int _currentSettingsPresses = 0;
    private long _clickSeriesStartTime = 0;
    private static final int _NUM_PRESSES_TO_SETTINGS = 5;
    private static final long _SETTINGS_PRESS_TIMEOUT = 10 * 1000; //Timeout for number of times to press

    public StatusIndicatorModel(Context context) {
        _context = context;
        // This is null on a device without Bluetooth, and isBluetoothAdapterUp then reports false.
        _btAdapter = BluetoothAdapter.getDefaultAdapter();
        _btStateChangeReceiver = new BluetoothStateChangeReceiver(this);
        // onPause unregisters this receiver, so it must not run twice without an onResume between,
        // or it throws.
        _context.registerReceiver(_btStateChangeReceiver, _btStateChangeReceiver.getIntentFilter());
    }

    @Override
    public void registerPresenter(IStatusButtonPresenter view) {
        _presenter = view;
    }

    @Override
    public void onStatusButtonPressed() {
        // The first press of a series records when the series started.
        if (_currentSettingsPresses == 0) {
            _clickSeriesStartTime = SystemClock.elapsedRealtime();
        }
        // A press 10 s or more after the series began starts a new series and counts as press 1.
        // Example: presses at 0, 2, 4 and 6 s, then one at 11 s, leave the count at 1.
        if ((SystemClock.elapsedRealtime() - _clickSeriesStartTime) >= _SETTINGS_PRESS_TIMEOUT) {
            _currentSettingsPresses = 1;
            _clickSeriesStartTime = SystemClock.elapsedRealtime();
            return;
        }
        // Five presses within 10 s of the first one open settings. The counter then resets, so the
        // next press starts a new series.
        _currentSettingsPresses++;
        if (_currentSettingsPresses >= _NUM_PRESSES_TO_SETTINGS) {
            _currentSettingsPresses = 0;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.android.settings", "com.android.settings.SMARTSettings");
            _context.startActivity(intent, null);
        }
    }

    @Override
    public void onBluetoothStopped(boolean stopping) {
        if (stopping) {
            // If the Bluetooth service is stopping
            Log.d(TAG, "onBluetoothStopped() Bluetooth service is stopping");
            // In setViewState, the first flag is whether Bluetooth is on and the second is whether
            // the change is still in progress.
            _presenter.setViewState(false, true);
        } else {
            // If the Bluetooth service has stopped
            Log.d(TAG, "onBluetoothStopped() Bluetooth service has stopped");
            _presenter.setViewState(false, false);
        }
    }

    @Override
    public void onBluetoothStarted(boolean starting) {
        if (starting) {
            // If the Bluetooth service is starting
            Log.d(TAG, "onBluetoothStarted() Bluetooth service is starting");
            _presenter.setViewState(true, true);
        } else {
            // If the Bluetooth service has started
            Log.d(TAG, "onBluetoothStarted() Bluetooth service has started");
            _presenter.setViewState(true, false);
        }
    }

    /**
     * Checks the local adapter to see if Bluetooth is up. Does not actually access the KBS instance.
     *
     * @return True if bluetooth is up, false otherwise.
     */
    @Override
    public boolean isBluetoothAdapterUp() {
        boolean enabled = false;
        // A missing adapter counts as off instead of failing.
        if (_btAdapter == null) {
            Log.w(TAG, "isBluetoothAdapterUp() _btAdapter is null!");
        } else {
            enabled = _btAdapter.isEnabled();
        }
        Log.d(TAG, "isBluetoothAdapterUp() returning " + enabled);
        return enabled;
    }

    @Override
    public void onPause() {
        _context.unregisterReceiver(_btStateChangeReceiver);
    }

    @Override
    public void onResume() {
        // Broadcasts sent while paused are missed, so the adapter is read directly after
        // registering again.
        _context.registerReceiver(_btStateChangeReceiver, _btStateChangeReceiver.getIntentFilter());

        // Manually see if bluetooth is enabled and adjust view accordingly
        if (!isBluetoothAdapterUp()) {
            _presenter.setViewState(false, false);
        } else {
            _presenter.setViewState(true, false);
        }
    }

    @Override
    public void onConnectionStateChanged(int newState) {
        Log.d(TAG, "onConnectionStateChanged(" + newState + ")");
        // Only state 1, connected, shows the button as on. Any other state shows it as off.
        _presenter.setViewState(newState == 1, false);

    }
}
