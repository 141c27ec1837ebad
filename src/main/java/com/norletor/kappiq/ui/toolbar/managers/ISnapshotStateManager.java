package com.norletor.kappiq.ui.toolbar.managers;

import com.norletor.kappiq.ui.toolbar.listeners.ISnapshotAvailabilityListener;

/**
 * Passes snapshot availability changes from the broadcast receiver on to every listener registered
 * here.
 */
public interface ISnapshotStateManager {

    /**
     * Called by the snapshot available broadcast receiver to inform all the snapshot state manager that it should
     * inform all its listeners that the availability has changed.
     *
     * @param available Was the broadcast stating that the snapshot is available or not.
     */
    public void onSnapshotAvailabilityChanged(boolean available);

    /**
     * Registers a SnapshotAvailabilityListener with the snapshot state manager.
     *
     * @param listener Listener to register.
     */
    public void registerSnapshotAvailabilityListener(ISnapshotAvailabilityListener listener);
}
