package com.norletor.bindings;

public class CwbBindings {

    static {
        // Runs once when the class is first initialized; throws UnsatisfiedLinkError if the
        // library cannot be loaded.
        System.loadLibrary("cwb-bindings-android");
    }

    /**
     * Calling this runs the static block above, which loads the library once. Each class whose
     * natives can be reached first calls it from its own static block.
     */
    public static void initialize() {
    }
}
