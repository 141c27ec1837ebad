/*
 * Callback that InitialWorkspaceView fires when a stylus or eraser touches down.
 */
package com.norletor.enw.kapp.view;

public interface ContentModifiedListener {
    void onContentModified();
}
