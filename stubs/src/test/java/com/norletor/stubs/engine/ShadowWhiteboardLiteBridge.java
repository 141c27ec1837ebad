package com.norletor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the whiteboard engine (SMARTWhiteboardLite) where it hands out its settings: each
 * whiteboard gets a settings handle of its own, so ShadowSettingsBridge keeps their values apart.
 */
@Implements(className = "com.norletor.enw.whiteboardlite.WhiteboardLiteBridge", isInAndroidSdk = false)
public class ShadowWhiteboardLiteBridge {
    private static final AtomicLong lastSettingsHandle = new AtomicLong();

    @Implementation
    protected static long getSettings(long nativeHandle) {
        return lastSettingsHandle.incrementAndGet();
    }
}
