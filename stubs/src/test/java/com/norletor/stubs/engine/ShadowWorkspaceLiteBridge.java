package com.norletor.stubs.engine;

import android.content.res.Resources;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the whiteboard engine's workspace (SMARTWhiteboardLite) where its default answers
 * would hang or crash the app: nothing stays pending, ink may always be injected, and each
 * workspace's viewport and canvas bounds are the last ones set (the display until then), at zoom 1
 * with no pan.
 */
@Implements(className = "com.norletor.enw.whiteboardlite.WorkspaceLiteBridge", isInAndroidSdk = false)
public class ShadowWorkspaceLiteBridge {
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, RectF> viewports = new ConcurrentHashMap<>();
    private static final Map<Long, RectF> canvasBounds = new ConcurrentHashMap<>();

    @Implementation
    protected static long createNativeHandle(long nativeHandle) {
        return lastHandle.incrementAndGet();
    }

    @Implementation
    protected static boolean hasPendingAnnotationWatchListEmptied(long nativeHandle) {
        return true;
    }

    @Implementation
    protected static boolean canStartInjectingInk(long nativeHandle) {
        return true;
    }

    @Implementation
    protected static void setViewportRect(long nativeHandle, float left, float top, float right, float bottom) {
        viewports.put(nativeHandle, new RectF(left, top, right, bottom));
    }

    @Implementation
    protected static RectF getCurrentViewportInCanvasCoordinate(long nativeHandle) {
        return copyOrDisplay(viewports.get(nativeHandle));
    }

    @Implementation
    protected static void setCanvasBounds(long nativeHandle, float left, float top, float width, float height) {
        canvasBounds.put(nativeHandle, new RectF(left, top, left + width, top + height));
    }

    @Implementation
    protected static RectF getCanvasBounds(long nativeHandle) {
        return copyOrDisplay(canvasBounds.get(nativeHandle));
    }

    private static RectF copyOrDisplay(RectF rect) {
        if (rect != null) {
            return new RectF(rect);
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new RectF(0, 0, metrics.widthPixels, metrics.heightPixels);
    }
}
