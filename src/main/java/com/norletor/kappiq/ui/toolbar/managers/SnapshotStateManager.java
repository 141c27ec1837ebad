/*
 * Fans snapshot availability changes out to registered listeners, calling each one in registration
 * order with the same flag.
 */
package com.norletor.kappiq.ui.toolbar.managers;

import com.norletor.kappiq.ui.toolbar.listeners.ISnapshotAvailabilityListener;

import java.util.ArrayList;

public class SnapshotStateManager implements ISnapshotStateManager {

    /**
     * Duplicates are allowed, so a listener registered twice is notified twice, and nothing
     * removes entries.
     */
    ArrayList<ISnapshotAvailabilityListener> _ssAvailListeners;

    public SnapshotStateManager() {
        _ssAvailListeners = new ArrayList<>();
    }

    @Override
    public void onSnapshotAvailabilityChanged(boolean available) {
        for (ISnapshotAvailabilityListener listener : _ssAvailListeners) {
            listener.onSnapshotAvailable(available);
        }
    }

    @Override
    public void registerSnapshotAvailabilityListener(ISnapshotAvailabilityListener listener) {
        _ssAvailListeners.add(listener);
    }
}
