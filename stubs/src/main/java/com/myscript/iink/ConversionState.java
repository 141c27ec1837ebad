package com.myscript.iink;

/**
 * Stand-in for the recognition engine's conversion targets (part of the Engine stand-in).
 */
public enum ConversionState {
    DIGITAL_EDIT
}
