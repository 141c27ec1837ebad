/*
 * Top-level whiteboard presenter that builds three sub-presenters (prompt, QR connection and
 * toolbar) and routes the host's lifecycle, prompt, QR and command-bar calls to them. initialize
 * creates one KBS wrapper and one connection-state manager and shares them among the
 * sub-presenters. The view containers and command bar come from the constructor. The
 * sub-presenters exist only after initialize, so every forwarding method needs it to have run
 * first.
 */
package com.norletor.kappiq.ui;

import android.content.Context;
import android.view.ViewGroup;

import com.norletor.board.commonui.ModalPromptModel;
import com.norletor.commoncommandbar.ICommonCommandBar;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.kappiq.ui.callbacks.IWhiteboardStateCallbacks;
import com.norletor.kappiq.ui.commandbar.presenters.NewQRConnectionPresenter;
import com.norletor.kappiq.ui.common.factories.IKBSWrapper;
import com.norletor.kappiq.ui.common.factories.KBSFactory;
import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;
import com.norletor.kappiq.ui.common.managers.ConnectionStateManager;
import com.norletor.kappiq.ui.common.managers.IConnectionStateManager;
import com.norletor.kappiq.ui.prompt.presenter.INewPromptPresenter;
import com.norletor.kappiq.ui.prompt.presenter.NewPromptPresenter;
import com.norletor.kappiq.ui.qrcode.IQRConnectionPresenter;

/**
 * The {@code UIPresenter} class is used in the MVP pattern and defines all
 * operations used by WhiteBoard.
 */
public class UIPresenter implements IUIPresenter, IQRGraphicCotroller {

    /**
     * These containers and the command bar are kept from the constructor to be handed to the
     * sub-presenters in initialize.
     */
    private ViewGroup qrCodeContainer;
    private ViewGroup fullScreenContainer;

    private IQRConnectionPresenter qrCodePresenter;
    private NewToolbarPresenter toolbarPresenter;
    private INewPromptPresenter promptPresenter;

    private ViewGroup promptContainer;
    private ICommonCommandBar commonCommandBar;

    public UIPresenter(ViewGroup qrCodeContainer,
                       ViewGroup fullScreenContainer,
                       ViewGroup promptContainer,
                       ICommonCommandBar commonCommandBar) {
        this.qrCodeContainer = qrCodeContainer;
        this.fullScreenContainer = fullScreenContainer;
        this.promptContainer = promptContainer;
        this.commonCommandBar = commonCommandBar;
    }

    /**
     * Method for creating and initialization specific subpresenters and helper classes.
     */
    @Override
    public void initialize(final Context context, final IWhiteboardStateCallbacks wbCallbacks) {

        // One wrapper and one manager are created here and passed to each sub-presenter that takes
        // them, rather than each making its own.
        IKBSWrapper kbs = KBSFactory.CreateKBS(context);
        IConnectionStateManager connectionManager = new ConnectionStateManager(kbs);
        // When the manager reports state 1, the lobby is hidden through the whiteboard callbacks;
        // other states do nothing here.
        connectionManager.registerConnectionStateChangedListener(new IConnectionStateChangedListener() {
            @Override
            public void onConnectionStateChanged(final int state) {
                // State 1 means connected
                if (state == 1) {
                    wbCallbacks.hideLobby();
                }
            }
        });

        // The prompt presenter is created first because the QR and toolbar presenters take it in
        // their constructors.
        promptPresenter = new NewPromptPresenter(promptContainer, connectionManager);
        qrCodePresenter = new NewQRConnectionPresenter(qrCodeContainer, promptPresenter, kbs, fullScreenContainer);
        toolbarPresenter = new NewToolbarPresenter(connectionManager, kbs, promptPresenter, fullScreenContainer);

        // Custom initializing all presenters
        promptPresenter.initialize(context);
        // The QR presenter receives this object as its graphic controller, which exposes
        // showQrGraphic, hideQrGraphic and setQrCodeEnabled.
        qrCodePresenter.initialize(context, connectionManager, this);
        toolbarPresenter.initialize(context, connectionManager, wbCallbacks, commonCommandBar);

        // Runs last, once all three presenters are initialized.
        qrCodePresenter.resetQrApproachState();
    }

    @Override
    public void setQRCodeURL(final String url) {
        // A null URL is ignored and never reaches the QR presenter.
        if (url != null) {
            qrCodePresenter.setURL(url);
        }
    }


    @Override
    public void onSaving() {
        toolbarPresenter.onSaving();
    }

    @Override
    public void onPause() {
        // Pause and resume both go to the QR presenter before the toolbar.
        qrCodePresenter.onPause();
        toolbarPresenter.onPause();
    }

    @Override
    public void onResume() {
        qrCodePresenter.onResume();
        toolbarPresenter.onResume();
    }

    @Override
    public void onCreate() {
        // Create and destroy reach only the toolbar presenter; the QR and prompt presenters get
        // neither call.
        toolbarPresenter.onCreate();
    }

    @Override
    public void onDestroy() {
        toolbarPresenter.onDestroy();
    }

    @Override
    public void onAfterCleanup() {
    }

    @Override
    public void onDeserializationStart() {
        toolbarPresenter.onDeserializationStart();
    }

    @Override
    public void onDeserializationEnd() {
        toolbarPresenter.onDeserializationEnd();
    }

    @Override
    public void forceShowApproachExperience() {
    }

    @Override
    public void onFirstTouch() {
    }

    @Override
    public void showPrompt(final ModalPromptModel modalPromptModel) {
        promptPresenter.showPrompt(modalPromptModel);
    }

    @Override
    public void hidePrompt() {
        promptPresenter.setVisibility(false);
    }

    @Override
    public void updateButtonsState() {
        toolbarPresenter.updateButtonsState();
    }

    @Override
    public void showQrGraphic() {
        qrCodePresenter.showQrApproach();
    }

    @Override
    public void hideQrGraphic() {
        qrCodePresenter.hideQrApproach();
    }

    @Override
    public void setQrCodeEnabled(boolean enable) {
        qrCodePresenter.setQrCodeEnabled(enable);
    }

    @Override
    public void onButtonStateChanged(ButtonChangeEvent event) {
        // Command-bar events go only to the toolbar presenter, which passes them on to its
        // clear-all and snapshot presenters.
        toolbarPresenter.onButtonStateChanged(event);
    }
}
