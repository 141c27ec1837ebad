/*
 * Wraps a native history object held as a long handle and exposes its strokes as
 * ConstStrokeTrajectoryListBridge objects built from the handles that the native getters return.
 * dispose frees the handle once and then zeroes it, and finalize calls dispose as a fallback.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.bindings.smartgraphictypes.ConstStrokeTrajectoryListBridge;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.enw.whiteboardlite.IEraserStrokeHistory;
import com.norletor.enw.whiteboardlite.IHistoryFilter;

public class EraserStrokeHistoryBridge implements IEraserStrokeHistory {
	
	public EraserStrokeHistoryBridge(long nativeHandle)
	{
		_nativeHandle = nativeHandle;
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

	public IConstStrokeTrajectoryList getStrokes()
	{
		return new ConstStrokeTrajectoryListBridge( getStrokes_all( _nativeHandle ) ) ;
	}

	public IConstStrokeTrajectoryList getStrokes( IHistoryFilter filter )
	{
		// Only the at-or-after timestamp filter is handled. Any other filter returns null, and so
		// does a null filter, because instanceof is false for null.
		if( filter instanceof AtOrAfterTimestampHistoryFilter ) {
			AtOrAfterTimestampHistoryFilter at_or_after_filter = (AtOrAfterTimestampHistoryFilter) filter;
			return new ConstStrokeTrajectoryListBridge( getStrokes_at_or_after( _nativeHandle, at_or_after_filter.getTimestamp() ) ) ;
		}

		return null;
	}

	long _nativeHandle = 0;
	static native void freeNativeHandle(long nativeHandle);

    static native long getStrokes_all( long jhandle );
    static native long getStrokes_at_or_after( long jhandle, long timestamp );
}
