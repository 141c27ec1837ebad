package com.norletor.bindings.whiteboard;

/**
 * Allow host application to send an Android MotionEvent to CWBCore
 */
public class InputSinkBridge {

	/**
	 * Zero means no native object. After dispose(), every forwarding method passes 0 to its native
	 * call.
	 */
	private long _nativeHandle = 0;

	/**
	* Constructor
	*/
	public InputSinkBridge(long nativeHandle)
	{
		_nativeHandle = nativeHandle;
	}

	/**
	* Function executed when being garbage collected
	*/
	@Override
	protected void finalize() throws Throwable {
	    super.finalize();
		dispose();
	}

	/*
	 * Global dispose function
	 */
	public void dispose() {
		// Clearing the handle after the free makes repeated dispose() calls, and the one made by
		// finalize(), do nothing.
		if (_nativeHandle != 0) {
			freeNativeHandle(_nativeHandle);
			_nativeHandle = 0;
		}
	}

	/**
	 * Send begin handle contact signal to CWBCore to alert touch input is about to start
	 */
	public void beginHandleContact()
	{
		// Per the method comments, contact input is bracketed: beginHandleContact first, then the
		// handle*Contact calls, then endHandleContact.
		beginHandleContact( _nativeHandle );
	}

	/**
	 * Send handle contact signal to CWBCore to alert touch input in progress
	 */
	public void handleContact( int actionMasked, int pointerId, int toolType,
	                           float x, float y, long eventTimeMs, float touchMajor )
	{
		handleContact( _nativeHandle, actionMasked, pointerId, toolType, x, y, eventTimeMs, touchMajor );
	}

	/**
	 * Send handle contact hardware tool id signal to CWBCore to alert touch input in progress with hardware tool
	 */
	public void handleHardwareToolIDContact( int actionMasked, int pointerId, int toolType,
							   int toolVendorID, int toolProductID,
							   float x, float y,
							   long eventTimeMs, float contactDiameter,
							   float contactOrientationRad, float contactMajorInPixels, float contactMinorInPixels,
							   float contactPressurePercentage)
	{
		// The tool-ID variant carries a pressure percentage. The tool-sense variant below carries
		// a tool blob instead and has no pressure argument.
		handleContactHWToolID( _nativeHandle, actionMasked, pointerId, toolType, toolVendorID, toolProductID,
				         x, y, eventTimeMs, contactDiameter,
				         contactOrientationRad, contactMajorInPixels, contactMinorInPixels,
				         contactPressurePercentage);
	}

	/**
	 * Send handle contact hardware tool sense signal to CWBCore to alert touch input in progress with hardware tool sense
	 */
	public void handleHardwareToolSenseContact( int actionMasked, int pointerId, int toolType,
							    int toolVendorID, int toolProductID, byte[] toolBlob,
							    float x, float y,
							    long eventTimeMs, float contactDiameter,
							    float contactOrientationRad, float contactMajorInPixels, float contactMinorInPixels)
	{
		// MotionEventAdapter returns a null blob when no tool-sense data exists, and that null is
		// passed to the native call unchanged.
		handleHardwareToolSenseContact( _nativeHandle, actionMasked, pointerId, toolType,
						      toolVendorID, toolProductID, toolBlob,
						      x, y, eventTimeMs, contactDiameter,
						      contactOrientationRad, contactMajorInPixels, contactMinorInPixels);
	}

	 /**
	 * Send end handle contact signal to CWBCore to alert touch input is complete
	 */
	public void endHandleContact()
	{
		endHandleContact( _nativeHandle );
	}

	/*
	 * Start firehose mode
	 */
	public void startFirehoseMode()
	{
		// Start and stop are separate native calls with no state kept on the Java side, so pairing
		// them is up to the caller.
		startFirehoseMode( _nativeHandle );
	}

	/*
	 * Stop firehose mode
	 */
	public void stopFirehoseMode()
	{
		stopFirehoseMode( _nativeHandle );
	}

	/**
	 * The following are all native functions to pass various types of touch event data to CWBCore for processing
	 */
	private static native void beginHandleContact( long nativeHandle );
	/**
	 * Every native method is static and takes the handle explicitly. The handle is the only native
	 * state this object holds.
	 */
	private static native void handleContact( long nativeHandle, int actionMasked, int pointerId, int toolType,
										 float x, float y, long eventTimeMs, float touchMajor );
	private static native void handleContactHWToolID( long nativeHandle, int actionMasked, int pointerId, int toolType,
										 int toolVendorID, int toolProductID,
										 float x, float y, long eventTimeMs, float contactDiameter,
										 float contactOrientationRad, float contactMajorInPixels, float contactMinorInPixels,
										 float contactPressurePercentage);
	private static native void handleHardwareToolSenseContact( long nativeHandle, int actionMasked, int pointerId, int toolType,
										 int toolVendorID, int toolProductID, byte[] toolBlob,
										 float x, float y, long eventTimeMs, float contactDiameter,
										 float contactOrientationRad, float contactMajorInPixels, float contactMinorInPixels);

	private static native void endHandleContact( long nativeHandle );
	private static native void freeNativeHandle(long nativeHandle);

	private static native void startFirehoseMode( long nativeHandle );
	private static native void stopFirehoseMode( long nativeHandle );

}
