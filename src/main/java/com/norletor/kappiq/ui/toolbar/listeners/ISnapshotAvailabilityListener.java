package com.norletor.kappiq.ui.toolbar.listeners;

/**
 * Registered with ISnapshotStateManager, which calls it on every availability change.
 */
public interface ISnapshotAvailabilityListener {

    /**
     * Called by the snapshot state manager when a broadcast is received indicating the
     * snapshot availability has changed.
     *
     * @param available Was the broadcast stating that the snapshot is available or not.
     */
    public void onSnapshotAvailable(boolean available);
}
