/*
 * Hosts a NewModalPromptView inside a supplied container and forwards prompt models to it. The
 * view exists only after initialize(Context), so setVisibility, showPrompt and isVisible must come
 * after that call. A connection-state listener registered at construction hides the prompt when
 * the state becomes 1.
 */
package com.norletor.kappiq.ui.prompt.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norletor.board.commonui.ModalPromptModel;
import com.norletor.board.commonui.NewModalPromptView;
import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;
import com.norletor.kappiq.ui.common.managers.IConnectionStateManager;

public class NewPromptPresenter implements INewPromptPresenter {

    private NewModalPromptView modalPromptView;
    private ViewGroup _containerView;
    private Context _context;

    public NewPromptPresenter(ViewGroup containerView, IConnectionStateManager connectionStateManager) {
        _containerView = containerView;
        connectionStateManager.registerConnectionStateChangedListener(new IConnectionStateChangedListener() {
            @Override
            public void onConnectionStateChanged(int state) {
                // Only state 1 hides the prompt; any other state leaves its visibility unchanged.
                if (state == 1) {
                    setVisibility(false);
                }
            }
        });
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void initialize(Context context) {
        _context = context;
        modalPromptView = new NewModalPromptView(context);
        // Calling initialize again adds a second view, and the presenter then controls only the
        // newest one.
        _containerView.addView(modalPromptView);
    }

    @Override
    public void setVisibility(boolean visible) {
        // Hiding uses INVISIBLE rather than GONE, so the prompt keeps its space in the container's
        // layout.
        modalPromptView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showPrompt(ModalPromptModel modalPromptModel) {
        modalPromptView.showPrompt(modalPromptModel);
    }

    @Override
    public boolean isVisible() {
        return modalPromptView.getVisibility() == View.VISIBLE;
    }
}
