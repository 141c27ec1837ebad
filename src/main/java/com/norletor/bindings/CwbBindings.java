package com.norletor.bindings;

public class CwbBindings {

    static {
        // Runs once when the class is first initialized; throws UnsatisfiedLinkError if the
        // library cannot be loaded.
        System.loadLibrary("cwb-bindings-android");
    }
}
