package com.norletor.settingsprovider;

/**
 * A setting field as the provider publishes it: an ID and the type of its value.
 */
public abstract class FieldInfo {

    public enum Type {
        Number,
        Boolean,
        String,
        Choice,
        Action;

        /**
         * An Action field is only triggered, so it holds no value.
         */
        public boolean hasValue() {
            return this != Action;
        }
    }

    private final String id;
    private final Type type;

    protected FieldInfo(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getID() {
        return id;
    }

    public Type getType() {
        return type;
    }
}
