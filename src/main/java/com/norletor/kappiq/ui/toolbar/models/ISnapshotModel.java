package com.norletor.kappiq.ui.toolbar.models;

import com.norletor.kappiq.ui.toolbar.presenters.ISnapshotButtonPresenter;

/**
 * Model behind the snapshot button. registerPresenter must be called before onResume, because
 * resuming pushes the button state to the presenter.
 */
public interface ISnapshotModel {

    /**
     * Sends the snapshot request.
     *
     * @return True if the request went through, false otherwise.
     */
    public boolean invokeSnapshot();

    /**
     * Registers the Snapshot view to be connected to the model.
     *
     * @param view Snapshot view to register.
     */
    public void registerPresenter(final ISnapshotButtonPresenter view);

    /**
     * Get the current connnection state of KBS.
     *
     * @return Return the current connection state of KBS.
     */
    public int getCurrentConnectionState();

    /**
     * Called when an activity is paused.
     */
    public void onPause();

    /**
     * Called when an activity is resumed.
     */
    public void onResume();
}
