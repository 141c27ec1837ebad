/*
 * Forwards incoming message streams to a native sink object that the constructor creates from a
 * parent handle. This wrapper owns only the created handle, not the parent. Each interface method
 * passes its arguments unchanged to a static native method together with the owned handle.
 */
package com.norletor.kappprotocol.core;

import java.io.InputStream;

class RemoteInputSinkBridge implements IRemoteInputSink {
    long _nativeHandle = 0;

    public RemoteInputSinkBridge(long nativeHandle) {
        // The argument is the parent handle; the field holds the new handle returned by
        // createNativeHandle.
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
    public void beginHandleMessageStream() {
        beginHandleMessageStream(_nativeHandle);
    }

    @Override
    public void endHandleMessageStream() {
        endHandleMessageStream(_nativeHandle);
    }

    @Override
    public void handleMessageStream( InputStream messageStream) {
        handleMessageStream(_nativeHandle, messageStream);
    }


    // declare the static native methods
    static native long createNativeHandle(long workspaceHandle);
    static native long freeNativeHandle(long handle);

    static native void beginHandleMessageStream(long nativeHandle);
    static native void endHandleMessageStream(long nativeHandle);
    static native void handleMessageStream(long nativeHandle, InputStream messageStream);
}
