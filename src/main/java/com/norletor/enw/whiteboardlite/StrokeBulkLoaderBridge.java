/*
 * Forwards bulk key-frame loading to a native loader whose handle it owns. Loads run natively and
 * come back as NativeFutureBridge futures, and policies are created as separate native objects.
 */
package com.norletor.enw.whiteboardlite;

import java.util.concurrent.Future;

/// Java implementation of the bridging layer for the JNI surface of IStrokeBulkLoader.
class StrokeBulkLoaderBridge implements IStrokeBulkLoader
{
    public StrokeBulkLoaderBridge(long nativeHandle)
    {
        _nativeHandle = nativeHandle;
    }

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
    public IPolicy createPolicy()
    {
        // Each call creates a new native policy, owned by the returned bridge.
        return new StrokeBulkLoaderPolicyBridge(createPolicy(_nativeHandle));
    }

    @Override
    public Future<Void> loadStrokeKeyFrame(IStrokeHistory targetStrokeHistory)
    {
        // The target must be a StrokeHistoryBridge because its native handle is taken by cast; any
        // other implementation raises ClassCastException. The native default policy is used.
        return new NativeFutureBridge(loadStrokeKeyFrameByDefaultPolicy(_nativeHandle,
            ((StrokeHistoryBridge)targetStrokeHistory).nativeHandle()));
    }

    @Override
    public Future<Void> loadStrokeKeyFrame(IPolicy loadingPolicy, IStrokeHistory targetStrokeHistory)
    {
        // Both arguments are cast to their bridge types to reach the native handles the loader
        // needs.
        return new NativeFutureBridge(loadStrokeKeyFrame(_nativeHandle,
            ((StrokeBulkLoaderPolicyBridge)loadingPolicy).nativeHandle(),
            ((StrokeHistoryBridge)targetStrokeHistory).nativeHandle()));
    }

    static native void freeNativeHandle(long nativeHandle);
    static native long createPolicy(long nativeHandle);
    static native long loadStrokeKeyFrameByDefaultPolicy(long nativeHandle, long historyNativeHandle);
    static native long loadStrokeKeyFrame(long nativeHandle, long policyNativeHandle, long historyNativeHandle);

    long _nativeHandle = 0;
}
