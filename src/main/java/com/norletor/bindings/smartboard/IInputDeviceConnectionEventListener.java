package com.norletor.bindings.smartboard;

/**
 * Told when an input device of the low-latency input loop connects or disconnects; called by
 * native code only.
 */
public interface IInputDeviceConnectionEventListener
{
}
