/*
 * Adapts an Android MotionEvent to IMotionEventAdapter. setMotionEvent, setMinimumEraserSize and
 * setMaximumEraserSize return this, so one adapter can be reconfigured and reused across events,
 * and most getters forward straight to the current event. Contact diameters are clamped to the
 * eraser size range, and the hardware tool getters read board-specific pointer properties through
 * two reused property objects.
 */
package com.norletor.bindings.whiteboard;

import android.view.MotionEvent;

import com.norletor.boardtoolid.Build;
import com.norletor.boardtoolid.PointerProperties;
import com.norletor.boardtoolid.ToolSense;

public class MotionEventAdapter implements IMotionEventAdapter
{
	/**
	 * Null until setMotionEvent is called, and every getter dereferences it, so calling a getter
	 * first throws NullPointerException.
	 */
	private MotionEvent _motionEvent;
	/**
	 * The lower and upper clamps for contact diameters, with defaults of 10 and 600. The setters
	 * replace them without checking their order.
	 */
	private float _minimumEraserSize = 10.0f;
	private float _maximumEraserSize = 600.0f;
	/**
	 * A reused buffer that getPointerProperties fills on each hardware getter, so each call
	 * overwrites the previous pointer's values.
	 */
	MotionEvent.PointerProperties _pointerProps = new MotionEvent.PointerProperties();
	/**
	 * Built once from _pointerProps. The hardware getters refill _pointerProps before reading
	 * through this object.
	 */
	PointerProperties _boardPointerProps = new PointerProperties(_pointerProps);
	
	public MotionEventAdapter setMotionEvent( MotionEvent motionEvent )
	{
		_motionEvent = motionEvent;
		return this;
	}
	
	public MotionEventAdapter setMinimumEraserSize( float minEraserDiameterSizeInPixels )
	{
		_minimumEraserSize = minEraserDiameterSizeInPixels;
		return this;
	}
	
	public MotionEventAdapter setMaximumEraserSize( float maxEraserDiameterSizeInPixels )
	{
		_maximumEraserSize = maxEraserDiameterSizeInPixels;
		return this;
	}
	
	@Override
	public int getHistorySize()
	{
		// Counts the batched samples, so valid pos values for the historical getters run from 0 to
		// this size minus one.
		return _motionEvent.getHistorySize();
	}

	@Override
	public int getPointerCount()
	{
		return _motionEvent.getPointerCount();
	}

	@Override
	public long getHistoricalEventTime( int pos )
	{
		return _motionEvent.getHistoricalEventTime( pos );
	}

	@Override
	public float getHistoricalX( int pointerIndex, int pos )
	{
		return _motionEvent.getHistoricalX(pointerIndex, pos);
	}

	@Override
	public float getHistoricalY( int pointerIndex, int pos )
	{
		return _motionEvent.getHistoricalY(pointerIndex, pos);
	}

	@Override
	public float getHistoricalOrientation(int pointerIndex, int pos)
	{
		return _motionEvent.getHistoricalOrientation(pointerIndex, pos);
	}

	@Override
	public float getHistoricalTouchMajor(int pointerIndex, int pos)
	{
		return _motionEvent.getHistoricalTouchMajor(pointerIndex, pos);
	}

	@Override
	public float getHistoricalTouchMinor(int pointerIndex, int pos)
	{
		return _motionEvent.getHistoricalTouchMinor(pointerIndex, pos);
	}

	@Override
	public float getHistoricalPressure(int pointerIndex, int pos)
	{
		return _motionEvent.getHistoricalPressure(pointerIndex, pos);
	}

	@Override
	public int getPointerId(int pointerIndex)
	{
		return _motionEvent.getPointerId(pointerIndex);
	}

	@Override
	public float getX( int pointerIndex )
	{
		return _motionEvent.getX(pointerIndex);
	}
	
	@Override
	public float getY( int pointerIndex )
	{
		return _motionEvent.getY( pointerIndex );
	}
	
