/*
 * Binds the "button_wb_snapshot" button on a shared command bar to a SnapshotModel that the
 * constructor creates and registers this presenter with. Connection callbacks and model states are
 * mapped to the button's visibility and enabled flag. A state change event for that button id
 * counts as a press: it requests a snapshot through the model and then sends an analytics event.
 */
package com.norletor.kappiq.ui.commandbar.presenters;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.norletor.commoncommandbar.ICommonCommandBar;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.ui.R;
import com.norletor.kappiq.ui.common.factories.IKBSWrapper;
import com.norletor.kappiq.ui.common.listeners.IKBSConnectionListener;
import com.norletor.kappiq.ui.toolbar.managers.SnapshotStateManager;
import com.norletor.kappiq.ui.toolbar.models.SnapshotModel;
import com.norletor.kappiq.ui.toolbar.presenters.ISnapshotButtonPresenter;

public class NewSnapshotButtonPresenter implements ISnapshotButtonPresenter, IKBSConnectionListener,
        ICommonCommandBarListener {

    private final static String TAG = "kappiq:SnapBtnPresenter";

    private SnapshotModel _snapshotModel;
    private Context _context;
    private ICommonCommandBar commonCommandBar;

    public NewSnapshotButtonPresenter(IKBSWrapper kbsWrapper, Context context, ICommonCommandBar commonCommandBar) {
        _context = context;
        _snapshotModel = new SnapshotModel(context, kbsWrapper, new SnapshotStateManager());
        // commonCommandBar is assigned only after registration, so the model must not call back
        // into this presenter before the constructor returns.
        _snapshotModel.registerPresenter(this);
        this.commonCommandBar = commonCommandBar;
    }

    /**
     * Gets the model.
     *
     * @return the snapshot model
     */
    public SnapshotModel getModel() {
        return _snapshotModel;
    }

    /**
     * Changes the button image presented to the user.
     *
     * @param state the current connection state
     */
    @Override
    public void changeButtonImage(int state) {
        Log.d(TAG, "changeButtonImage(" + state + ")");

        // Mapping: state 1 gives a visible and enabled button, 0 gives a hidden and disabled one,
        // and any other value, 999 included, gives a visible but disabled one.
        switch (state) {
            case 1:
                Log.d(TAG, "changeButtonImage() Setting view to enabled.");
                updateSnapshotButton(true, true);
                break;

            case 0:
                Log.d(TAG, "changeButtonImage() Setting view to disabled.");
                updateSnapshotButton(false, false);
                break;

            case 999:
            default:
                Log.d(TAG, "changeButtonImage() Setting (default) view to disabled.");
                updateSnapshotButton(true, false);
                break;
        }
    }


    private void updateSnapshotButton(boolean visible, boolean enabled) {
        // This id must match the one checked in onButtonStateChanged.
        commonCommandBar.setButtonEnabled("button_wb_snapshot", enabled);
        commonCommandBar.setButtonVisibility("button_wb_snapshot", visible);
    }

    @Override
    public void onPause() {
        _snapshotModel.onPause();
    }

    @Override
    public void onResume() {
        // Until a connection callback reports a state, the button is disabled, and it is shown
        // only if the model allows snapshots.
        updateSnapshotButton(_snapshotModel.isSnapshotAllowed(), false);
        _snapshotModel.onResume();
    }


    @Override
    public void onKBSConnected() {
        try {
            final int connectionState = _snapshotModel.getCurrentConnectionState();
            Log.d(TAG, "onKBSConnected: got state: " + connectionState);
            changeButtonImage(connectionState);
        } catch (Exception e) {
            Log.e(TAG, "There was a problem with the KBS connection", e);
            changeButtonImage(999);
        }
    }

    @Override
    public void onKBSDisconnected() {
        changeButtonImage(999);
    }

    /**
     * Method used to request a snapshot through the KBS
     */
    private void onSnapshotClick() {
        Log.d(TAG, "Got onClick() for _snapshotButton");
        Log.d(TAG, "onClick() Requesting snapshot now...");
        // The result is only logged; the analytics event below is sent either way, always with the
        // state "Active".
        boolean success = _snapshotModel.invokeSnapshot();
        if (success) {
            Log.i(TAG, "Snapshot request was successful.");
        } else {
            Log.e(TAG, "Snapshot request returned an error!");
        }

        MixPanelWrapper.track(_context, R.string.mpevent_wb_btn_pressed,
                Pair.create(R.string.mpevent_param_btn, "Camera"),
                Pair.create(R.string.mpevent_param_btn_state, "Active"));
    }

    @Override
    public void onButtonStateChanged(ButtonChangeEvent event) {
        // Any state change on this id is treated as a press; events for other ids are ignored.
        if (event.getButtonId().equals("button_wb_snapshot")) {
            onSnapshotClick();
        }
    }
}
