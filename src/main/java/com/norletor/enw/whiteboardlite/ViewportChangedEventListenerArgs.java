/*
 * Carries one viewport-change notification to listeners: the elapsed time, the viewport rectangle
 * and a no-echo flag. The two-argument constructor sets that flag to false.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.RectF;

public class ViewportChangedEventListenerArgs implements IViewportChangedEventListener.Args 
{

	long _elapseTime; 
	RectF _viewportRect;
	boolean _doNotEcho;
	
	ViewportChangedEventListenerArgs(
			long elapseTime, RectF viewportRect) 
	{
		_elapseTime = elapseTime;
		// The RectF is stored by reference, so later changes made by the caller show through
		// getViewportRect.
		_viewportRect = viewportRect;
		_doNotEcho = false;
		
	}

	ViewportChangedEventListenerArgs(
			long elapseTime, RectF viewportRect, boolean doNotEcho) 
	{
		_elapseTime = elapseTime;
		_viewportRect = viewportRect;
		_doNotEcho = doNotEcho;
		
	}

	public long getElapseTime() 
	{
		return _elapseTime;
	}

	public RectF getViewportRect() 
	{
		return _viewportRect;
	}

	public boolean getDoNotEcho() 
	{
		return _doNotEcho;
	}

}
