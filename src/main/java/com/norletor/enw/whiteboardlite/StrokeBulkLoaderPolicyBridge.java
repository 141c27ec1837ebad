/*
 * Holds a native bulk-loader policy and forwards its redraw-only-at-end flag, redraw interval and
 * clear-before-loading flag as getter and setter pairs. StrokeBulkLoaderBridge reads the handle
 * through nativeHandle() when a load is started with this policy.
 */
package com.norletor.enw.whiteboardlite;

import java.util.concurrent.TimeUnit;

class StrokeBulkLoaderPolicyBridge implements IStrokeBulkLoader.IPolicy
{
    public StrokeBulkLoaderPolicyBridge(long nativeHandle)
    {
        _nativeHandle = nativeHandle;
    }

    /**
     * Exposes the raw handle for native calls; it becomes 0 after dispose.
     */
    public long nativeHandle() { return _nativeHandle; }

    public void dispose()
    {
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
    public void setRedrawOnlyAtTheEndFlag(boolean enabled)
    {
        setRedrawOnlyAtTheEndFlag(_nativeHandle, enabled);
    }

    @Override
    public boolean getRedrawOnlyAtTheEndFlag()
    {
        return getRedrawOnlyAtTheEndFlag(_nativeHandle);
    }

    @Override
    public void setRedrawInterval(long durationQuantity, TimeUnit timeUnit)
    {
        // The duration is converted to whole seconds before crossing JNI, truncating toward zero:
        // 1500 milliseconds become 1 second and 999 milliseconds become 0.
        setRedrawInterval(_nativeHandle, timeUnit.toSeconds(durationQuantity));
    }

    @Override
    public long getRedrawInterval()
    {
        // The value comes back with no TimeUnit conversion; the matching native setter takes its
        // parameter in seconds.
        return getRedrawInterval(_nativeHandle);
    }

    @Override
    public void setClearCanvasBeforeLoading(boolean enabled)
    {
        setClearCanvasBeforeLoading(_nativeHandle, enabled);
    }

    @Override
    public boolean getClearCanvasBeforeLoading()
    {
        return getClearCanvasBeforeLoading(_nativeHandle);
    }

    static native void freeNativeHandle(long nativeHandle);
    static native void setRedrawOnlyAtTheEndFlag(long nativeHandle, boolean enabled);
    static native boolean getRedrawOnlyAtTheEndFlag(long nativeHandle);
    static native void setRedrawInterval(long nativeHandle, long durationInSeconds);
    static native long getRedrawInterval(long nativeHandle);
    static native void setClearCanvasBeforeLoading(long nativeHandle, boolean enabled);
    static native boolean getClearCanvasBeforeLoading(long nativeHandle);

    long _nativeHandle = 0;
}
