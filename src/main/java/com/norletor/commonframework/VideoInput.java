package com.norletor.commonframework;

import java.util.HashMap;
import java.util.Map;

/**
 * A video input of the board by its int code. There is one instance per code, so inputs compare
 * with ==.
 */
public final class VideoInput {
    private static final Map<Integer, VideoInput> sInputs = new HashMap<>();

    public static final VideoInput NONE = valueOf(-1);

    private final int mValue;

    private VideoInput(int value) {
        mValue = value;
    }

    public static VideoInput valueOf(int value) {
        synchronized (sInputs) {
            VideoInput input = sInputs.get(value);
            if (input == null) {
                input = new VideoInput(value);
                sInputs.put(value, input);
            }
            return input;
        }
    }

    public int getValue() {
        return mValue;
    }
}
