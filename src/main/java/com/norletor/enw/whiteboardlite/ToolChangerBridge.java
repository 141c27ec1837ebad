/*
 * Forwards synchronous tool changes to native code through a handle that the constructor creates
 * from a board handle and that dispose frees once. Each interface method unpacks its PenProperties
 * or EraserProperties into primitive values and passes them, with the handle, to a static native
 * method of the same name. The Java overloads and the natives differ only in the leading long
 * argument.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.enw.whiteboardlite.tools.EraserProperties;
import com.norletor.enw.whiteboardlite.tools.IToolChanger;
import com.norletor.enw.whiteboardlite.tools.PenProperties;

class ToolChangerBridge implements IToolChanger
{
	/**
	 * Package-visible handle that is zero after dispose, which keeps dispose and finalize from
	 * freeing it twice.
	 */
	long _nativeHandle = 0;
	public ToolChangerBridge(long boardHandle)
	{
		_nativeHandle  = createNativeHandle(boardHandle);
	}

	public void dispose () 
	{
		if (_nativeHandle != 0)
		{
			freeNativeHandle(_nativeHandle);
		}
		_nativeHandle = 0;
	}

	protected void finalize () throws Throwable 
	{
		super.finalize ();
		this.dispose ();
	}

	// IToolChanger implementation
	@Override
	public void setPenProperties(int penType, PenProperties properties) 
	{
		// penType is passed as the index argument and properties.getPenType() as the separate
		// pentype argument, so the slot being set and the pen kind travel independently. A null
		// properties throws NullPointerException before any native call is made.
		setPenProperties(_nativeHandle, penType,
				properties.getPenType(),
				properties.getRed(),
				properties.getGreen(),
				properties.getBlue(),
				properties.getAlpha(),
				properties.getThickness() );
	}

	@Override
	public void setEraserProperties(EraserProperties properties)
	{
		setEraserProperties(_nativeHandle, properties.getThickness());
	}


	@Override
	public void switchTouchToPanZoom()
	{
		switchTouchToPanZoom(_nativeHandle);
	}


	@Override
	public void switchTouchToSelection() 
	{
		switchTouchToSelection(_nativeHandle);
	}

	@Override
	public void switchTouchToPen( PenProperties properties )
	{
		switchTouchToPen(_nativeHandle, properties.getPenType(),
				properties.getRed(),
				properties.getGreen(),
				properties.getBlue(),
				properties.getAlpha(),
				properties.getThickness());
	}

	@Override
	public void switchTouchToEraser( EraserProperties properties )
	{
		switchTouchToEraser(_nativeHandle, properties.getThickness());
	}


	private static native long createNativeHandle(long boardHandle);
	private static native void freeNativeHandle( long nativeHandle );
	
	private static native void setPenProperties(long nativeHandle,
			int index,
			int pentype,
			float red,
			float green,
			float blue,
			float alpha,
			float thickness);

	private static native void setEraserProperties(long nativeHandle,
			float thickness);

	private static native void switchTouchToPanZoom(long nativeHandle);
	private static native void switchTouchToSelection(long nativeHandle);

	private static native void switchTouchToPen(long nativeHandle,
			int pentype,
			float red,
			float green,
			float blue,
			float alpha,
			float thickness);

	private static native void switchTouchToEraser(long nativeHandle,
			float thickness);

}
