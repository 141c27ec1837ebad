package com.norletor.bindings.whiteboard;

/**
 * A contact of a tool on the board.
 */
public class TouchContact
{
    /**
     * Phase of the contact; handed over by native code.
     */
    public enum State
    {
    }
}
