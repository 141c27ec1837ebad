package com.norletor.bindings.smartboard;

/**
 * Receives the touch contact frames read by the low-latency input loop.
 */
public interface ITouchContactFrameListener
{
    void onTouchContactFrame( TouchContactFrame frame );
}
