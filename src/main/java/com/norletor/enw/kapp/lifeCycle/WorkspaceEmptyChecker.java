/*
 * Answers whether the workspace and its saved list are empty by blocking on the asynchronous
 * IAsyncWorkspaceLite results, falling back to a caller-supplied default.
 */
package com.norletor.enw.kapp.lifeCycle;

import android.util.Log;

import com.norletor.enw.whiteboardlite.IAsyncWorkspaceLite;

public class WorkspaceEmptyChecker implements IWorkspaceEmptyChecker {

    private static final String TAG = "WorkspaceEmptyChecker";

    private IAsyncWorkspaceLite _workspaceView;

    public WorkspaceEmptyChecker(IAsyncWorkspaceLite workspaceView){
        _workspaceView = workspaceView;
    }

    @Override
    public boolean isWorkspaceEmpty(boolean defaultValue) {
        if (_workspaceView != null) {
            try {
                // get() blocks this thread until the result is ready; any failure, including
                // interruption, is logged and defaultValue is returned, as it is when no workspace
                // was given.
                return _workspaceView.isEmpty().get();
            } catch (Exception e) {
                Log.e(TAG, "getWorkspace().isEmpty() failed in WorkspaceEmptyChecker.", e);
            }
        }
        return defaultValue;
    }

    @Override
    public boolean isSaveListEmpty(boolean defaultValue) {
        if (_workspaceView != null) {
            try {
                return _workspaceView.isSavedListEmpty().get();
            } catch (Exception e) {
                Log.e(TAG, "getWorkspace().isSavedListEmpty() failed in WorkspaceEmptyChecker.", e);
            }
        }
        return defaultValue;
    }
}
