package com.norletor.enw.whiteboardlite;

/**
 * Callback for double-tap gestures, given the tap position.
 */
public interface IDoubleTapGestureListener
{
    /// <summary>
    /// Event for double-tap gesture listener            
    /// </summary>
    void onDoubleTap(float x, float y);

}
