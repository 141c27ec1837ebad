package com.myscript.iink;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the recognition engine's content package (part of the Engine stand-in): holds the
 * parts created in it.
 */
public class ContentPackage {
    private final List<ContentPart> parts = new ArrayList<>();

    ContentPackage() {
    }

    public ContentPart createPart(String partType) {
        ContentPart part = new ContentPart(partType);
        parts.add(part);
        return part;
    }

    public void removePart(ContentPart part) {
        parts.remove(part);
    }
}
