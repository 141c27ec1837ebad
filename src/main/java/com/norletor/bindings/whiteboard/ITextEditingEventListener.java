package com.norletor.bindings.whiteboard;

/**
 * Told when text editing starts and ends.
 */
public interface ITextEditingEventListener
{
    void onStartEditing(StartEditingArgs args);
    void onEndEditing(EndEditingArgs args);
}
