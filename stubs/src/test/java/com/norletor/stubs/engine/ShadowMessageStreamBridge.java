package com.norletor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the protocol engine's message stream (FendeVioProtocol): the stream it hands
 * out is empty, so read() is at its end at once instead of returning 0 for ever.
 */
@Implements(className = "com.norletor.kappprotocol.core.MessageStreamBridge", isInAndroidSdk = false)
public class ShadowMessageStreamBridge {
    @Implementation
    protected static int read(long handle) {
        return -1;
    }
}
