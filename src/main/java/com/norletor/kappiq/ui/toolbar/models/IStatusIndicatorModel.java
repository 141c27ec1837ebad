package com.norletor.kappiq.ui.toolbar.models;

import com.norletor.kappiq.ui.toolbar.presenters.IStatusButtonPresenter;

/**
 * Model behind the Bluetooth status button. The started and stopped callbacks say whether the
 * change is still in progress. registerPresenter must come first, because these calls update the
 * presenter.
 */
public interface IStatusIndicatorModel {

    /**
     * Registers the status button to be connected to the model.
     *
     * @param view Status button to register.
     */
    public void registerPresenter(final IStatusButtonPresenter view);

    /**
     * Presses the status button.
     */
    public void onStatusButtonPressed();

    /**
     * Inform the status button that bluetooth has stopped or is stopping.
     *
     * @param stopping True if the service is stopping, false if it has finished stopping.
     */
    public void onBluetoothStopped(boolean stopping);

    /**
     * Inform the status button that bluetooth has started or is starting.
     *
     * @param starting True if the service is starting, false if it has finished starting.
     */
    public void onBluetoothStarted(boolean starting);

    /**
     * Checks if bluetooth adapter is up.
     *
     * @return True if bluetooth adapter is up, false if not.
     */
    public boolean isBluetoothAdapterUp();

    /**
     * Called when an activity is paused.
     */
    public void onPause();

    /**
     * Called when an activity is resumed.
     */
    public void onResume();
}
