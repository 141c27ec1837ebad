package com.norletor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the engines' native futures (SMARTWhiteboardLite, FendeVioProtocol): the stand-in
 * engine does its work at once, so each future is done and a Boolean one reports success.
 */
public class ShadowNativeFutures {

    @Implements(className = "com.norletor.enw.whiteboardlite.NativeFutureBooleanBridge", isInAndroidSdk = false)
    public static class ShadowLiteBooleanFuture {
        @Implementation
        protected static boolean isDone(long nativeHandle) {
            return true;
        }

        @Implementation
        protected static boolean get(long nativeHandle) {
            return true;
        }

        @Implementation
        protected static boolean getWithTimeout(long nativeHandle, long timeout) {
            return true;
        }
    }

    @Implements(className = "com.norletor.enw.whiteboardlite.NativeFutureBridge", isInAndroidSdk = false)
    public static class ShadowLiteFuture {
        @Implementation
        protected static boolean isDone(long nativeHandle) {
            return true;
        }
    }

    @Implements(className = "com.norletor.kappprotocol.core.NativeFutureBooleanBridge", isInAndroidSdk = false)
    public static class ShadowProtocolBooleanFuture {
        @Implementation
        protected static boolean isDone(long handle) {
            return true;
        }

        @Implementation
        protected static boolean get(long handle) {
            return true;
        }

        @Implementation
        protected static boolean getWithTimeout(long handle, long timeOutMillis) {
            return true;
        }
    }
}
