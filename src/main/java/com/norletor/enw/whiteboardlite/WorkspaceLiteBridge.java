/*
 * Wraps a native workspace behind IWorkspaceLite. The constructor turns an existing native
 * workspace handle into this bridge's own handle, and almost every method passes that handle and
 * its arguments to a static native call. Some methods reshape arguments on the way: a RectF
 * becomes left/top/width/height, a PointF becomes x and y, and a TimeUnit timeout becomes
 * milliseconds. Sub-bridges for input, tools, navigation, test probes, status indicator and bulk
 * updates are built on first request and cached in fields, and dispose releases each cached one
 * before freeing the workspace handle. WorkspaceViewRenderer drives drawing through
 * drawCanvasToPrimarySurface, presentCanvas, getLastRedrawRect and setViewportRect.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.norletor.enw.whiteboardlite.testing.ITestProbes;
import com.norletor.enw.whiteboardlite.tools.IToolChanger;

import java.util.concurrent.TimeUnit;

// Java side of the native workspace; owns the sub-bridges created from it
class WorkspaceLiteBridge implements IWorkspaceLite
{
    /**
     * Tag for every log line written by this bridge; WorkspaceViewRenderer declares its own field
     * with the same text.
     */
    static String LOG_TAG = "WhiteboardLite";

    /**
     * Handle returned by createNativeHandle and passed to every native call; dispose sets it to 0
     * after freeing it, so a second dispose skips the free.
     */
    private long _nativeHandle;

    /**
     * Sub-bridges built on first request; null means not yet requested or already released by
     * dispose.
     */
    private InputSinkBridge _inputSink;
    private ToolChangerBridge _toolChanger;
    /**
     * Raw native handle cached by getToolChanger2NativeHandle; 0 means it has not been fetched
     * yet.
     */
    private long _toolChanger2NativeHandle;
    private WorkspaceNavigatorBridge _workspaceNavigator;
    private TestProbesBridge _testProbes;
    private FloatingStatusIndicatorBridge _floatingStatusIndicator;
    private AnnotationBulkUpdaterBridge _annotationBulkUpdater;

    // Creates the native bridge from a handle to an existing native workspace
    public WorkspaceLiteBridge(long nativeHandle)
    {
        _nativeHandle = createNativeHandle(nativeHandle);
    }

    /**
     * Releases the cached sub-bridges first and the workspace's own handle last, so no sub-bridge
     * built from that handle is disposed after the handle is freed. Each field is nulled or zeroed
     * as it is released, so a repeated call, such as an explicit dispose followed by finalize,
     * does nothing.
     */
    public void dispose()
    {
        if (DebugLogging.enabled())
        {
            // The handle is printed in hexadecimal, so a handle of 255 appears as 0xFF.
            Log.d(LOG_TAG, String.format("Disposing WorkspaceLiteBridge, native handle: 0x%X", _nativeHandle));
        }
        if (_inputSink != null)
        {
            _inputSink.dispose();
            _inputSink = null;
        }
        if (_toolChanger != null)
        {
            _toolChanger.dispose();
            _toolChanger = null;
        }
        if (_testProbes != null)
        {
            _testProbes.dispose();
            _testProbes = null;
        }
        if (_floatingStatusIndicator != null)
        {
            _floatingStatusIndicator.dispose();
            _floatingStatusIndicator = null;
        }
        if (_annotationBulkUpdater != null)
        {
            _annotationBulkUpdater.dispose();
            _annotationBulkUpdater = null;
        }
        if (_workspaceNavigator != null)
        {
            _workspaceNavigator.dispose();
            _workspaceNavigator = null;
        }
        if (_nativeHandle != 0)
        {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    /**
     * Lets garbage collection release the native resources of a bridge that was never disposed;
     * after an explicit dispose this finds everything released and does nothing.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        dispose();
    }

    /**
     * Built from the workspace handle on the first call; later calls return the same instance
     * until dispose clears the field.
     */
    @Override
    public IInputSink getInputSink()
    {
        if (_inputSink == null)
        {
            _inputSink = new InputSinkBridge(_nativeHandle);
        }
        return _inputSink;
    }

    @Override
    public IToolChanger getToolChanger()
    {
        if (_toolChanger == null)
        {
            _toolChanger = new ToolChangerBridge(_nativeHandle);
        }
        return _toolChanger;
    }

    /**
     * Unlike the other accessors this returns a bare native handle, not a Java wrapper. A native
     * result of 0 is not cached, so the native lookup runs again on the next call.
     */
    @Override
    public long getToolChanger2NativeHandle()
    {
        if(_toolChanger2NativeHandle == 0){
            _toolChanger2NativeHandle = getToolChanger2(_nativeHandle);
        }
        return _toolChanger2NativeHandle;
    }

    @Override
    public IWorkspaceNavigator getWorkspaceNavigator(){
        if (_workspaceNavigator == null){
            _workspaceNavigator = new WorkspaceNavigatorBridge((_nativeHandle));
        }
        return _workspaceNavigator;
    }

    @Override
    public ITestProbes getTestProbes()
    {
        if (_testProbes == null)
        {
            // Test probes are built from a handle obtained from the native workspace, whereas the
            // other sub-bridges are built directly from _nativeHandle.
            long testProbesHandle = getTestProbes(_nativeHandle);
            _testProbes = new TestProbesBridge(testProbesHandle);
        }
        return _testProbes;
    }

    @Override
    public IFloatingStatusIndicator getFloatingStatusIndicator()
    {
        if (_floatingStatusIndicator == null)
        {
            _floatingStatusIndicator = new FloatingStatusIndicatorBridge(_nativeHandle);
        }
        return _floatingStatusIndicator;
    }

    @Override
    public IAnnotationBulkUpdater getAnnotationBulkUpdater()
    {
        if (_annotationBulkUpdater == null)
        {
            _annotationBulkUpdater = new AnnotationBulkUpdaterBridge((_nativeHandle));
        }
        return _annotationBulkUpdater;
    }

    /**
     * Each setter passes the listener straight to native code; tap and tap-and-hold take the same
     * listener interface but reach different native entry points.
     */
    @Override
    public void setDrawCanvasListener(IDrawCanvasListener listener)
    {
        setDrawCanvasListener(_nativeHandle, listener);
    }

    @Override
    public void setTapGestureListener(ITapGestureListener listener)
    {
        setTapGestureListener(_nativeHandle, listener);
    }

    @Override
    public void setTapNHoldGestureListener(ITapGestureListener listener)
    {
        setTapNHoldGestureListener(_nativeHandle, listener);
    }


    @Override
    public void setDoubleTapGestureListener(IDoubleTapGestureListener listener)
    {
        setDoubleTapGestureListener(_nativeHandle, listener);
    }

    /**
     * Viewport listeners use an add/remove pair, whereas each gesture listener above has a single
     * setter.
     */
    @Override
    public void addViewportChangedEventListener(IViewportChangedEventListener listener)
    {
        addViewportChangedEventListener(_nativeHandle, listener);
    }

    @Override
    public void removeViewportChangedEventListener(IViewportChangedEventListener listener)
    {
        removeViewportChangedEventListener(_nativeHandle, listener);
    }

    @Override
    public RectF getCurrentViewportInCanvasCoordinate()
    {
        return getCurrentViewportInCanvasCoordinate(_nativeHandle);
    }

    /**
     * Takes edges, not a size: WorkspaceViewRenderer passes (0, 0, width, height) on each surface
     * change, so a 1080x1920 surface gives right 1080 and bottom 1920.
     */
    @Override
    public void setViewportRect(float left, float top, float right, float bottom)
    {
        setViewportRect(_nativeHandle, left, top, right, bottom);
    }

    @Override
    public void zoomAndPanToFitBounds()
    {
        zoomAndPanToFitBounds(_nativeHandle);
    }

    @Override
    public boolean isZoomedToFitBounds() { return isZoomedToFitBounds(_nativeHandle); }


    /**
     * Converts the edge-based RectF to origin plus size, so RectF(10, 20, 110, 70) is sent as left
     * 10, top 20, width 100, height 50. bounds must not be null.
     */
    @Override
    public void setCanvasBounds(RectF bounds)
    {
        setCanvasBounds(_nativeHandle, bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    @Override
    public void setCanvasBoundsZoomedOutVertMargin(float zoomedOutTopMargin, float zoomedOutBottomMargin)
    {
        setCanvasBoundsZoomedOutVertMargin(_nativeHandle, zoomedOutTopMargin, zoomedOutBottomMargin);
    }

    @Override
    public void setCanvasBoundsColor(int color1, int color2, int color3)
    {
        setCanvasBoundsColor(_nativeHandle, color1, color2, color3);
    }

    @Override
    public void setCanvasBoundsCornerQuality(float cornerRadius, int cornerQuality)
    {
        setCanvasBoundsCornerQuality(_nativeHandle, cornerRadius, cornerQuality);
    }

    @Override
    public void setCanvasBoundsVisible(boolean visible)
    {
        setCanvasBoundsVisible(_nativeHandle, visible);
    }

    @Override
    public void setHorizontalPanOnly(boolean horizontalPanOnly)
    {
        setHorizontalPanOnly(_nativeHandle, horizontalPanOnly);
    }

    @Override
    public RectF getCanvasBounds()
    {
        return getCanvasBounds(_nativeHandle);
    }

    @Override
    public void ignoreOutOfBoundCanvasInput(boolean disableOutOfBoundCanvasInput)
    {
        ignoreOutOfBoundCanvasInput(_nativeHandle, disableOutOfBoundCanvasInput);
    }

    @Override
    public void setGridVisibility(boolean gridVisible)
    {
        setGridVisibility(_nativeHandle, gridVisible);
    }

    @Override
    public boolean isDirty() {return isDirty(_nativeHandle);}

    @Override
    public void setIsDirty(boolean isDirty) { setIsDirty(_nativeHandle, isDirty); }

    @Override
    public boolean isEmpty(){
        return isEmpty(_nativeHandle);
    }

    /**
     * Called from WorkspaceViewRenderer.onDrawFrame on the GL thread, once per frame.
     */
    @Override
    public void drawCanvasToPrimarySurface()
    {
        drawCanvasToPrimarySurface(_nativeHandle);
    }

    /**
     * Reached through the renderer's ModeSwitcher.ICanvasPresenter implementation;
     * getLastRedrawRect likewise backs its IRedrawRectProvider.
     */
    @Override
    public void presentCanvas(){
        presentCanvas(_nativeHandle);
    }

    @Override
    public void drawCanvasToTexture()
    {
        drawCanvasToTexture(_nativeHandle);
    }

    @Override
    public RectF getLastRedrawRect()
    {
        return getLastRedrawRect(_nativeHandle);
    }

    @Override
    public void zoomCanvas(PointF pt, ZOOM_DIRECTION zoomDirection, float factor)
    {
        // Chooses the native entry by direction and passes the point's x and y with the factor. A
        // null direction matches neither branch and does nothing, and pt is read only inside a
        // branch.
        if (zoomDirection == ZOOM_DIRECTION.ZOOM_IN)
            zoomInCanvas(_nativeHandle, pt.x, pt.y, factor);
        else if (zoomDirection == ZOOM_DIRECTION.ZOOM_OUT)
            zoomOutCanvas(_nativeHandle, pt.x, pt.y, factor);
    }

    @Override
    public float getAbsoluteZoom()
    {
        return getAbsoluteZoom(_nativeHandle);
    }

    @Override
    public void setAbsoluteZoom(float zoom){
        // The overload without a point forwards to setAbsoluteZoom1; the overload with a point
        // forwards to setAbsoluteZoom2 with the point split into x and y.
        setAbsoluteZoom1(_nativeHandle, zoom);
    }

    @Override
    public void setAbsoluteZoom(PointF pt, float zoom) {
        setAbsoluteZoom2(_nativeHandle, pt.x, pt.y, zoom);
    }

    @Override
    public String saveCanvasTransformState()
    {
        return saveCanvasTransformState(_nativeHandle);
    }

    @Override
    public void restoreCanvasTransformState(String canvasState)
    {
        restoreCanvasTransformState(_nativeHandle, canvasState);
    }

    @Override
    public String saveAnnotationCache()
    {
        return saveAnnotationCache(_nativeHandle);
    }

    /**
     * The one-argument overload passes true for serializedByWorkspace.
     */
    @Override
    public void restoreAnnotationCache(String annotationCache)
    {
        restoreAnnotationCache(_nativeHandle, annotationCache, true);
    }

    @Override
    public void restoreAnnotationCache(String annotationCache, boolean serializedByWorkspace)
    {
        restoreAnnotationCache(_nativeHandle, annotationCache, serializedByWorkspace);
    }

    /**
     * Unlike saveAnnotationCache and restoreAnnotationCache, this in-memory pair passes no data
     * across to Java.
     */
    @Override
    public void saveAnnotationCacheInMem(){
        saveAnnotationCacheInMem(_nativeHandle);
    }

    @Override
    public void restoreAnnotationCacheFromMem(){
        restoreAnnotationCacheFromMem(_nativeHandle);
    }

    @Override
    public boolean isSavedListEmpty(){
        return isSavedListEmpty(_nativeHandle);
    }

    /**
     * Blocks the calling thread until native reports the list empty or the thread is interrupted,
     * with no timeout. The list is
     * reset first, so only annotations pending after the reset are awaited.
     */
    @Override
    public void WaitForPendingAnnotationWatchListToEmpty(){
        resetPendingAnnotationWatchList(_nativeHandle);
        // The first check runs straight after the reset, so a list that is already empty returns
        // without sleeping.
        Boolean hasListEmpted = hasPendingAnnotationWatchListEmptied(_nativeHandle);
        while(!hasListEmpted){
            try {
                // Polls every 500 ms, so the method can return up to about 500 ms after the list
                // actually empties.
                Thread.sleep(500);
            }catch (InterruptedException e){
                // An interrupt is logged, the interrupt flag is restored and waiting stops.
                Log.d(LOG_TAG, "WaitForPendingAnnotationWatchListToEmpty was interrupted - exception", e);
                Thread.currentThread().interrupt();
                return;
            }
            hasListEmpted = hasPendingAnnotationWatchListEmptied(_nativeHandle);
        }
    }

    @Override
    public boolean canStartInjectingInk()
    {
        return canStartInjectingInk(_nativeHandle);
    }

    @Override
    public void suspend()
    {
        suspend(_nativeHandle);
    }

    @Override
    public void resume()
    {
        resume(_nativeHandle);
    }

    @Override
    public void setBackgroundImage(BitmapBridge image)
    {
        setBackgroundImage(_nativeHandle, image);
    }

    @Override
    public void setBackgroundImageOpacity(float backgroundImageOpacity)
    {
        setBackgroundImageOpacity(_nativeHandle, backgroundImageOpacity);
    }

    @Override
    public void setBackgroundImageBlendingColor(float red, float green, float blue)
    {
        setBackgroundImageBlendingColor(_nativeHandle, red, green, blue);
    }

    @Override
    public void clearBackgroundImageBlendingColor()
    {
        clearBackgroundImageBlendingColor(_nativeHandle);
    }

    @Override
    public void clearBackgroundImage()
    {
        clearBackgroundImage(_nativeHandle);
    }

    @Override
    public void clear()
    {
        clear(_nativeHandle);
    }

    @Override
    public void clear(boolean undoable)
    {
        // The boolean overload goes to clearWithParam; the no-argument clear calls a separate
        // native entry rather than supplying a default value.
        clearWithParam(_nativeHandle, undoable);
    }

    @Override
    public void cancelOutstandingOperations()
    {
        cancelOutstandingOperations(_nativeHandle);
    }

    @Override
    public int getAnnotationCount()
    {
        return getAnnotationCount(_nativeHandle);
    }

    @Override
    public void completeOutstandingUserInput(long timeout, TimeUnit timeUnit)
    {
        // Converts the timeout to milliseconds before the native call: 2 SECONDS becomes 2000, and
        // 1500 MICROSECONDS truncates to 1. TimeUnit.toMillis saturates at Long.MAX_VALUE rather
        // than overflowing.
        long millis = timeUnit.toMillis(timeout);
        completeOutstandingUserInput(_nativeHandle, millis);
    }

    /**
     * Every native entry is static and takes a handle as its first argument, so this object
     * carries no native state beyond the handles held in its fields.
     */
    private static native long   createNativeHandle(long nativeHandle);
    private static native void   freeNativeHandle(long nativeHandle);

    /**
     * These two return further native handles rather than performing an action; getToolChanger2's
     * result is handed out raw, while getTestProbes's result is wrapped in TestProbesBridge.
     */
    private static native long   getToolChanger2(long nativeHandle);
    private static native long   getTestProbes(long nativeHandle);

    private static native void   setDrawCanvasListener(long nativeHandle, IDrawCanvasListener listener);
    private static native void   setTapGestureListener(long nativeHandle, ITapGestureListener listener);
    private static native void   setTapNHoldGestureListener(long nativeHandle, ITapGestureListener listener);
    private static native void   setDoubleTapGestureListener(long nativeHandle, IDoubleTapGestureListener listener);
    private static native void   addViewportChangedEventListener(long nativeHandle, IViewportChangedEventListener listener);
    private static native void   removeViewportChangedEventListener(long nativeHandle, IViewportChangedEventListener listener);
    private static native RectF  getCurrentViewportInCanvasCoordinate(long nativeHandle);
    private static native void   setViewportRect(long nativeHandle, float left, float top, float right, float bottom);

    private static native void   zoomAndPanToFitBounds(long nativeHandle);

    private static native boolean isZoomedToFitBounds(long nativeHandle);

    private static native void   setCanvasBounds(long nativeHandle, float left, float top, float width, float height);
    private static native void   setCanvasBoundsZoomedOutVertMargin(long nativeHandle, float zoomedOutTopMargin, float zoomedOutBottomMargin);
    private static native void   setCanvasBoundsColor(long nativeHandle, int color1, int color2, int color3);
    private static native void   setCanvasBoundsCornerQuality(long nativeHandle, float cornerRadius, int cornerQuality);
    private static native void   setCanvasBoundsVisible(long nativeHandle, boolean isVisible);
    private static native void   setHorizontalPanOnly(long nativeHandle, boolean horizontalPanOnly);
    private static native RectF  getCanvasBounds(long nativeHandle);
    private static native void   ignoreOutOfBoundCanvasInput(long nativeHandle, boolean disableOutOfBoundInput);

    private static native void   setGridVisibility(long nativeHandle, boolean isVisible);

    private static native boolean isDirty(long nativeHandle);
    private static native void setIsDirty(long nativeHandle, boolean isDirty);

    private static native boolean isEmpty(long nativeHandle);

    private static native void   drawCanvasToPrimarySurface(long nativeHandle);
    private static native void   presentCanvas(long nativeHandle);
    private static native void   drawCanvasToTexture(long nativeHandle);
    private static native RectF  getLastRedrawRect(long nativeHandle);


    private static native void   zoomInCanvas(long nativeHandle, float x, float y, float zoomFactor);
    private static native void   zoomOutCanvas(long nativeHandle, float x, float y, float zoomFactor);
    private static native float  getAbsoluteZoom(long nativeHandle);
    private static native void setAbsoluteZoom1(long nativeHandle, float absoluteZoom);
    private static native void setAbsoluteZoom2(long nativeHandle, float x, float y, float absoluteZoom);
    private static native String saveCanvasTransformState(long nativeHandle);
    private static native void   restoreCanvasTransformState(long nativeHandle, String canvasState);
    private static native String saveAnnotationCache(long nativeHandle);
    private static native void   restoreAnnotationCache(long nativeHandle, String annotationCache, boolean serializedByWorkspace);
    private static native void   saveAnnotationCacheInMem(long nativeHandle);
    private static native void   restoreAnnotationCacheFromMem(long nativeHandle);
    private static native boolean isSavedListEmpty(long nativeHandle);
    private static native void   resetPendingAnnotationWatchList(long nativeHandle);
    private static native boolean hasPendingAnnotationWatchListEmptied(long nativeHandle);
    private static native boolean canStartInjectingInk(long nativeHandle);
    private static native void   suspend(long nativeHandle);
    private static native void   resume(long nativeHandle);
    private static native void   setBackgroundImage(long nativeHandle, BitmapBridge image);
    private static native void   setBackgroundImageOpacity(long nativeHandle, float backgroundImageOpacity);
    private static native void   setBackgroundImageBlendingColor(long nativeHandle, float red, float green, float blue);
    private static native void   clearBackgroundImageBlendingColor(long nativeHandle);
    private static native void   clearBackgroundImage(long nativeHandle);
    private static native void   clear(long nativeHandle);
    private static native void   clearWithParam(long nativeHandle, boolean undoable);
    private static native void   cancelOutstandingOperations(long nativeHandle);
    private static native int    getAnnotationCount(long nativeHandle);
    private static native void   completeOutstandingUserInput(long nativeHandle, long milliseconds);
}
