package com.myscript.iink;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the recognition engine's key/value configuration (part of the Engine stand-in).
 */
public class Configuration {
    private final Map<String, Object> values = new HashMap<>();

    Configuration() {
    }

    public void setStringArray(String key, String[] value) {
        values.put(key, value.clone());
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }

    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void setNumber(String key, Number value) {
        values.put(key, value);
    }
}
