package com.norletor.kappiq.ui.toolbar.models;

import com.norletor.kappiq.ui.toolbar.presenters.IClearAllButtonPresenter;

/**
 * Model behind the clear-all button. onCreate and onDestroy bracket the broadcast registration,
 * and onResume and onPause bracket the empty-state polling.
 */
public interface IClearAllModel {

    /**
     * Invoke the clear all function.
     */
    public void clearAll();

    /**
     * Register the presenter for future interactions.
     *
     * @param clearAllPresenter Presenter to register.
     */
    public void registerPresenter(final IClearAllButtonPresenter clearAllPresenter);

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

    /**
     * Call when the application is created.
     */
    public void onCreate();

    /**
     * Call when the application is destroyed.
     */
    public void onDestroy();
}
