/*
 * Wraps a native configurator handle created from a parent handle and forwards encoding-format get
 * and set calls to static native methods along with that handle. dispose frees the handle once and
 * zeroes it; finalize calls dispose as a fallback.
 */
package com.norletor.kappprotocol.core;

public class LocalInputSinkConfiguratorBridge implements ILocalInputSinkConfigurator 
{
	long _nativeHandle;
	
	public LocalInputSinkConfiguratorBridge(long parentHandle)
	{
		_nativeHandle = createNativeHandle(parentHandle);
	}
	
	public void dispose() {
		if (_nativeHandle != 0) {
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
	
	/**
	 * The instance methods share names with the static natives; the extra handle argument selects
	 * the native overloads.
	 */
	@Override public void setEncodingFormat(EncodingFormat encodingFormat)
	{ setEncodingFormat(_nativeHandle, encodingFormat); }
	
	@Override public EncodingFormat getEncodingFormat()
	{ return getEncodingFormat(_nativeHandle); }
	
	static native long createNativeHandle(long parentHandle); 
	static native void  freeNativeHandle(long nativeHandle);
	
	static native void setEncodingFormat(long nativeHandle, EncodingFormat encodingFormat);
	static native EncodingFormat getEncodingFormat(long nativeHandle);
}
