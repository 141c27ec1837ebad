package com.norletor.kappiq.ui;

import android.content.Context;

import com.norletor.board.commonui.ModalPromptModel;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.kappiq.ui.callbacks.IWhiteboardStateCallbacks;

/**
 * The {@code IUIPresenter} defines an interface for controlling the WhiteBoard.
 */
public interface IUIPresenter extends ICommonCommandBarListener {

    /**
     * Instructs the {@code Presenter} to start the onSaving() method.
     */
    void onSaving();

    /**
     * Instructs the {@code Presenter} to start the onPause() method.
     */
    void onPause();

    /**
     * Instructs the {@code Presenter} to start the onResume() method.
     */
    void onResume();

    /**
     * Instructs the {@code Presenter} to start the onCreate() method.
     */
    void onCreate();

    /**
     * Instructs the {@code Presenter} to start the onDestroy() method.
     */
    void onDestroy();

    /**
     * Instructs the {@code Presenter} to start the onAfterCleanup() method.
     */
    void onAfterCleanup();

    /**
     * Instructs the {@code Presenter} to start the onDeserializationStart() method.
     */
    void onDeserializationStart();

    /**
     * Instructs the {@code Presenter} to start the onDeserializationEnd() method.
     */
    void onDeserializationEnd();

    /**
     * Instructs the {@code Presenter} to force/start the showApproachExperience() method.
     */
    void forceShowApproachExperience();

    /**
     * Instructs the {@code Presenter} to start the onFirstTouch() method.
     */
    void onFirstTouch();

    /**
     * Instructs the {@code Presenter} to start the setQRCodeURL() method.
     */
    void setQRCodeURL(String url);

    /**
     * Instructs the {@code Presenter} to start the updateButtonsState() method.
     */
    void updateButtonsState();

    /**
     * Instructs the {@code Presenter} to start the initialize() method.
     */
    void initialize(Context context, IWhiteboardStateCallbacks wbCallback);

    /**
     * Instructs the {@code Presenter} to show the custom prompt.
     */
    void showPrompt(ModalPromptModel modalPromptModel);

    /**
     * Instructs the {@code Presenter} to hide the custom prompt.
     */
    void hidePrompt();
}
