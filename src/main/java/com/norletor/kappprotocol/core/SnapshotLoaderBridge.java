/*
 * Feeds encoded message streams into a native snapshot loader, created from a parent handle, and
 * exposes that object's stroke trajectory list. The forwarding methods offer beginLoading, load
 * and endLoading. enumerateStrokeTrajectory wraps the native list handle it receives in a new
 * StrokeTrajectoryListBridge.
 */
package com.norletor.kappprotocol.core;

import com.norletor.smartgraphictypes.IStrokeTrajectoryList;
import com.norletor.smartgraphictypes.StrokeTrajectoryListBridge;

import java.io.InputStream;

/**
 * SnapshotLoaderBridge
 */

public class SnapshotLoaderBridge implements ISnapshotLoader {

    final String TAG = "WhiteboardLite";

    long _nativeHandle = 0;
    public SnapshotLoaderBridge(long nativeHandle) {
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
    public void beginLoading() {
        beginLoading(_nativeHandle);
    }

    @Override
    public void load(InputStream messageStream)  {
        // The stream object is handed to native code as is; this method neither reads nor closes
        // it.
        load(_nativeHandle, messageStream);
    }

    @Override
    public void endLoading() {
        endLoading(_nativeHandle);
    }

    @Override
    public IStrokeTrajectoryList enumerateStrokeTrajectory( ){
        // Each call builds a separate wrapper around whatever handle native code returns, so
        // repeated calls never share a Java list object.
        long handle = enumerateStrokeTrajectory( _nativeHandle);
        return new StrokeTrajectoryListBridge(handle);
    }


    static native long createNativeHandle(long nativeHandle);
    static native void freeNativeHandle(long handle);

    static native void beginLoading(long nativeHandle);
    static native void load(long nativeHandle, InputStream messageStream);
    static native void endLoading(long nativeHandle);
    static native long enumerateStrokeTrajectory(long nativeHandle);

    private static String toString (StackTraceElement[] elements) {
        String ret = "";
        int size = elements.length;
        for (int index = 0; index <size; index ++) {
            ret += elements[index].toString() + "\n";
        }
        return ret;
    }
}
