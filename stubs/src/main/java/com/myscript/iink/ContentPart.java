package com.myscript.iink;

/**
 * Stand-in for a part of a content package (part of the Engine stand-in).
 */
public class ContentPart {
    ContentPart() {
    }

    public void close() {
    }
}
