/*
 * Wraps a native local ink capturer through a handle derived from the one given to the
 * constructor. dispose, or finalization, frees that handle once. The other methods forward it to
 * static natives, and nativeHandle exposes it to KappProtocolIntegratorBridge for generating
 * outgoing messages.
 */
package com.norletor.enw.whiteboardlite;

public class LocalInkCapturerBridge implements ILocalInkCapturer {
	public LocalInkCapturerBridge(long nativeHandle)
	{
		_nativeHandle = createNativeHandle(nativeHandle);
	}

	/**
	 * Zeroing the handle inside the check means a second call, such as the one from finalize after
	 * an explicit dispose, frees nothing.
	 */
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

	public long nativeHandle()
	{
		return _nativeHandle;
	}
	public void enableCapture(boolean enabled) {
		enableCapture(_nativeHandle, enabled);
	}

	public boolean hasMoreStrokeTrajectories() {
		return hasMoreStrokeTrajectories(_nativeHandle);
	}

	public void convertPendingInkStrokes() {
		convertPendingInkStrokes(_nativeHandle);
	}

	// Allocation and Delete
	static native long createNativeHandle(long inkCapturerHandle);
	static native void freeNativeHandle(long handle);
	static native void enableCapture(long localInkCaptureHandle, boolean enabled);
	static native boolean hasMoreStrokeTrajectories(long localInkCaptureHandle);
	static native void convertPendingInkStrokes(long localInkCaptureHandle);

	// Members
	long _nativeHandle = 0;
}
