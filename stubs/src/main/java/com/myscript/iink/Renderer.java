package com.myscript.iink;

/**
 * Stand-in for the recognition engine's renderer (part of the Engine stand-in); it draws nothing.
 */
public class Renderer {
    Renderer() {
    }

    public void close() {
    }
}
