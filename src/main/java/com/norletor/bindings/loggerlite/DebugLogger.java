package com.norletor.bindings.loggerlite;

/**
 * Debug-logging switch of the bindings library, the one bindings.whiteboard.DebugLogger turns on.
 */
public class DebugLogger {
    public static boolean isEnabled() {
        return com.norletor.bindings.whiteboard.DebugLogger.isActive();
    }
}
