/*
 * Forwards local input source calls to native code using a handle created from a parent handle.
 * Each method passes the handle to a static native of the same name. dispose frees the handle once
 * and zeroes it, and finalize calls dispose as a fallback.
 */
package com.norletor.kappprotocol.core;

import java.io.InputStream;
import java.util.UUID;

public class LocalInputSourceBridge implements ILocalInputSource {
	
	long _nativeHandle = 0;
	
	public LocalInputSourceBridge(long parentHandle)
	{
		_nativeHandle = createNativeHandle(parentHandle);
	}
	
	public void dispose()
	{
		if (_nativeHandle != 0) {
			freeNativeHandle(_nativeHandle);
			_nativeHandle = 0;
		}
	}
	
	public long nativeHandle()
	{ return _nativeHandle; }
    
	@Override
    protected void finalize() throws Throwable 
    {
    	super.finalize();
        dispose();
    }
    
    /**
     * The 128-bit UUID travels as two longs, most significant half first.
     */
    @Override public void setDeviceID(UUID deviceID)
    { setDeviceID(_nativeHandle, deviceID.getMostSignificantBits (), deviceID.getLeastSignificantBits ()); }
    
    @Override public void setDeviceIDAlias(short deviceIDAlias)
    { setDeviceIDAlias(_nativeHandle, deviceIDAlias); }
    
    @Override public boolean hasMoreLocalInputs()
    { return hasMoreLocalInputs (_nativeHandle); }
    
    @Override public InputStream getLocalInputs()
    {
		// Each call wraps the returned native stream handle in a new MessageStreamBridge.
		long nativeInputStreamHandle = getLocalInputs (_nativeHandle);
		return new MessageStreamBridge(nativeInputStreamHandle);
	}
    
    @Override public void clear()
    { clear(_nativeHandle); }
    
    static native long createNativeHandle(long parentHandle);
    static native long freeNativeHandle(long handle);

    static native void setDeviceID(long handle, long deviceIDHigh, long deviceIDLow);
    static native void setDeviceIDAlias(long handle, short deviceIDAlias);

    static native boolean hasMoreLocalInputs(long handle);
    static native long getLocalInputs(long handle);

    static native void clear(long handle);
}
