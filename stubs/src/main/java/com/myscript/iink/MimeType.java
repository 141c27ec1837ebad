package com.myscript.iink;

/**
 * Stand-in for the recognition engine's export formats (part of the Engine stand-in).
 */
public enum MimeType {
    JIIX, MATHML, SVG, PNG
}
