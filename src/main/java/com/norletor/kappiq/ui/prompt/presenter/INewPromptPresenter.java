/*
 * Presenter contract for a modal prompt: set it up with a Context, show a ModalPromptModel, and
 * toggle or query its visibility.
 */
package com.norletor.kappiq.ui.prompt.presenter;

import android.content.Context;

import com.norletor.board.commonui.ModalPromptModel;

public interface INewPromptPresenter {

    void onPause();

    void onResume();

    void initialize(Context context);

    void setVisibility(boolean visible);

    void showPrompt(ModalPromptModel modalPromptModel);

    boolean isVisible();
}
