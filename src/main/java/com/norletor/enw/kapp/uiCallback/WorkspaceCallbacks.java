/*
 * The single hook through which clearAll asks the host to wipe the whiteboard.
 */
package com.norletor.enw.kapp.uiCallback;

public interface WorkspaceCallbacks {
    void clearWhiteboard();
}