	@Override
	public int getToolType( int pointerIndex )
	{
		return _motionEvent.getToolType( pointerIndex );
	}
	
	@Override
	public long getEventTime()
	{
		return _motionEvent.getEventTime();
	}

	@Override
	public int getActionMasked()
	{
		return _motionEvent.getActionMasked();
	}

	@Override
	public int getActionIndex()
	{
		return _motionEvent.getActionIndex();
	}

	@Override
	public float getContactDiameter( int pointerIndex )
	{
		// Takes the larger of the two touch axes, then clamps it into the minimum and maximum
		// range. Axes of 4 and 3 give 4, which is raised to 10, and an axis of 800 is cut to 600.
		// If the minimum exceeds the maximum, the result is always the maximum.
		float diameter = Math.max(_motionEvent.getTouchMajor(pointerIndex),
						          _motionEvent.getTouchMinor(pointerIndex));

		return Math.min( Math.max( diameter, _minimumEraserSize ), _maximumEraserSize );
	}

	@Override
	public float getHistoricalContactDiameter(int pointerIndex, int pos)
	{
		// Applies the same clamp as getContactDiameter to the historical sample at pos.
		float diameter = Math.max(_motionEvent.getHistoricalTouchMajor(pointerIndex, pos),
						          _motionEvent.getHistoricalTouchMinor(pointerIndex, pos));

		return Math.min( Math.max( diameter, _minimumEraserSize ), _maximumEraserSize );
	}

	@Override
	public int getHardwareToolType(int pointerIndex)
	{
		// Refreshes the shared buffer for this pointer before reading the extended tool type.
		_motionEvent.getPointerProperties(pointerIndex, _pointerProps);
		return _boardPointerProps.getExtendedToolType().getValue(); // property object for more than just tool type
	}
	
	@Override
	public int getHardwareToolPreferredColorIndex(int pointerIndex)
	{
		_motionEvent.getPointerProperties(pointerIndex, _pointerProps);
		return _boardPointerProps.getPreferredToolColorIndex().getValue(); // property object for more than just color index
	}
	
	// returns -1 when the SDK level is too low or no tool sense data is available
	@Override
	public int getHardwareToolSenseToolVendorId(int pointerIndex)
	{
		// Tool-sense data is read only at SDK level 2 or above, and below that the pointer
		// properties are not queried at all.
		if( Build.SDK_LEVEL() < 2 )
			return -1;
		
		_motionEvent.getPointerProperties(pointerIndex, _pointerProps);
		ToolSense ts = _boardPointerProps.getToolSense();
		
		if( ts == null )
			return -1;
		return ts.getToolVendorId();
	}

	@Override
	public int getHardwareToolSenseToolProductId(int pointerIndex)
	{
		if( Build.SDK_LEVEL() < 2 )
			return -1;
		
		_motionEvent.getPointerProperties(pointerIndex, _pointerProps);
		ToolSense ts = _boardPointerProps.getToolSense();
		
		if( ts == null )
			return -1;
		return ts.getToolProductId();
	}

	@Override
	public byte[] getHardwareToolSenseToolBlob(int pointerIndex)
	{
		// Uses the same gating as the id getters, but both failure cases return null instead of
		// -1, so callers must check for null.
		if( Build.SDK_LEVEL() < 2 )
			return null;
		
		_motionEvent.getPointerProperties(pointerIndex, _pointerProps);
		ToolSense ts = _boardPointerProps.getToolSense();
		
		if( ts == null )
			return null;
		return ts.getToolBlob();
	}

	@Override
	public float getOrientation(int pointerIndex)
	{
		return _motionEvent.getOrientation(pointerIndex);
	}

	@Override
	public float getTouchMajor(int pointerIndex)
	{
		return _motionEvent.getTouchMajor(pointerIndex);
	}

	@Override
	public float getTouchMinor(int pointerIndex)
	{
		return _motionEvent.getTouchMinor(pointerIndex);
	}

	@Override
	public float getPressure(int pointerIndex)
	{
		return _motionEvent.getPressure(pointerIndex);
	}

}
