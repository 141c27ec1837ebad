package com.norletor.bindings.whiteboard;

/**
 * End of a text editing session.
 */
public class EndEditingArgs
{
}
