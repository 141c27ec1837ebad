package com.norletor.enw.whiteboardlite;

import android.graphics.PointF;
import android.graphics.RectF;

import com.norletor.enw.whiteboardlite.testing.ITestProbes;
import com.norletor.enw.whiteboardlite.tools.IToolChanger;

import java.util.concurrent.TimeUnit;

/**
 * IWorkspaceLite - Interface to the workspace implementation in the NorleTor whiteboard engine
 * <br/>This includes the workspace handling methods, Dealing with the native engine core necessity
 * for an update call by the platform, and other optional methods to extend the functionality of the
 * engine.
 */
public interface IWorkspaceLite {
    /**
     * Get the absolute view zoom.
     * Absolute view zoom - default zoom is set to correlate one inch on your screen to one inch canvas unit
     *
     * @return the current absolute zoom level
     */
    float getAbsoluteZoom();

    /**
     * Set the absolute view zoom.
     *
     * @param newZoom the new absolute zoom level
     */
    void setAbsoluteZoom(float newZoom);

    /**
     * Set the absolute zoom at a given point on the screen
     *
     * @param screenCoord the screen coordinates of the anchor point.
     * @param newZoom     the new absolute zoom level
     */
    void setAbsoluteZoom(PointF screenCoord, float newZoom);

    /**
     * Get the canvas bounds.
     * Canvas is the logical region in the canvas coordinate that are considered the drawable region.
     *
     * @return the boundaries of the drawable area
     */
    RectF getCanvasBounds();

    /**
     * Set the canvas bounds
     *
     * @param newBounds the new boundaries of the new drawable area
     */
    void setCanvasBounds(RectF newBounds);

    /**
     * Set the viewport location and size.
     * When the viewport is updated, the anchor point is adjusted to keep the current center of view.
     * <p/>The top and the left parameters adjust the anchor point such that the distance from the
     * viewport top and left respectively is kept. If you do not wish to affect the location of
     * previous content, please set both them to zero.
     *
     * @param newTop    the offset from the top
     * @param newLeft   the offset from the left
     * @param newBottom the offset in pixels from the bottom
     * @param newRight  the offset in pixels from the right
     */
    void setViewportRect(float newTop, float newLeft, float newBottom, float newRight);

    /**
     * Zoom and pan to fit canvas boundaries.
     * Change the current zoom to view the canvas boundaries rectangle instead of the canvas coordinate
     */
    void zoomAndPanToFitBounds();

    /**
     * Query whether the view is zoomed to fit the canvas boundaries
     *
     * @return True if the user is viewing the whole canvas bounds area
     */
    boolean isZoomedToFitBounds();

    /**
     * Perform a single update.
     */
    void presentCanvas();

    /**
     * Suspend canvas update loop.
     * Used for letting the engine release its update thread handler
     */
    void suspend();

    /**
     * Resume canvas update loop.
     * Used for resuming the update thread handler after it was suspended.
     * Should only be invoked on a suspended canvas.
     */
    void resume();

    /**
     * Get the current viewport location in canvas coordinates.
     *
     * @return A rectangle containing the viewport boundaries in canvas coordinates
     */
    RectF getCurrentViewportInCanvasCoordinate();

    /**
     * Abort the updating of the screen.
     * Cancels any pending updates and the update loop thread
     */
    void cancelOutstandingOperations();

    /**
     * Zoom layer around a given screen coordinate
     *
     * @param screenCoord     the anchor point
     * @param zoomDirection is the zoom to angular direction (zoom in / out / none(neutral))
     * @param zoomFactor    the factor expressing how much to zoom
     */
    void zoomCanvas(PointF screenCoord, ZOOM_DIRECTION zoomDirection, float zoomFactor);

    /**
     * Register a listener for canvas drawing events
     *
     * @param listener the draw canvas listener
     */
    void setDrawCanvasListener(IDrawCanvasListener listener);

    /**
     * Register an observer that will be notified when viewport changed events occur
     *
     * @param observer The instance of the IViewportChangedEventListener to be attached to the event.
     */
    void addViewportChangedEventListener(IViewportChangedEventListener observer);

    /**
     * Remove the registration for the viewport change event
     *
     * @param observer The instance of the IViewportChangedEventListener that was previously attached
     *                 to the event.
     */
    void removeViewportChangedEventListener(IViewportChangedEventListener observer);

    /**
     * Obtain the InputSink instance, allowing the caller stream input to the workspace.
     *
     * @return the input sink of the workspace
     */
    IInputSink getInputSink();

    /**
     * Get the workspace navigator
     *
     * @return the workspace navigator interface
     */
    IWorkspaceNavigator getWorkspaceNavigator();

    /**
     * Clear the workspace content.
     * clearing a canvas may affect also some relevant internal states depending on the canvas context.
     * For example clearing the undo/redo state or resetting to relevant zoom level, etc...
     */
    void clear();

    /**
     * Clear the workspace content.
     *
     * @param keepGridProperties whether or not retain the grid state
     */
    void clear(boolean keepGridProperties);

    /**
     * Future to indicate when the scheduler completes processing all stroke injection operations that were perform
     * up till the point of calling this method.
     *
     * @param timeOut  timeout period
     * @param timeUnit timeout time unit
     */
    void completeOutstandingUserInput(long timeOut, TimeUnit timeUnit);

    /**
     * Set the Grid visibility
     *
     * @param gridVisibility is the grid visibility
     */
    void setGridVisibility(boolean gridVisibility);

    /**
     * Register an event listener for handling canvas double tap events
     *
     * @param listener Listener that will be notified when canvas double tap event occur
     */
    void setDoubleTapGestureListener(IDoubleTapGestureListener listener);

