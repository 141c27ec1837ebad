/*
 * Forwards IAnnotationBulkUpdater calls to a native proxy. The constructor asks native code for a
 * handle that wraps the given native instance, and each method passes that handle along with its
 * arguments. dispose or finalization frees the handle and resets it to zero.
 */
package com.norletor.enw.whiteboardlite;

class AnnotationBulkUpdaterBridge
        implements IAnnotationBulkUpdater
{
    long _nativeHandle = 0;

    public AnnotationBulkUpdaterBridge(long anClassInstance)
    {
        // Create a native-side proxy for the given native instance
        _nativeHandle = createNativeHandle(anClassInstance);
    }

    public void dispose()
    {
        if (_nativeHandle != 0)
        {
            freeNativeHandle(_nativeHandle);
        }
        // Reset even when the handle is already zero, so a second dispose (for example from
        // finalize after an explicit dispose) skips the native free.
        _nativeHandle = 0;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        dispose();
    }

    @Override
    public void regenerateAllAnnotationsTimeCode()
    {
        regenerateAllAnnotationsTimeCode(_nativeHandle);
    }

    @Override
    public void resetAnnotationsTimeCode(long timecode)
    {
        resetAnnotationsTimeCode(_nativeHandle, timecode);
    }

    // Native Methods
    private static native long createNativeHandle(long anClassInstance);

    private static native void freeNativeHandle(long nativeHandle);

    private static native void regenerateAllAnnotationsTimeCode(long nativeHandle);

    private static native void resetAnnotationsTimeCode(long nativeHandle, long timecode);
}
