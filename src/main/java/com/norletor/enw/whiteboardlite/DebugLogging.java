/*
 * Process-wide debug logging switch kept in a static flag, off until enable(true) is called.
 */
package com.norletor.enw.whiteboardlite;

public class DebugLogging
{
    static boolean _enable = false;

    public static void enable(boolean enable)
    {
        _enable = enable;
    }

    public static boolean enabled()
    {
        return _enable;
    }
}
