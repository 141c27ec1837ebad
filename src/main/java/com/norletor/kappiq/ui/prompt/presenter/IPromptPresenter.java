/*
 * Presenter contract for a modal prompt built from string resource IDs, with optional OK and
 * Cancel buttons whose clicks go to listeners the caller supplies; its visibility can be toggled
 * and queried.
 */
package com.norletor.kappiq.ui.prompt.presenter;

import android.content.Context;
import android.view.View;

public interface IPromptPresenter {

    void onPause();

    void onResume();

    void initialize(Context context);

    void setVisibility(boolean visible);

    void showPrompt(final boolean withButtons, final int titleResId, final int messageResId,
                    final int okResId, final int cancelResId,
                    final View.OnClickListener okClickListener,
                    final View.OnClickListener cancelClickListener);

    boolean isVisible();
}
