/*
 * Turns stroke trajectory lists into encoded message streams using a native creator built from a
 * parent handle. Each encode overload takes the list's native handle, calls the matching native
 * encode and wraps the returned handle in a MessageStreamBridge. That stream then owns the handle
 * and frees it on close or finalization.
 */
package com.norletor.kappprotocol.core;

import com.norletor.smartgraphictypes.ConstStrokeTrajectoryListBridge;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;
import com.norletor.smartgraphictypes.StrokeTrajectoryListBridge;

import java.io.InputStream;

/**
 * SnapshotCreatorBridge
 */

public class SnapshotCreatorBridge implements ISnapshotCreator {

    long _nativeHandle = 0;
    public SnapshotCreatorBridge(long nativeHandle) {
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
    public InputStream encode (IStrokeTrajectoryList list) {
        // Only StrokeTrajectoryListBridge instances are accepted; any other IStrokeTrajectoryList
        // implementation throws ClassCastException here.
        long listHandle = ((StrokeTrajectoryListBridge)list).nativeHandle();
        return new MessageStreamBridge(encode(_nativeHandle, listHandle));
    }

    @Override
    public InputStream encode (IConstStrokeTrajectoryList list) {
        // The same rule holds for the const list: it must be a ConstStrokeTrajectoryListBridge.
        long listHandle = ((ConstStrokeTrajectoryListBridge)list).nativeHandle();
        return new MessageStreamBridge(encodeConstStrokeTrajectoryList(_nativeHandle, listHandle));
    }


    static native long createNativeHandle(long nativeHandle);
    static native void freeNativeHandle(long handle);

    static native long encode(long nativeHandle, long strokeTrajectoryList);
    static native long encodeConstStrokeTrajectoryList(long nativeHandle, long strokeTrajectoryList);
}
