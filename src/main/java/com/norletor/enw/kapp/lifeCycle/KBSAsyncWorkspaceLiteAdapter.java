/*
 * Adapts a workspace library instance to the app's workspace adapter interface. Most calls go
 * straight to the workspace given at construction and return its futures unchanged. Navigation and
 * cancellation are instead looked up through the view at the time of the call. The bulk updater is
 * wrapped once in the constructor, and that same wrapper is returned on every request.
 */
package com.norletor.enw.kapp.lifeCycle;

import android.graphics.RectF;

import com.norletor.enw.kapp.board.util.IAsyncAnnotationBulkUpdaterAdapter;
import com.norletor.enw.kapp.board.util.IAsyncWorkspaceLiteAdapter;
import com.norletor.enw.kapp.view.InitialWorkspaceView;
import com.norletor.enw.whiteboardlite.IAsyncWorkspaceLite;
import com.norletor.enw.whiteboardlite.IAsyncWorkspaceNavigator;
import com.norletor.enw.whiteboardlite.ITapGestureListener;
import com.norletor.enw.whiteboardlite.IViewportChangedEventListener;

import java.util.concurrent.Future;

/**
 * Locally employed IAsyncWorkspaceLite wrapper.
 */

public class KBSAsyncWorkspaceLiteAdapter implements IAsyncWorkspaceLiteAdapter {
    IAsyncWorkspaceLite mWorkspace;
    private final InitialWorkspaceView mView;

    KBSAsyncAnnotationBulkUpdaterAdapter mAnnotationBulkUpdater;

    public KBSAsyncWorkspaceLiteAdapter(IAsyncWorkspaceLite workspace, InitialWorkspaceView workspaceView) {
        mWorkspace = workspace;
        mView = workspaceView;
        // The workspace must be non-null, because getAnnotationBulkUpdater is called on it here.
        mAnnotationBulkUpdater = new KBSAsyncAnnotationBulkUpdaterAdapter(mWorkspace.getAnnotationBulkUpdater());
    }

    @Override
    public IAsyncAnnotationBulkUpdaterAdapter getAnnotationBulkUpdater() {
        return mAnnotationBulkUpdater;
    }

    /**
     * Tap listeners are dropped, so callers get no tap events through this adapter.
     */
    @Override
    public void setTapGestureListener(ITapGestureListener tapGestureListener) {
        // Not supported.
    }

    @Override
    public Future<Boolean> canStartInjectingInk() {
        return mWorkspace.canStartInjectingInk();
    }

    @Override
    public Future<Void> clear() {
        return mWorkspace.clear();
    }

    @Override
    public Future<String> saveAnnotationCache() {
        return mWorkspace.saveAnnotationCache();
    }

    /**
     * Calls the single-argument restore, unlike AnnotationCacheController, which passes a second
     * flag.
     */
    @Override
    public Future<Void> restoreAnnotationCache(String jsonString) {
        return mWorkspace.restoreAnnotationCache(jsonString);
    }

    @Override
    public Future<RectF> getCurrentViewportInCanvasCoordinate() {
        return mWorkspace.getCurrentViewportInCanvasCoordinate();
    }

    @Override
    public Future<RectF> getCanvasBounds() {
        return mWorkspace.getCanvasBounds();
    }

    @Override
    public void setViewportRect(float x, float y, float width, float height) {
        mWorkspace.setViewportRect(x, y, width, height);
    }

    @Override
    public void addViewportChangedEventListener(IViewportChangedEventListener listener) {
        mWorkspace.addViewportChangedEventListener(listener);
    }

    @Override
    public IAsyncWorkspaceNavigator getWorkspaceNavigator() {
        return mView.getWorkspaceNavigator();
    }

    @Override
    public Future<Void> cancelOutstandingOperations() {
        // Goes through the view's current workspace, which can differ from mWorkspace if the
        // view's workspace changed after construction.
        return mView.getWorkspace().cancelOutstandingOperations();
    }
}
