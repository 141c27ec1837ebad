/*
 * Keeps the current pen and eraser settings for touch input and turns switch requests into
 * IToolChanger calls built from them. Setters only store values, and nothing reaches the tool
 * changer until a switch method runs. Every switch first clears any touch override set by
 * setTouchOverride.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.enw.whiteboardlite.tools.EraserProperties;
import com.norletor.enw.whiteboardlite.tools.IToolChanger;
import com.norletor.enw.whiteboardlite.tools.PenProperties;

/** Holds the touch tool properties and overrides and forwards tool switches to the tool changer. */
class TouchToolModel 
{
	
	private PenProperties _penProperties = new PenProperties();
	private EraserProperties _eraserProperties = new EraserProperties();
	private IToolChanger _toolChanger;
	private boolean _touchToolOverride = false;
	private int _pointerIdOverride;
	private int _toolTypeOverride; 
	
	public TouchToolModel(IToolChanger toolChanger)
	{
		_toolChanger = toolChanger;
	}
	
	public void setPenProperties(PenProperties properties)
	{
		// A null resets the pen to default properties, so getPenProperties never returns null.
		if (properties == null)
			_penProperties = new PenProperties();
		else
			_penProperties = properties;
		
	}
	
	public PenProperties getPenProperties() {return _penProperties;}
	
	
	public void setEraserProperties(EraserProperties properties)
	{
		if (properties == null)
			_eraserProperties = new EraserProperties();
		else
			_eraserProperties = properties;
	}
	
	public EraserProperties getEraserProperties() {return _eraserProperties;}
	
	public void switchToCalligraphicPen()
	{
		clearTouchToolOverride();
		// pen type 1: calligraphic
		PenProperties properties = new PenProperties(1, 
				_penProperties.getColor(), _penProperties.getThickness());
		_toolChanger.switchTouchToPen(properties);
	}
	
	public void switchToRegularPen()
	{
		clearTouchToolOverride();
		// pen type 0: regular
		PenProperties properties = new PenProperties(0, 
				_penProperties.getColor(), _penProperties.getThickness());
		_toolChanger.switchTouchToPen(properties);
	}
	
	public void switchToEraser()
	{
		clearTouchToolOverride();
		_toolChanger.switchTouchToEraser(_eraserProperties);
	}
	
	public void switchToPanZoom()
	{
		clearTouchToolOverride();
		_toolChanger.switchTouchToPanZoom();
	}
	
	public void switchToSelection()
	{
		clearTouchToolOverride();
		_toolChanger.switchTouchToSelection();
	}
	
	// custom touch overrides
	public void setTouchOverride(int pointerId, int toolType)
	{
		// The override stays in force until clearTouchToolOverride or any switch method runs.
		_touchToolOverride = true;
		_pointerIdOverride = pointerId;
		_toolTypeOverride = toolType;
	}
	
	public void clearTouchToolOverride()
	{
		// Only the flag drops. The last pointer id and tool type remain readable, so callers
		// should check isTouchToolOverride before using those getters.
		_touchToolOverride = false;
	}
	
	public boolean isTouchToolOverride()
	{
		return _touchToolOverride;
	}
	
	public int getOverridePointerId()
	{
		return _pointerIdOverride;
	}
	
	public int getOverrideTool()
	{
		return _toolTypeOverride;
	}
}
