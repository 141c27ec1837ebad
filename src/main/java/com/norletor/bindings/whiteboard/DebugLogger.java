/*
 * Controls native debug logging through static methods that each forward to a static native. The
 * static block runs CwbBindings.initialize() once, before any of them can run.
 */
package com.norletor.bindings.whiteboard;

public class DebugLogger {
    static { com.norletor.bindings.CwbBindings.initialize(); }
    public static void setApplication(String application) { nativeSetApplication(application); }
    public static boolean isActive() {return nativeIsActive(); }
    public static void enable(boolean enable) {nativeEnable(enable); }

    static native void nativeSetApplication(String application);
    static native boolean nativeIsActive();
    static native void nativeEnable(boolean enable);
}
