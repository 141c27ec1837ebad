package com.norletor.bindings.cwbdocument;

import com.norletor.cwbdocumentapi.CWBRecordType;

/** This object is a semi-transparent handle to a base object */
public class RecordHandle
{
	static { com.norletor.bindings.CwbBindings.initialize(); }
	// Public Constuction Methods
	/**
	 * Create a new Handle with the given native handle value
	 * 
	 * @param nativeHandle
	 *            This must be a live handle to an object otherwise behavior is undefined
	 */
	public RecordHandle(long nativeHandle)
	{
		// The one-argument constructor uses the V1 record version.
		this(nativeHandle,CWBRecordType.CWBRecordTypeV1.getVersion());
	}

	public RecordHandle(long nativeHandle,CWBRecordType cwbRecordType)
	{
		this(nativeHandle,cwbRecordType.getVersion());
	}

	private RecordHandle(long nativeHandle,int cwbRecordTypeVersion)
	{
		_nativeHandle = nativeHandle;
		// The version is fixed here and passed to every native call made for this record.
		_cwbRecordVersion = cwbRecordTypeVersion;
	}

	// Public Access Methods
	/**
	 * @return The current native handle used by this object 
	 */
	public long getNativeHandle()
	{
		return _nativeHandle;
	}

	/**
	 * Extracts the native handle and resets the internal value to a NULL value,
	 * so this object no longer points at the native memory afterwards.
	 * 
	 * @return The current native handle used by this object and then sets the internal
	 *         value to a NULL value
	 * @precondition The caller has established that this pointer is valid, it is not
	 *               validated here!
	 */
	public long extractNativeHandle()
	{
		long nativeHandle = _nativeHandle;
		// From here on getNativeHandle returns 0 and the caller holds the only copy of the handle.
		_nativeHandle = 0;

		return nativeHandle;
	}

	/**
	 * After this method returns this object no longer refers to the
	 * native memory.
	 */
	public void releaseNativeHandle()
	{
		// This only clears the field; nothing is freed here.
		_nativeHandle = 0;
	}

	protected void setNativeHandle(long nativeHandle)
	{
		// The previous handle is overwritten without being released.
		_nativeHandle = nativeHandle;
	}
	
	public int getCWBRecordVersion()
	{
		return _cwbRecordVersion;
	}
	
	// Private Data Members
	private long _nativeHandle;
	protected int _cwbRecordVersion;
}
