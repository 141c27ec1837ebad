package com.norletor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the whiteboard engine's stroke history (SMARTWhiteboardLite): the history is
 * always valid, since each call of the bridge throws while the engine reports it moved.
 */
@Implements(className = "com.norletor.enw.whiteboardlite.StrokeHistoryBridge", isInAndroidSdk = false)
public class ShadowStrokeHistoryBridge {
    @Implementation
    protected static boolean isValid(long nativeHandle) {
        return true;
    }
}
