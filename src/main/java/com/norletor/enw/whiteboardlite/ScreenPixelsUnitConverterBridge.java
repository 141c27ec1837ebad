/*
 * Converts lengths between screen pixels and micrometres by forwarding each call to a native
 * converter that the constructor creates from the caller's handle and dispose frees.
 */
package com.norletor.enw.whiteboardlite;

public class ScreenPixelsUnitConverterBridge implements IScreenPixelsUnitConverter
{
    public ScreenPixelsUnitConverterBridge(long nativeHandler)
    {
        _nativeHandle = createNativeHandle(nativeHandler);
    }
    
    /**
     * Zeroing the handle makes a second dispose, including the one from finalize, a no-op.
     */
    public void dispose()
    {
        if (_nativeHandle != 0)
        {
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
     * The native side does the arithmetic, and both directions go through the same handle.
     */
    @Override
    public float convertToMicrometers(float screenPixels)
    {
        return convertToMicrometers(_nativeHandle, screenPixels);
    }

    @Override
    public float convertMicrometersToScreenPixels(float micrometers)
    {
        return convertMicrometersToScreenPixels(_nativeHandle, micrometers);
    }

    private static native long createNativeHandle(long callerHandle);
    private static native void freeNativeHandle(long nativeHandle);
    private static native float convertToMicrometers(long nativeHandle, float screenPixels);
    private static native float convertMicrometersToScreenPixels(long nativeHandle, float micrometers);

    long _nativeHandle = 0;
}
