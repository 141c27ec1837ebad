package com.norletor.bindings.smartboard;

/**
 * Told when an input device of the low-latency input loop connects or disconnects.
 */
public interface IInputDeviceConnectionEventListener
{
    void onInputDeviceConnectionChanged( boolean connected );
}
