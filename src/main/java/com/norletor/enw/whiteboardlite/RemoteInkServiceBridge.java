/*
 * Wraps a native remote ink service object behind IRemoteInkService, forwarding each call through
 * static JNI methods keyed by the handle made in the constructor. The stroke injector, local ink
 * capturer and bulk loader are built lazily from that handle and cached in fields, so repeated
 * getter calls return one instance. dispose releases those children before freeing the parent
 * handle. Snapshot trajectory lists and key frames are instead wrapped fresh on every call.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.IStrokeTrajectoryList;
import com.norletor.smartgraphictypes.StrokeTrajectoryListBridge;

class RemoteInkServiceBridge implements IRemoteInkService
{
    /**
     * The caller's handle is not stored; createNativeHandle derives a separate native object that
     * this bridge owns and frees in dispose.
     */
    public RemoteInkServiceBridge(long nativeHandle)
    {
        _nativeHandle = createNativeHandle(nativeHandle);
    }
    
    /**
     * Each release nulls or zeroes its field, so a second dispose, including the one from
     * finalize, does nothing. Children are released first because each was created from this
     * object's handle.
     */
    public void dispose()
    {
        if (_inkInjector != null)
        {
            _inkInjector.dispose();
            _inkInjector = null;
        }
        
        if (_localInkCapturer != null)
        {
            _localInkCapturer.dispose();
            _localInkCapturer = null;
        }

        if (_strokeBulkLoaderBridge != null)
        {
            _strokeBulkLoaderBridge.dispose();
            _strokeBulkLoaderBridge = null;
        }
        
        if (_nativeHandle != 0)
        {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }
    
    /**
     * Runs dispose when the object is collected, so the native handle is released even if the
     * caller never disposed it.
     */
    @Override
    protected void finalize() throws Throwable
    {
    	super.finalize();
    	dispose();
    }
    
    /// <returns>The stroke injector bridge, created on first use.</returns>
    @Override
    public IStrokeInjector getStrokeInjector()
    {
        // This code is NOT thread-safe.
        if (_inkInjector == null)
            _inkInjector = new StrokeInjectorBridge(_nativeHandle);

        return _inkInjector;
    }

    @Override
    public ILocalInkCapturer getLocalInkCapturer()
    {
        // This code is NOT thread-safe.
        if (_localInkCapturer == null)
            _localInkCapturer = new LocalInkCapturerBridge(_nativeHandle);
        
        return _localInkCapturer;
    }

    @Override
    public void clear() { clear(_nativeHandle); }

    @Override
    public void setTimestampProvider(ITimestampProvider timestampProvider) { setTimestampProvider(_nativeHandle, timestampProvider); }

    @Override
    public void restoreDefaultTimestampProvider() { restoreDefaultTimestampProvider(_nativeHandle); }

    @Override
    public IStrokeTrajectoryList GetLocalSnapshotTrajectories(long maxTimestamp) { 
        // Each call wraps a new native list handle; nothing is cached, so every returned list is a
        // separate object.
        return new StrokeTrajectoryListBridge(getLocalSnapshotTrajectories(_nativeHandle, maxTimestamp)); 
    }

    @Override
    public boolean isLocalSnapshotEmpty() { return isLocalSnapshotEmpty(_nativeHandle); }
    
    static native long createNativeHandle(long callerHandle);
    static native void freeNativeHandle(long nativeHandle);
    static native void setTimestampProvider(long nativeHandle, ITimestampProvider timestampProvider);
    static native void restoreDefaultTimestampProvider(long nativeHandle);
    static native long getLocalSnapshotTrajectories(long nativeHandle, long maxTimestamp);
    static native boolean isLocalSnapshotEmpty(long nativeHandle);
    static native void clear(long nativeHandle);

    /// @copydoc IRemoteInkService::getStrokeBulkLoader
    @Override
    public IStrokeBulkLoader getStrokeBulkLoader() {
        if (_strokeBulkLoaderBridge == null) {
            // The native handle from getStrokeBulkLoader goes straight to the bridge, which frees
            // it in its own dispose.
            _strokeBulkLoaderBridge =
                new StrokeBulkLoaderBridge(getStrokeBulkLoader(_nativeHandle));
        }
        return _strokeBulkLoaderBridge;
    }

    static native long getStrokeBulkLoader(long nativeHandle);

    /// @copydoc IRemoteInkService::createStrokeKeyFrame
    @Override
    public IStrokeKeyFrame createStrokeKeyFrame() {
        // Unlike the cached getters, each call creates a new key frame bridge.
        return new StrokeKeyFrameBridge(createStrokeKeyFrame(_nativeHandle));
    }

    static native long createStrokeKeyFrame(long nativeHandle);

    long _nativeHandle = 0;
    StrokeInjectorBridge _inkInjector;
    LocalInkCapturerBridge _localInkCapturer;

    // Ownership of the native object is conveyed to another bridging layer
    StrokeBulkLoaderBridge _strokeBulkLoaderBridge;
}
