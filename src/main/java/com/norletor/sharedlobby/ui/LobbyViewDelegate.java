package com.norletor.sharedlobby.ui;

import android.view.View;

import java.util.Collection;

/**
 * The app's answers to the lobby view's buttons.
 */
public interface LobbyViewDelegate {

    /**
     * @return true to have the view delete the entries now; false when the delegate calls
     *         {@link LobbyView#deleteSelectedEntries()} itself, for example after asking the user
     */
    boolean onDeleteClicked(View deleteButton, Collection<Long> entryIds);

    /**
     * @return true when the export is done and the selection can be cleared
     */
    boolean onExportToUSBClicked(View exportButton, Collection<Long> entryIds);

    /**
     * The view has nothing left to show and closes.
     */
    void onCloseLobby();
}
