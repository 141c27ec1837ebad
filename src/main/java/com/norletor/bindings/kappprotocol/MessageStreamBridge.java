/*
 * Exposes a native message stream as an InputStream whose single-value read goes through the
 * native handle. Both close and finalization call dispose, which frees the handle only while it is
 * nonzero and then zeroes it, so the handle is freed at most once.
 */
package com.norletor.bindings.kappprotocol;

import java.io.IOException;
import java.io.InputStream;

public class MessageStreamBridge extends InputStream
{
    static native int read(long jniHandle);

    static native void freeNativeHandle(long jniHandle);
    
    public MessageStreamBridge(long jniHandle)
    {
        // This class will Free the native jniHandle if it is constructed and not already free
        _nativeHandle = jniHandle;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        dispose();
    }
    
    public void dispose()
    {
        if(_nativeHandle != 0)
        {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    @Override
    public void close() throws IOException
    {
        dispose();
    }

    @Override
    public int read() throws IOException
    {
        // The native result is returned unchanged, and InputStream callers read -1 as the end of
        // the stream.
        return read(_nativeHandle);
    }

    long _nativeHandle = 0;
}
