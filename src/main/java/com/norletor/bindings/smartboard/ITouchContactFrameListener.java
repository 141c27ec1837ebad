package com.norletor.bindings.smartboard;

/**
 * Receives the touch contact frames read by the low-latency input loop; called by native code
 * only.
 */
public interface ITouchContactFrameListener
{
}
