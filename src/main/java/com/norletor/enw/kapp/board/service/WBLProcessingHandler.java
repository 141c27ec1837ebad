package com.norletor.enw.kapp.board.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norletor.enw.kapp.board.util.IAsyncWorkspaceLiteAdapter;
import com.norletor.enw.whiteboardlite.IKappProtocolIntegrator;

/**
 * Handler for processing WBL messages in the background thread.
 */
public class WBLProcessingHandler extends Handler {
    /**
     * Draining requests; every queued incoming message is processed in one handler turn, so a
     * single WHAT_PROCESS is enough however many messages are waiting.
     */
    public static final int WHAT_PROCESS = 0;
    public static final int WHAT_CLEAR_BOARD = 1;

    private static final String TAG = "WBLHandler";

    private final IKappProtocolIntegrator bridge;
    private IAsyncWorkspaceLiteAdapter workspace;

    /**
     * Create the handler.
     * @param bridge Protocol integrator to handle incoming messages.
     * @param messageLooper Message looper.
     */
    public WBLProcessingHandler(IKappProtocolIntegrator bridge, Looper messageLooper) {
        super(messageLooper);
        this.bridge = bridge;
    }

    /**
     * Set the workspace.
     * @param workspace The workspace.
     */
    public void setWorkspace(IAsyncWorkspaceLiteAdapter workspace) {
        this.workspace = workspace;
    }

    /**
     * Clear the board.  Does nothing if there is no workspace yet.
     */
    private void clearBoard() {
        // The null check and the clear are done under one lock on this handler, so the workspace
        // tested is the one cleared.
        synchronized (this) {
            if (workspace != null) {
                Log.d(TAG, "Clearing board using workspace.");
                workspace.clear();
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == WHAT_PROCESS) {
            while (bridge.hasMoreIncomingMessages()) {
                bridge.processIncomingMessages();
            }
        } else if (msg.what == WHAT_CLEAR_BOARD) {
            clearBoard();
        } else {
            // Any other what value is only logged; the message is otherwise ignored.
            Log.d(TAG, "Received unknown message type: " + msg);
        }
    }
}
