package com.norletor.bindings.whiteboard;

/**
 * Told when a tool starts and stops being used on the canvas.
 */
public interface IToolUseEventListener
{
    interface Args
    {
        int getBehaviour();
    }

    void onToolUseBegin(Args args);
    void onToolUseEnd(Args args);
}
