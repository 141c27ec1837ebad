package com.norletor.stubs.engine;

import android.content.res.Resources;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the whiteboard engine's settings store (SMARTWhiteboardLite): it keeps what is
 * applied to each settings handle and answers the getters the app reads from it. Unset, the zoom
 * range is 1 to 1, a page is the size of the display and there is one page.
 */
@Implements(className = "com.norletor.enw.whiteboardlite.SettingsBridge", isInAndroidSdk = false)
public class ShadowSettingsBridge {
    private static final Map<Long, Map<String, Object>> settings = new ConcurrentHashMap<>();

    @Implementation
    protected static int applySetting(long nativeHandle, String key, int value) {
        return put(nativeHandle, key, value);
    }

    @Implementation
    protected static int applySetting(long nativeHandle, String key, float value) {
        return put(nativeHandle, key, value);
    }

    @Implementation
    protected static Pair<Float, Float> getZoomRange(long nativeHandle) {
        return new Pair<>(get(nativeHandle, "ZOOM_MINIMUM", 1f), get(nativeHandle, "ZOOM_MAXIMUM", 1f));
    }

    @Implementation
    protected static PointF getCanvasSizePerPage(long nativeHandle) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new PointF(get(nativeHandle, "CANVAS_WIDTH_PER_PAGE", metrics.widthPixels),
                get(nativeHandle, "CANVAS_HEIGHT_PER_PAGE", metrics.heightPixels));
    }

    @Implementation
    protected static int getNumberOfPages(long nativeHandle) {
        return (int) get(nativeHandle, "NUMBER_OF_PAGES", 1);
    }

    // 0 is the engine's code for success.
    private static int put(long nativeHandle, String key, Object value) {
        values(nativeHandle).put(key, value);
        return 0;
    }

    private static float get(long nativeHandle, String key, float unset) {
        Object value = values(nativeHandle).get(key);
        if (value == null) {
            return unset;
        }
        return ((Number) value).floatValue();
    }

    private static Map<String, Object> values(long nativeHandle) {
        return settings.computeIfAbsent(nativeHandle, handle -> new ConcurrentHashMap<>());
    }
}
