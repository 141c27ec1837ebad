package com.norletor.kappiq.ui.toolbar.factories.MockListener;

/**
 * Listener that is informed when a new snapshot needs to be created.
 */
public interface ISnapshotRequestListener {

    /**
     * Called when a snapshot should be created for the given mockID.
     */
    public void onSnapshotRequest(int mockID);

}
