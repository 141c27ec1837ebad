/*
 * Handles the board-ink archive broadcast by saving, restoring or closing a sync on the workspace
 * and showing a matching popup. register builds the receiver with a WorkspaceEmptyChecker over the
 * view's workspace and registers it on the given activity for that one action. Each broadcast
 * carries an integer action code and a title. A save code blocks touches on the view and a restore
 * or sync-completed code unblocks them, so the board ignores input between the two.
 */
package com.norletor.enw.kapp.lifeCycle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.norletor.enw.kapp.LobbyManager;
import com.norletor.enw.kapp.view.InitialWorkspaceView;
import com.norletor.enw.whiteboardlite.IAsyncWorkspaceLite;
import com.norletor.kappiq.ui.popupmessage.IPopupMessage;
import com.norletor.kappiq.ui.popupmessage.PopupMessagePresenter;

/**
 * ArchiveEventReceiver receives broadcast messages from KBS in case board ink
 * is to be saved/restored.
 */

public class ArchiveEventReceiver extends BroadcastReceiver {

    private AnnotationCacheController _AnnotationCacheController;
    private IAsyncWorkspaceLite _workspaceView;
    private InitialWorkspaceView _initialWorkspaceView;
    private PopupMessagePresenter _archiveEventToastPresenter;
    private IWorkspaceEmptyChecker _workspaceEmptyChecker;
    private final LobbyManager _lobbyManager;

    static final String TAG = "whiteboard";

    public ArchiveEventReceiver(InitialWorkspaceView initialWorkspaceView,
            LobbyManager lobbyManager, AnnotationCacheController AnnotationCacheController,
            PopupMessagePresenter archiveEventToastPresenter,
            IWorkspaceEmptyChecker workspaceEmptyChecker) {
        _AnnotationCacheController = AnnotationCacheController;
        // The workspace is fetched once here, so this receiver never sees a workspace that the
        // view gets later.
        _workspaceView = initialWorkspaceView.getWorkspace();
        _initialWorkspaceView = initialWorkspaceView;
        _archiveEventToastPresenter = archiveEventToastPresenter;
        _workspaceEmptyChecker = workspaceEmptyChecker;
        _lobbyManager = lobbyManager;
    }

    public static ArchiveEventReceiver register(Activity appHomeActivity,
            InitialWorkspaceView initialWorkspaceView,
            LobbyManager lobbyManager, AnnotationCacheController AnnotationCacheController,
            PopupMessagePresenter archiveEventToastPresenter) {

        final IntentFilter intentFilter = new IntentFilter("com.norletor.intent.action.KBS_ARCHIVE_BOARD_INK");

        final ArchiveEventReceiver receiver = new ArchiveEventReceiver(
                initialWorkspaceView,
                lobbyManager,
                AnnotationCacheController,
                archiveEventToastPresenter,
                new WorkspaceEmptyChecker(initialWorkspaceView.getWorkspace()));

        appHomeActivity.registerReceiver(receiver, intentFilter);

        return receiver;
    }

    /**
     * Callback for the broadcast receiver. Saves or restores the board content
     * depending on the action info of the intent.
     *
     * @param context Context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Intents without extras are ignored; a missing ACTION_INFO reads as 0 and is handled as a
        // save.
        if (intent.getExtras() != null) {
            Log.d(TAG, "ArchiveEventReceiver: Received INTENT_ARCHIVE_BOARD_INK broadcast: " + intent.getIntExtra("ACTION_INFO", 0));
            final int actionInfo = intent.getIntExtra("ACTION_INFO", 0);
            String title = intent.getStringExtra("TITLE");

            // Evaluated before branching, for every action code, so both the save and the restore
            // branch judge emptiness by the board at the moment the broadcast arrives.
            final boolean workspaceEmpty = _workspaceEmptyChecker.isWorkspaceEmpty(false);

            // 0 = save board
            if (actionInfo == 0) {

                // Touches stay blocked until a restore (1) or sync-completed (2) broadcast
                // arrives, even when the board is empty and nothing is saved.
                _initialWorkspaceView.setIgnoreTouchesFlag(true);

                if (!workspaceEmpty) {
                    Log.d(TAG, "ArchiveEventReceiver: saving existing board content");
                    // An in-memory save on the workspace; this receiver writes no file itself.
                    _workspaceView.saveAnnotationCacheInMem();
                    _archiveEventToastPresenter.showMessage(IPopupMessage.MessageType.InkSaved, title);
                } else {
                    Log.d(TAG, "ArchiveEventReceiver: Board is empty, no saving required");
                    _archiveEventToastPresenter.showMessage(IPopupMessage.MessageType.SyncStarted, title);

                    // On an empty board, pending workspace operations are cancelled instead of
                    // saving.
                    _workspaceView.cancelOutstandingOperations();
                }

            // 1 = restore
            } else if (actionInfo == 1) {

                Log.d(TAG, "ArchiveEventReceiver: restore previous board content");

                // A delayed restore shows InkRestoredEarlier in both branches below.
                final boolean isDelayedOperation = intent.getBooleanExtra("DELAYED_INFO", false);

                // A non-empty save list restores and reports InkRestored. Otherwise a non-empty
                // board still restores but reports SessionEnded. With both empty, nothing is
                // restored or shown, but touches are re-enabled in every case.
                if (!_workspaceEmptyChecker.isSaveListEmpty(false)) {
                    _workspaceView.restoreAnnotationCacheFromMem();
                    
                    _archiveEventToastPresenter.showMessage(
                            isDelayedOperation
                            ? IPopupMessage.MessageType.InkRestoredEarlier
                            : IPopupMessage.MessageType.InkRestored, title);

                } else if(!workspaceEmpty) {
                    _workspaceView.restoreAnnotationCacheFromMem();

                    _archiveEventToastPresenter.showMessage(
                            isDelayedOperation
                            ? IPopupMessage.MessageType.InkRestoredEarlier
                            : IPopupMessage.MessageType.SessionEnded, title);
                }
                
                // Accept touches again
                _initialWorkspaceView.setIgnoreTouchesFlag(false);
            } else if (actionInfo == 2) {
                // Code 2 only reports completion and unblocks touches; codes other than 0, 1 and 2
                // do nothing.
                _archiveEventToastPresenter.showMessage(IPopupMessage.MessageType.SyncCompleted, title);
                _initialWorkspaceView.setIgnoreTouchesFlag(false);
            }
        }
    }
}
