package com.norletor.bindings.whiteboard;

/**
 * A contact of a tool on the board.
 */
public class TouchContact
{
    /**
     * Phase of the contact.
     */
    public enum State
    {
        Down,
        Move,
        Up
    }
}
