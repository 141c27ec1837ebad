package com.norletor.whiteboard.tools;

/**
 * Provides an entry point used to initialize APIs.
 */
public class Library {
    static {
        // Load the native library early so it will be available throughout the application lifetime.
        System.loadLibrary("SMARTCWBDocumentAPI");
    }

    /**
     * Calling this forces the static block to run, which loads the native library once.
     */
    public static void initialize() {
        // noop, calling this method inits the static loader
    }
}