    /**
     * Register an event listener for handling canvas tap events
     *
     * @param listener Listener that will be notified when canvas tap event occur
     */
    void setTapGestureListener(ITapGestureListener listener);

    /**
     * Register an event listener for handling canvas tap  n hold events
     *
     * @param listener Listener that will be notified when canvas tap and hold event occur
     */
    void setTapNHoldGestureListener(ITapGestureListener listener);

    /**
     * Adding a background image for the canvas
     *
     * @param img A bridge class to the OS native object holding the image
     */
    void setBackgroundImage(BitmapBridge img);

    /**
     * Set the opacity of the background image
     *
     * @param opacity Value between 0 (0% opaque) and 1 (100% opaque)
     */
    void setBackgroundImageOpacity(float opacity);

    /**
     * Clear the background image
     */
    void clearBackgroundImage();

    /**
     * Set the background image blending color
     */
    void setBackgroundImageBlendingColor(float r, float g, float b);

    /**
     * Clear the background image blending color
     */
    void clearBackgroundImageBlendingColor();

    /**
     * Ignore all inking done outside of the canvas bounds, when true
     *
     */
    void ignoreOutOfBoundCanvasInput(boolean ignore);

    /**
     * Get the annotation bulk updater, enabling bulk update operations on all/selected annotations.
     * Exit bulk update operations will refresh the display
     *
     * @return An IAnnotationBulkUpdater interface pointer
     */
    IAnnotationBulkUpdater getAnnotationBulkUpdater();

    /**
     * Get the number of annotations in the active layer
     *
     * @return Number of annotations
     */
    int getAnnotationCount();

    /**
     * Get the annotation cache and return as an encoded string
     *
     * @return Cached annotation as an encoded string
     */
    String saveAnnotationCache();

    /**
     * Set and loads target canvas with an annotation cache given.
     *
     * @param annotationCache cache previously saved using saveAnnotationCache()
     */
    void restoreAnnotationCache(String annotationCache);

    /**
     * Set and loads target canvas with an annotation cache given.
     *
     * @param annotationCache          cache previously saved using saveAnnotationCache()
     * @param replaceExistingBoardData - If true, the replace existing annotation in the target canvas by new one (clear and load annotations)
     */
    void restoreAnnotationCache(String annotationCache, boolean replaceExistingBoardData);

    /**
     * Save canvas transformation state
     *
     * @return String containing transformation state
     */
    String saveCanvasTransformState();

    /**
     * Return the canvas transformation state to what it was before
     *
     * @param state The JSON string containing the location of the canvas
     */
    void restoreCanvasTransformState(String state);

    /**
     * Save the current annotation to memory, so it can be restore after various engine interruption e.g. opacity change, grid visibilty, etc.
     */
    void saveAnnotationCacheInMem();

    /**
     * Restore annotation that were previously saved
     */
    void restoreAnnotationCacheFromMem();

    /**
     * Return true if the queue of outstanding undo/redo saved to memory is empty and no other memory states were saved.
     *
     * @return true if the queue is empty
     */
    boolean isSavedListEmpty();

    /**
     * Wait for the pending annotation watch list to become empty.
     */
    void WaitForPendingAnnotationWatchListToEmpty();

    /**
     * Get the pointer to the toolChanger
     */
    IToolChanger getToolChanger();

    /**
     * get the handler to toolChanger2 in native
     */
    long getToolChanger2NativeHandle();

    /**
     * Constraint horizontal panning to canvas bounds
     *
     * @param ena Ture for enable, false for disable.
     */
    void setHorizontalPanOnly(boolean ena);

    /**
     * Set canvas bounds color
     *
     * @param r R color value
     * @param g G color value
     * @param b B color value
     */
    void setCanvasBoundsColor(int r, int g, int b);

    /**
     * Set whether the canvas bounds are drawn. Their color and corner marks are set separately, by
     * setCanvasBoundsColor and setCanvasBoundsCornerQuality.
     */
    void setCanvasBoundsVisible(boolean isVisible);

    /**
     * Draw canvas to the offscreen texture
     */
    void drawCanvasToTexture();

    /**
     * Draw canvas to the screen
     */
    void drawCanvasToPrimarySurface();

    /**
     * Set the canvas dirty flag directly. isDirty() reports this flag, so clearing it marks the
     * canvas as needing no refresh.
     */
    void setIsDirty(boolean ena);

    /**
     * Check if canvas is dirty and need refresh
     */
    boolean isDirty();

    /**
     * Check if annotation layer is empty
     */
    boolean isEmpty();

    /**
     * Set canvas bounds margin for zoom out manipulation.
     *
     * @param top    Top margin
     * @param bottom Bottom margin
     */
   void setCanvasBoundsZoomedOutVertMargin(float top, float bottom);

    /**
     * Set canvas bounds corner quality
     *
     * @param length The length of the corner marks
     * @param width  Corner marks thickness
     */
    void setCanvasBoundsCornerQuality(float length, int width);

    /**
     * Get the floating status indicator interface of this workspace.
     */
    IFloatingStatusIndicator getFloatingStatusIndicator();

    /**
     * Obtain the last redrawRect
     */
    RectF getLastRedrawRect();

    /**
     * Returns if the engine is in stroke inject mode and can be hold off.
     * Stroke injection should be hold off if currently the engine is in the middle of input handling.
     * Calling this function may alter the state of the query... So it should be called only once,
     * and it should not be called if you are not intented to use it.
     *
     */
    boolean canStartInjectingInk();

    /**
     * Gets the testing interface.
     * The interface of the Engine that enables testing of the engine. Not for use by the caller.
     *
     * @return the testing interface
     */
    public ITestProbes getTestProbes();
}
