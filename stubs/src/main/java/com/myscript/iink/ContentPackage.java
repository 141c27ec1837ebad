package com.myscript.iink;

/**
 * Stand-in for the recognition engine's content package (part of the Engine stand-in).
 */
public class ContentPackage {
    ContentPackage() {
    }

    public ContentPart createPart(String partType) {
        return new ContentPart();
    }

    public void removePart(ContentPart part) {
    }

    public void close() {
    }
}
