package com.norletor.enw.whiteboardlite;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous workspace facade. Queries and long operations return Futures, while void setters
 * return without reporting completion.
 */
public interface IAsyncWorkspaceLite
{
    IAsyncAnnotationBulkUpdater getAnnotationBulkUpdater();

    Future<Boolean> isSavedListEmpty();

    Future<Integer> getAnnotationCount();

    Future<Boolean> isEmpty();
    Future<Boolean> isDirty();

    // This function indicate if attention is necessary to save the latest changes on the object
    void setIsDirty(boolean isDirty);

    // Display overall bounds
    Future<RectF> getCanvasBounds();
    // Display overall bounds - restricts how much canvas can auto-zoom out for content that exceeds it
    void setCanvasBounds(RectF rect);
    void setCanvasBoundsVisible(boolean visible);

    /**
     * Takes the color as separate channel ints, unlike IFloatingStatusIndicator.setColor, which
     * takes a packed ARGB int.
     */
    void setCanvasBoundsColor(int  r,
                              int  g,
                              int  b);

    void setCanvasBoundsCornerQuality(float quality,
                                      int   diameter_in_pixels);

    /**
     * Both margins are given in percent.
     */
    void setCanvasBoundsZoomedOutVertMargin(float top_margin_in_percent,
                                            float bottom_margin_in_percent);

    void setGridVisibility(boolean visible);

    /// <summary>
    /// Set the background image
    /// </summary>
    Future<Void> setBackgroundImage(Bitmap image);

    Future<Void> clearBackgroundImage();

    /// <summary>
    /// Set the background image blending color
    /// </summary>
    Future<Void> setBackgroundImageBlendingColor(float red, float green, float blue);

    Future<Void> clearBackgroundImageBlendingColor();

    /// <summary>
    /// Set alpha of the background image. Opacity has precedence over blending color
    /// </summary>
    Future<Void> setBackgroundImageOpacity(float opacity);

    // bounds from the current zoomed and panned state
    Future<RectF> getCurrentViewportInCanvasCoordinate();

    /// <summary>
    /// Canvas resource management: suspend stops rendering, resume restarts it.
    /// </summary>
    Future<Void> suspend();
    Future<Void> resume();

    /// <summary>
    /// Serialize the annotations.
    /// </summary>
    Future<String> saveAnnotationCache();

    /// <summary>
    /// Canvas transform state.
    /// </summary>
    Future<String> saveCanvasTransformState();

    /// <summary>
    /// Add\remove viewport changed event listener.
    /// </summary>
    void addViewportChangedEventListener(IViewportChangedEventListener listener);

    /// <summary>
    /// Add\remove viewport changed event listener.
    /// </summary>
    void removeViewportChangedEventListener(IViewportChangedEventListener listener);

    Future<Void> clear();

    Future<Void> clear(boolean cache_display_list);

    /// <summary>
    /// Cancel all pending works in flight
    /// </summary>
    Future<Void> cancelOutstandingOperations();

    /// <summary>
    /// Wait until the pending annotation watch list is empty.
    /// </summary>
    Future<Void> WaitForPendingAnnotationWatchListToEmpty();

    /**
     * The overload taking an anchor zooms about a point given in canvas coordinates.
     */
    void setAbsoluteZoom(float zoom_level);

    void setAbsoluteZoom(PointF anchor_in_canvas_coordinate, float zoom_level);

    Future<Float> getAbsoluteZoom();

    void setViewportRect(float left, float top, float width, float height);

    /**
     * The anchor is in canvas coordinates, not screen coordinates.
     */
    void    zoomCanvas(PointF anchor_in_canvas_coordinate, ZOOM_DIRECTION direction, float factor);

    void    setHorizontalPanOnly(boolean horizontal_pan_only);

    void    zoomAndPanToFitBounds();

    /**
     * Reports whether the view is in the state zoomAndPanToFitBounds produces.
     */
    Future<Boolean> isZoomedToFitBounds();

    void    ignoreOutOfBoundCanvasInput(boolean ignore);

    IFloatingStatusIndicator getFloatingStatusIndicator();

    /**
     * Takes the string produced by saveAnnotationCache.
     */
    Future<Void> restoreAnnotationCache(String content);

    Future<Boolean> canStartInjectingInk();

    void drawCanvasToTexture();

    void drawCanvasToPrimarySurface();

    void setDoubleTapGestureListener(IDoubleTapGestureListener double_tap_gesture_listener);

    void setTapGestureListener(ITapGestureListener tap_gesture_listener);

    void setTapNHoldGestureListener(ITapGestureListener tap_n_hold_gesture_listener);

    Future<Void> restoreAnnotationCache(String content, boolean cache_display_list);

    /// In-memory save and restore of the annotations, without serialization.
    Future<Void> saveAnnotationCacheInMem();
    /**
     * Restores what saveAnnotationCacheInMem stored, without going through a string.
     */
    Future<Void> restoreAnnotationCacheFromMem();

    /**
     * The timeout is counted in the given unit, as in Future.get.
     */
    Future<Void> completeOutstandingUserInput(long time_out, TimeUnit unit);

    /**
     * Takes the string produced by saveCanvasTransformState.
     */
    Future<Void> restoreCanvasTransformState(String content);
}
