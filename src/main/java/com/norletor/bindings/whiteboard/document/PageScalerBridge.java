/*
 * Bridges page content scaling to a native scaler held by a handle. scaleContent wraps the native
 * call in a FutureTask, hands it to the whiteboard thread through the method runner, and returns
 * the task for the caller to wait on. dispose frees the handle once, and finalize calls it as a
 * fallback.
 */
package com.norletor.bindings.whiteboard.document;

import android.graphics.RectF;

import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class PageScalerBridge implements IPageScaler {
    @Override
    public Future<Void> scaleContent(final UUID pageId, final RectF newBounds, final ScaleMode newBoundsScaleMode, final boolean addToUndoStack) {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // The UUID is passed as its two 64-bit halves, the rectangle as left, top, width
                // and height, and the scale mode as its ordinal, so reordering ScaleMode changes
                // what the native code receives. The handle is read when the task runs, not when
                // it is queued.
                scaleContent(
                        _nativeHandle,
                        pageId.getMostSignificantBits(),
                        pageId.getLeastSignificantBits(),
                        newBounds.left,
                        newBounds.top,
                        newBounds.width(),
                        newBounds.height(),
                        newBoundsScaleMode.ordinal(),
                        addToUndoStack);

                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(task);

        return task;
    }

    /**
     * Constructor.
     * @param nativeHandle A handle to the native page scaler.
     * @param methodRunner A whiteboard method runner.
     */
    public PageScalerBridge(long nativeHandle, IWhiteboardMethodRunner methodRunner) {
        _nativeHandle = nativeHandle;
        _whiteboardMethodRunner = methodRunner;
    }

    public void dispose() {

        // Zeroing the handle after the free makes repeat calls do nothing, including the one from
        // finalize.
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

    // region Private

    private long _nativeHandle = 0;
    private IWhiteboardMethodRunner _whiteboardMethodRunner;

    private static native void scaleContent(
            long nativeHandle,
            long pageIdMSB,
            long pageIdLSB,
            float newBoundsLeft,
            float newBoundsTop,
            float newBoundsWidth,
            float newBoundsHeight,
            int newBoundsScaleMode,
            boolean addToUndoStack);

    private static native void freeNativeHandle(long nativeHandle);

    // endregion
}
