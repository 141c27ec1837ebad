package com.norletor.bindings;

public class CwbBindings {

    static {
        // Runs once when the class is first initialized; throws UnsatisfiedLinkError if the
        // library cannot be loaded.
        System.loadLibrary("cwb-bindings-android");
    }

    /** Loads the library (through the static block above) if it is not loaded yet. */
    public static void initialize() {
    }
}
