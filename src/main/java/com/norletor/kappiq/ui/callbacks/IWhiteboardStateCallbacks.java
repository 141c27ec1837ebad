package com.norletor.kappiq.ui.callbacks;

import java.util.concurrent.Future;

/**
 * Whiteboard state the UI can query and act on. The ink-state constants are distinct ints, with -1
 * kept for an unknown state, so callers can tell unknown apart from empty and inked.
 */
public interface IWhiteboardStateCallbacks {
    /** Ink state when it is not known. */
    int WB_INK_STATE_UNKNOWN = -1;
    /** Ink state indicating the whiteboard has ink. */
    int WB_INK_STATE_HAS_INK = 0;
    /** Ink state indicating the whiteboard is empty. */
    int WB_INK_STATE_EMPTY = 1;

    /** @return true if the whiteboard content has been modified. */
    boolean isContentModified();

    /**
     * Initiate a check for the empty state of the whiteboard.
     *
     * @return a {@link Future Future&lt;Boolean&gt;} that holds whether the whiteboard is empty
     */
    Future<Boolean> isEmptyTask();

    // Methods for the whiteboard lobby.
    boolean isLobbyFeatureEnabled();
    boolean isLobbyAvailable();
    boolean isLobbyVisible();
    boolean isLobbyEmpty();
    void openLobby(boolean odRmsCall);
    void hideLobby();

    /*
     * Clear the whiteboard's canvas.
     */
    void clearAll(boolean saved);

    /**
     * @return true if the current whiteboard is an existing one
     */
    boolean isExistingWhiteboard();
}
