package com.myscript.iink;

/**
 * Stand-in for the recognition engine's font measuring callback (part of the Engine stand-in).
 */
public interface IFontMetricsProvider {
}
