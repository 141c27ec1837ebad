package com.norletor.boardtoolid;

import android.view.MotionEvent;

/**
 * Reads the board's tool data out of a MotionEvent.PointerProperties, where it is packed into
 * toolType above the Android tool type: bits 8-15 hold the extended tool type, bits 16-23 the
 * preferred colour index. Plain Android leaves those bits 0, which reads as None.
 * The wrapped object is read at each call, so callers may refill it and read again.
 */
public class PointerProperties {
    private final MotionEvent.PointerProperties _properties;

    public PointerProperties(MotionEvent.PointerProperties properties) {
        _properties = properties;
    }

    public ToolType getExtendedToolType() {
        return ToolType.parseInt((_properties.toolType >> 8) & 0xFF);
    }

    /**
     * Only a contact with an extended tool type carries a colour index.
     */
    public PreferredToolColorIndex getPreferredToolColorIndex() {
        if (getExtendedToolType() == ToolType.None) {
            return PreferredToolColorIndex.None;
        }
        return PreferredToolColorIndex.parseInt((_properties.toolType >> 16) & 0xFF);
    }

    /**
     * The ToolSense data of the contact, or null when it has none. Contacts on this build carry
     * none (Build.SDK_LEVEL() 1).
     */
    public ToolSense getToolSense() {
        return null;
    }
}
