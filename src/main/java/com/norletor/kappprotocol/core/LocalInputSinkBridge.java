/*
 * Owns a native local input sink handle created from a parent handle. dispose frees it once and
 * zeroes it, and finalize calls dispose as a fallback.
 */
package com.norletor.kappprotocol.core;

public class LocalInputSinkBridge implements ILocalInputSink {

	long _nativeHandle = 0;
	
	public LocalInputSinkBridge(long parentHandle)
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
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		dispose();
	}
	
	public long nativeHandle()
	{ return _nativeHandle; }

	static native long createNativeHandle(long parentHandle);
	static native long freeNativeHandle(long handle);
}
