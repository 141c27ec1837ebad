package com.norletor.kappiq.ui.toolbar.models;

import android.content.Context;
import android.util.Log;

import com.norletor.enw.kapp.board.service.IKappService;
import com.norletor.kappiq.ui.common.factories.IKBSWrapper;
import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;
import com.norletor.kappiq.ui.toolbar.listeners.ISnapshotAvailabilityListener;
import com.norletor.kappiq.ui.toolbar.managers.ISnapshotStateManager;
import com.norletor.kappiq.ui.toolbar.presenters.ISnapshotButtonPresenter;
import com.norletor.kappiq.ui.toolbar.receivers.SnapshotAvailableBroadcastReceiver;

/**
 * Drives the snapshot button from the service's snapshot permission, the connection state, and
 * availability broadcasts.
 */
public class SnapshotModel implements ISnapshotModel, IConnectionStateChangedListener, ISnapshotAvailabilityListener {

    private static final String TAG = "kappiq:SnapshotModel";
    private Context _context;

    private IKBSWrapper _kbsWrapper;
    private ISnapshotStateManager _ssManager;
    private ISnapshotButtonPresenter _presenter;
    private SnapshotAvailableBroadcastReceiver _ssBroadcastReceiver;

    public SnapshotModel(Context context, IKBSWrapper kbsWrapper, ISnapshotStateManager ssManager) {
        _context = context;
        _kbsWrapper = kbsWrapper;
        _ssManager = ssManager;
        // The receiver is registered here and again on each resume that finds the service. onPause
        // removes it.
        _ssBroadcastReceiver = new SnapshotAvailableBroadcastReceiver(ssManager);
        context.registerReceiver(_ssBroadcastReceiver, _ssBroadcastReceiver.getIntentFilter());
        // Availability changes reach this model through the state manager, not directly from the
        // receiver.
        _ssManager.registerSnapshotAvailabilityListener(this);
    }

    @Override
    public boolean invokeSnapshot() {
        return _kbsWrapper.getKappService().requestSnapshot();
    }

    @Override
    public void registerPresenter(ISnapshotButtonPresenter view) {
        _presenter = view;
    }

    @Override
    public int getCurrentConnectionState() {
        IKappService kappService = _kbsWrapper.getKappService();
        return kappService.getConnectedState();
    }

    /**
     * A resume that returned early leaves no receiver to remove, so that failure is ignored.
     */
    @Override
    public void onPause() {
        try {
            _context.unregisterReceiver(_ssBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            /* Suppress exceptions from attempt to un-register a receiver that is not registered */
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "Got onResume()");
        // _kbsWrapper or its service may not be available yet
        if (_kbsWrapper == null) {
            Log.e(TAG, "onResume() _kbsWrapper is null!");
            return;
        } else if (_kbsWrapper.getKappService() == null) {
            Log.e(TAG, "onResume() _kbsWrapper.getKappService() is null!");
            return;
        }

        boolean snapshotAllowed = _kbsWrapper.getKappService().isSnapshotAllowed();

        // This is reached only when the service exists. That is why onPause tolerates a receiver
        // that is not registered. The constructor's registration is dropped first, so a broadcast
        // is received once.
        onPause();
        _context.registerReceiver(_ssBroadcastReceiver, _ssBroadcastReceiver.getIntentFilter());
        int connectionState = _kbsWrapper.getKappService().getConnectedState();
        // Set the image to enabled if KBS is connected and snapshot is allowed, otherwise set to disabled
        if (connectionState == 1 && snapshotAllowed) {
            Log.d(TAG, "Got onResume() Changing state to enabled.");
            // Here the state is 1, so passing it through shows the enabled image.
            _presenter.changeButtonImage(connectionState);
        } else {
            Log.d(TAG, "Got onResume() Changing state to disabled.");
            // 0 forces the disabled image, whatever the real connection state is.
            _presenter.changeButtonImage(0);
        }
    }

    /**
     * Checks if snapshot is allowed by invoking the KBS API.
     *
     * @return True if it is allowed, false if not.
     */
    public boolean isSnapshotAllowed() {
        // Reports false instead of failing while the service is unavailable.
        if (_kbsWrapper == null || _kbsWrapper.getKappService() == null) {
            return false;
        }
        return _kbsWrapper.getKappService().isSnapshotAllowed();
    }

    @Override
    public void onConnectionStateChanged(int newState) {
        // Connection changes are only logged here. The button follows availability broadcasts and
        // onResume.
        Log.d(TAG, "onConnectionStateChanged() state: " + newState);
    }

    @Override
    public void onSnapshotAvailable(boolean available) {
        Log.d(TAG, "onSnapshotAvailable(" + available + ")");
        // Availability maps onto the same 1/0 values as connection state: true shows enabled and
        // false shows disabled.
        if (available) {
            _presenter.changeButtonImage(1);
        } else {
            _presenter.changeButtonImage(0);
        }
    }
}
