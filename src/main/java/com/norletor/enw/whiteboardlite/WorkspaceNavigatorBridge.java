/*
 * Wraps a native navigator created from a workspace's native handle;
 * WorkspaceLiteBridge.getWorkspaceNavigator builds one on first request and disposes it along with
 * itself. Each IWorkspaceNavigator method passes this object's own handle to a static native call,
 * splitting a PointF anchor into x and y or passing sizes and a Bitmap. dispose and finalize free
 * that handle only once.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.Bitmap;
import android.graphics.PointF;

class WorkspaceNavigatorBridge implements IWorkspaceNavigator
{
    /**
     * Own handle from createNativeHandle, distinct from the workspace handle passed in; set to 0
     * once freed.
     */
    long _nativeHandle;
    public WorkspaceNavigatorBridge(long nativeHandle){
        _nativeHandle = createNativeHandle(nativeHandle);
    }

    /**
     * Zeroing after the free means repeated calls, such as dispose followed by finalize, free the
     * handle only once.
     */
    public void dispose(){
        if (_nativeHandle != 0)
        {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        dispose();
    }

    @Override
    public void navigateToAnchorPoint(PointF anchorPoint, boolean animate){
        navigateToAnchorPoint(_nativeHandle, anchorPoint.x, anchorPoint.y, animate);
    }

    @Override
    public void navigateToAnchorPointAndAdjustAbsoluteZoom(PointF anchorPoint, float absoluteZoom){
        navigateToAnchorPointAndAdjustAbsoluteZoom(_nativeHandle, anchorPoint.x, anchorPoint.y, absoluteZoom);
    }

    /**
     * The WithoutCallbacks methods take the same arguments as their counterparts and differ only
     * in the native entry they call.
     */
    @Override
    public void navigateToAnchorPointWithoutCallbacks(PointF anchorPoint, boolean animate){
        navigateToAnchorPointWithoutCallbacks(_nativeHandle, anchorPoint.x, anchorPoint.y, animate);
    }

    @Override
    public void navigateToAnchorPointAndAdjustAbsoluteZoomWithoutCallbacks(PointF anchorPoint, float absoluteZoom){
        navigateToAnchorPointAndAdjustAbsoluteZoomWithoutCallbacks(_nativeHandle, anchorPoint.x, anchorPoint.y, absoluteZoom);
    }

    @Override
    public void offsetCanvasToAnchorPoint(PointF anchorPoint){
        offsetCanvasToAnchorPoint(_nativeHandle, anchorPoint.x, anchorPoint.y);
    }

    /**
     * Returns the native result unchanged; the requested width and height reach native code as
     * clientWidth and clientHeight, and the caller supplies outputBitmap.
     */
    @Override
    public boolean generateCanvasImage(float requestedWidth, float requestedHeight, Bitmap outputBitmap) {
        return generateCanvasImage(_nativeHandle, requestedWidth, requestedHeight, outputBitmap);
    }

    @Override
    public void onCanvasOffsetBegin(){
        onCanvasOffsetBegin(_nativeHandle);
    }

    @Override
    public void onCanvasOffsetEnd(){
        onCanvasOffsetEnd(_nativeHandle);
    }

    static native long createNativeHandle(long workspaceNativeHandle);
    static native void freeNativeHandle(long nativeHandle);
    static native void navigateToAnchorPoint(long nativeHandle, float x, float y, boolean animate);
    static native void navigateToAnchorPointWithoutCallbacks(long nativeHandle, float x, float y, boolean animate);
    static native void navigateToAnchorPointAndAdjustAbsoluteZoom(long nativeHandle, float x, float y, float absoluteZoom);
    static native void navigateToAnchorPointAndAdjustAbsoluteZoomWithoutCallbacks(long nativeHandle, float x, float y, float absoluteZoom);
    static native void offsetCanvasToAnchorPoint(long nativeHandle, float x, float y);
    static native boolean generateCanvasImage(long nativeHandle, float clientWidth, float clientHeight, Bitmap bitmap);
    static native void onCanvasOffsetBegin(long nativeHandle);
    static native void onCanvasOffsetEnd(long nativeHandle);
}
