/*
 * Wraps a native input sink so that contact events arriving in Java reach native code. The
 * constructor derives a separate native handle from the one it is given, and each contact method
 * passes its arguments, together with that handle, to a static native method. dispose, or
 * finalization, frees the handle. The handle is the only state the class keeps.
 */
package com.norletor.enw.whiteboardlite;

/**
 * Bridge that forwards contact input to a native input sink.
 */

class InputSinkBridge implements IInputSink {
    /**
     * Native handle owned by this object. Zero means nothing is allocated or the handle is already
     * freed, and dispose relies on that.
     */
    long _nativeHandle = 0;

    /**
     * The argument is the native input sink. The stored handle is a new native object created from
     * it, and that new object is what dispose frees, not the argument.
     */
    public InputSinkBridge(long nativeHandle) {
        _nativeHandle = createNativeHandle(nativeHandle);
    }

    /**
     * Frees the owned handle and then zeroes it, so a later call, including the one from finalize,
     * frees nothing.
     */
    public void dispose() {
        if (_nativeHandle != 0)
            freeNativeHandle(_nativeHandle);
        _nativeHandle = 0;
    }

    /**
     * Frees the handle when the object is garbage collected without an earlier explicit dispose.
     */
    protected void finalize() throws Throwable {
        super.finalize();

        dispose();
    }

    @Override
    public void beginHandleContact() {
        beginHandleContact(_nativeHandle);
    }

    @Override
    public void handleContact(int actionMasked, int pointerId, int pressure, float x, float y, long eventTime,
                              float orientation) {
        handleContact(_nativeHandle, actionMasked, pointerId, pressure, x, y, eventTime, orientation);
    }

    /**
     * Forwards every field, in order, to the native HWToolID variant. Unlike handleContact,
     * pressure is a float here, and contact diameter and the touch axes are passed as well.
     */
    @Override
    public void handleHardwareToolIDContact(int actionMasked,
                                            int pointerId,
                                            int toolType,
                                            int hardwareToolId,
                                            int preferredColorIndex,
                                            float x,
                                            float y,
                                            long eventTime,
                                            float contactDiameter,
                                            float orientation,
                                            float touchMajor,
                                            float touchMinor,
                                            float pressure) {
        handleContactHWToolID(_nativeHandle, actionMasked, pointerId, toolType, hardwareToolId, preferredColorIndex, x, y, eventTime, contactDiameter, orientation, touchMajor, touchMinor, pressure);
    }

    @Override
    public void endHandleContact() {
        endHandleContact(_nativeHandle);
    }

    // Allocation and Delete
    static private native long createNativeHandle(long nativeIInputSink);

    static private native void freeNativeHandle(long nativeHandle);

    static private native void beginHandleContact(long nativeHandle);

    static private native void handleContact(long nativeHandle, int actionMasked, int pointerId, int pressure, float x, float y, long eventTime, float orientation);

    static private native void handleContactHWToolID(long nativeHandle, int actionMasked, int pointerId, int toolType, int hardwareToolId, int preferredColorIndex, float x, float y, long eventTime, float contactDiameter, float orientation, float touchMajor, float touchMinor, float pressure);

    static private native void endHandleContact(long nativeHandle);
}
