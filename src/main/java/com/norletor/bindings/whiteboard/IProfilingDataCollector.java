package com.norletor.bindings.whiteboard;

/**
 * Told when the workspace view starts and finishes handing one input event to the workspace.
 */
public interface IProfilingDataCollector
{
    void onInputBegin();
    void onInputEnd();
}
