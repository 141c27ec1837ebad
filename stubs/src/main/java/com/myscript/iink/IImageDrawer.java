package com.myscript.iink;

/**
 * Stand-in for the recognition engine's image export callback (part of the Engine stand-in).
 */
public interface IImageDrawer {
}
