/*
 * Exposes a native byte stream as a java.io.InputStream and takes ownership of the handle it is
 * given. Each read goes to native code, and close, dispose and finalization all release the handle
 * at most once.
 */
package com.norletor.kappprotocol.core;

import java.io.IOException;
import java.io.InputStream;

public class MessageStreamBridge extends InputStream {

    long _nativeHandle = 0;

    public MessageStreamBridge(long nativeHandle) {
        this._nativeHandle = nativeHandle;
    }

    public void dispose() {
        if (_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            // Resetting to zero makes later dispose calls skip the free, including the one from
            // finalize.
            _nativeHandle = 0;
        }
    }

    @Override
    public void close() throws IOException {
        dispose();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    @Override
    public int read() throws IOException {
        return read(_nativeHandle);
    }

    static native void freeNativeHandle(long handle);

    static native int read(long handle);
}
