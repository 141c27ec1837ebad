/*
 * Lets callers attach touch and content callbacks to a workspace view and suspend its touch
 * handling.
 */
package com.norletor.enw.kapp.view;

import com.norletor.kappiq.ui.IUIPresenter;

public interface IWorkspaceListeners {
    void setWorkspaceListener(IUIPresenter listener);
    void setIgnoreTouchesFlag(boolean isIgnoreTouches);
    void setContentModifiedListener(ContentModifiedListener listener);
}
