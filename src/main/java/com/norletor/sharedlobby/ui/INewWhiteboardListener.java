/*
 * Called by LobbyView when the new-whiteboard tile is tapped.
 */
package com.norletor.sharedlobby.ui;

public interface INewWhiteboardListener {

    void onNewWhiteboardClicked();
}
