/*
 * Sends local viewport changes to a native publisher created from a parent handle, forwarding the
 * begin, publish and end calls with their arguments unchanged. Each publish carries the origin of
 * the change, a timestamp in milliseconds and the viewport rectangle.
 */
package com.norletor.kappprotocol.core;

import android.graphics.Rect;

class WorkspaceViewportPublisherBridge implements IWorkspaceViewportPublisher {



    long _nativeHandle = 0;
    public WorkspaceViewportPublisherBridge(long nativeHandle) {
        this._nativeHandle = createNativeHandle(nativeHandle);
    }

    public void dispose() {
        if (_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }


    @Override
    public void beginPublishLocalViewport() {
        beginPublishLocalViewport(_nativeHandle);
    }

    @Override
    public void publishLocalViewport(WorkspaceViewportUpdateOrigin origin, long timestampInMilliseconds, Rect viewportRect) {
        // Origin, timestamp and Rect reach native code untouched; this class does no unit
        // conversion or validation, so the caller must supply the timestamp in milliseconds.
        publishLocalViewport(_nativeHandle, origin, timestampInMilliseconds, viewportRect);
    }

    @Override
    public void endPublishLocalViewport() {
        endPublishLocalViewport(_nativeHandle);
    }



    static native long createNativeHandle(long nativeHandle);
    static native void freeNativeHandle(long handle);

    static native void beginPublishLocalViewport(long nativeHandle);
    static native void publishLocalViewport(long nativeHandle, WorkspaceViewportUpdateOrigin origin, long timestampInMilliseconds, Rect viewportRect);
    static native void endPublishLocalViewport(long nativeHandle);




}
