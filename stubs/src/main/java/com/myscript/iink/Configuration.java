package com.myscript.iink;

/**
 * Stand-in for the recognition engine's key/value configuration (part of the Engine stand-in).
 */
public class Configuration {
    Configuration() {
    }

    public void setStringArray(String key, String[] value) {
    }

    public void setString(String key, String value) {
    }

    public void setBoolean(String key, boolean value) {
    }

    public void setNumber(String key, Number value) {
    }
}
