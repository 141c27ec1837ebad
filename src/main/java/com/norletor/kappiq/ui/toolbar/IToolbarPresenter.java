package com.norletor.kappiq.ui.toolbar;

import android.content.Context;

import com.norletor.commoncommandbar.ICommonCommandBar;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.kappiq.ui.callbacks.IWhiteboardStateCallbacks;
import com.norletor.kappiq.ui.common.managers.IConnectionStateManager;

/**
 * Lifecycle and state hooks for the toolbar presenter. It also receives command bar events through
 * ICommonCommandBarListener. The on* methods forward host lifecycle and asset load and save
 * phases. initialize supplies the connection state manager, whiteboard callbacks and command bar
 * that the presenter works with.
 */
public interface IToolbarPresenter extends ICommonCommandBarListener {

    /**
     * Call when the application is created.
     */
    public void onCreate();

    /**
     * Call when the application is paused.
     */
    public void onPause();

    /**
     * Call when the application is resumed.
     */
    public void onResume();

    /**
     * Call when the application is destroyed.
     */
    public void onDestroy();

    /**
     * Call when the assets have been deserialized to perform state & button refreshes.
     */
    public void onDeserializationEnd();

    /**
     * Call when the assets start to be deserialized to perform state & button refreshes.
     */
    public void onDeserializationStart();

    /**
     * Call when the assets are being saved prior to exiting for state & button refreshes.
     */
    public void onSaving();

    /**
     * Call if something happened that makes the button states need to be recalculated.
     */
    public void updateButtonsState();

    /**
     * Initialize the toolbar presenter.
     *
     * @param context           Context to initialize with.
     * @param csManager         Connection state manager to register with for callbacks.
     * @param whiteboardStateCallbacks    Whiteboard state callbacks for interaction and state change observance.
     * @param commandBar        Command bar to associate with.
     */
    public void initialize(final Context context, final IConnectionStateManager csManager,
                           IWhiteboardStateCallbacks whiteboardStateCallbacks,
                           ICommonCommandBar commandBar);

}
