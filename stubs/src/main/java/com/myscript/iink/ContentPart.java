package com.myscript.iink;

/**
 * Stand-in for a part of a content package (part of the Engine stand-in).
 */
public class ContentPart {
    private final String type;

    ContentPart(String type) {
        this.type = type;
    }

    public void close() {
    }
}
