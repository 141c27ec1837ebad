/*
 * Builds and drives the toolbar part of the whiteboard. It adds the pen, snapshot and add-new
 * buttons to a shared command bar and creates the snapshot and clear-all presenters plus a
 * saving-status presenter. It then forwards lifecycle, deserialization and button events to them.
 * initialize must run before any other method, because the presenter fields and the command bar
 * are null until then. The snapshot and clear-all presenters also listen to the KBS wrapper for
 * connection changes; the wrapper is connected at the end of initialize and disconnected in
 * onDestroy.
 */
package com.norletor.kappiq.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norletor.commoncommandbar.ICommonCommandBar;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.kappiq.ui.callbacks.IWhiteboardStateCallbacks;
import com.norletor.kappiq.ui.commandbar.presenters.NewCleanAllPresenter;
import com.norletor.kappiq.ui.commandbar.presenters.NewSnapshotButtonPresenter;
import com.norletor.kappiq.ui.common.factories.IKBSWrapper;
import com.norletor.kappiq.ui.common.managers.IConnectionStateManager;
import com.norletor.kappiq.ui.prompt.presenter.INewPromptPresenter;
import com.norletor.kappiq.ui.toolbar.IToolbarPresenter;
import com.norletor.kappiq.ui.toolbar.presenters.SavingPresenter;

class NewToolbarPresenter implements IToolbarPresenter {

    private static final String TAG = "NewToolbarPresenter";

    private final ViewGroup fullScreenContainer;
    private final IKBSWrapper kbsWrapper;
    private final INewPromptPresenter promptPresenter;
    private final IConnectionStateManager csManager;

    private SavingPresenter savingPresenter;
    private NewCleanAllPresenter clearAllPresenter;
    private NewSnapshotButtonPresenter snapshotButtonPresenter;
    private ICommonCommandBar commonCommandBar;

    NewToolbarPresenter(IConnectionStateManager csManager, IKBSWrapper kbsWrapper,
                        INewPromptPresenter promptPresenter, ViewGroup fullScreenContainer) {
        this.csManager = csManager;
        this.kbsWrapper = kbsWrapper;
        this.promptPresenter = promptPresenter;
        this.fullScreenContainer = fullScreenContainer;
    }

    @Override
    public void initialize(final Context context, final IConnectionStateManager csManager,
                           final IWhiteboardStateCallbacks wbCallback, final ICommonCommandBar commonCommandBar) {
        // The command bar is stored first because addButtons and both init methods read this
        // field.
        this.commonCommandBar = commonCommandBar;

        addButtons();
        initSnapshotButton(context);
        initClearAllButton(context, wbCallback);

        // Expects the view with id saving_status inside the full-screen container; the cast throws
        // if that view is not a TextView.
        savingPresenter = new SavingPresenter((TextView) fullScreenContainer.findViewById(R.id.saving_status));

        // Both listeners are registered before connectToKBS, so they are in place when the
        // connection is requested.
        kbsWrapper.registerKBSConnectionListener(snapshotButtonPresenter);
        kbsWrapper.registerKBSConnectionListener(clearAllPresenter);
        kbsWrapper.connectToKBS();
    }

    private void initSnapshotButton(Context context) {
        snapshotButtonPresenter = new NewSnapshotButtonPresenter(kbsWrapper, context, commonCommandBar);
    }

    private void initClearAllButton(Context context, IWhiteboardStateCallbacks wbCallback) {
        clearAllPresenter = new NewCleanAllPresenter(csManager, kbsWrapper, context,
                promptPresenter, wbCallback, commonCommandBar);
    }

    @Override
    public void onSaving() {
        savingPresenter.onSaving();
    }

    @Override
    public void onPause() {
        clearAllPresenter.onPause();
        snapshotButtonPresenter.onPause();
    }

    @Override
    public void onResume() {
        // Each resume puts the pen button back to its normal, untoggled state before the child
        // presenters resume.
        updatePenButton(false);
        clearAllPresenter.onResume();
        snapshotButtonPresenter.onResume();
    }

    @Override
    public void onCreate() {
        clearAllPresenter.onCreate();
    }

    @Override
    public void onDestroy() {
        // Disconnects the wrapper that initialize connected, then destroys the clear-all
        // presenter; the snapshot presenter gets no destroy call.
        kbsWrapper.disconnectFromKBS();
        clearAllPresenter.onDestroy();
    }

    @Override
    public void onDeserializationStart() {
        clearAllPresenter.onDeserializationStart();
    }

    @Override
    public void onDeserializationEnd() {
        clearAllPresenter.onDeserializationEnd();
    }

    private void updatePenButton(boolean isToggled) {
        ButtonState state = isToggled ? ButtonState.BUTTON_STATE_TOGGLED : ButtonState.BUTTON_STATE_NORMAL;
        commonCommandBar.setButtonState("button_pen_tool", state);
    }

    private void addButtons() {
        commonCommandBar.addButton("button_pen_tool");
        // The snapshot button is added hidden and add-new is added disabled; the pen button is
        // added by id alone, with whatever defaults the command bar applies.
        ButtonInfo snapshotButtonInfo = new ButtonInfo.ButtonInfoBuilder("button_wb_snapshot").withVisible(false).build();
        commonCommandBar.addButton(snapshotButtonInfo);
        ButtonInfo addNewButtonInfo = new ButtonInfo.ButtonInfoBuilder("button_add_new").withEnabled(false).build();
        commonCommandBar.addButton(addNewButtonInfo);
    }

    @Override
    public void onButtonStateChanged(ButtonChangeEvent buttonChangeEvent) {
        // Every button event goes to both child presenters, clear-all first.
        clearAllPresenter.onButtonStateChanged(buttonChangeEvent);
        snapshotButtonPresenter.onButtonStateChanged(buttonChangeEvent);
    }

    @Override
    public void updateButtonsState() {
        // Only the clear-all presenter refreshes its buttons here.
        clearAllPresenter.updateButtonsState();
    }
}
