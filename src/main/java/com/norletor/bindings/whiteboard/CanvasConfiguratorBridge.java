/*
 * Defers canvas, bounds, zoom, momentum and animation settings for a native whiteboard object.
 * Every public setter builds a FutureTask whose Callable calls a static native with the stored
 * handle, hands it to the runner's executeOnWhiteboardThread, and returns it at once as a
 * Future<Void>. The native call happens when the runner runs the task, so callers who need a
 * change in place must wait on get(). get() also rethrows any exception from the task, wrapped in
 * ExecutionException. The handle is read when each task runs, so it must stay live until the
 * queued futures finish.
 */
package com.norletor.bindings.whiteboard;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.norletor.bindings.cwbdocument.Animation.EasingFunctionID;
import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class CanvasConfiguratorBridge implements ICanvasConfigurator {
    /**
     * Takes ownership of the handle, which dispose or finalization will free. The runner is not
     * checked; a null runner makes each setter throw NullPointerException when it tries to queue
     * its task.
     */
    public CanvasConfiguratorBridge(long nativeHandle, IWhiteboardMethodRunner whiteboardMethodRunner) {
        _nativeHandle = nativeHandle;
        _whiteboardMethodRunner = whiteboardMethodRunner;
    }

    /**
     * Frees the handle if the owner never called dispose; because dispose zeroes the field,
     * running both does no harm.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    /**
     * Releases the native object only once. A task still queued after this will read the zeroed
     * handle, because each Callable reads _nativeHandle when it runs rather than when it was
     * created.
     */
    public void dispose() {
        if(_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    /**
     * These static natives back the public setters. Each takes the handle first, so inside the
     * anonymous Callables overload resolution picks them over the public methods of the same name.
     */
    private static native void freeNativeHandle(long nativeHandle);
    private static native void setBoundsOutsideBackgroundColor(long nativeHandle, int red, int green, int blue);
    private static native void setBoundsZoomedOutVertMargin(long nativeHandle, float top_margin, float bot_margin);
    private static native void setBoundsCornerQuality(long nativeHandle, float radius, int cyclesPerQuadrant);
    private static native void setBounds(long nativeHandle, float x, float y, float width, float height);
    private static native void setBoundsVisible(long nativeHandle, boolean visible);
    private static native void restrictToVerticalPanOnly(long nativeHandle, boolean singleStickyZoom, float absoluteZoom, float min, float max);
    private static native void restrictToHorizontalPanOnly(long nativeHandle, boolean singleStickyZoom, float absoluteZoom, float min, float max);
    private static native void zoomAndPanToFitBounds(long nativeHandle);
    private static native void zoomAndPanToFit(long nativeHandle, CanvasFittingType fittingType);
    private static native void zoomToAbsoluteZoom(long nativeHandle, float absoluteZoom);
    private static native void centerCanvasOnAnchorPoint(long nativeHandle, float x, float y);
    private static native void setMomentumFrictionCoefficient(long nativeHandle, float frictionCoefficient);
    private static native void setMomentumPastPanBoundariesEnabled(long nativeHandle, boolean enabled);
    private static native void setMomentumPastPanBoundariesDistance(long nativeHandle, float momentumPastPanBoundariesDistance);
    private static native void setMomentumPastPanBoundariesMaxSpeed(long nativeHandle, float momentumPastPanBoundariesMaxSpeed);
    /**
     * Takes a BitmapBridge rather than an Android Bitmap; the public setter does the wrapping.
     */
    private static native void setAttentionPointerImageAttributes(long nativeHandle, int width, int height, BitmapBridge bitmap);
    private static native void setExtendableBounds(long nativeHandle, float lower_left_x, float lower_left_y, float lower_right_x, float lower_right_y, float upper_left_x, float upper_left_y, float upper_right_x, float upper_right_y);
    private static native void setBoundsAnimationType(long nativeHandle, EasingFunctionID easing_function);
    private static native void setBoundsAnimationDuration(long nativeHandle, long duration_ms);
    private static native void setPostBoundsAnimationParam(long nativeHandle, EasingFunctionID easing_function, long duration_ms, float animation_display_dist);
    private static native void setBoundsOutsideBackgroundColorWhenAnimationIsActive(long nativeHandle, int red, int green, int blue);
    private static native void setBoundsAnimationProperties(long nativeHandle, float shade_fade_percent, int fade_time);
    private static native void removeExtendableLowerBoundsLimits(long nativeHandle, boolean orig_upperbounds_set);

    /**
     * Converts the RectF from edge form to origin-and-size form: RectF(10, 20, 110, 70) is sent as
     * x 10, y 20, width 100, height 50.
     */
    @Override
   public Future<Void> setBounds(final RectF bounds) {

        // The Callable returns null only because Future<Void> needs a value; the task completing
        // is what tells a waiting caller that the native call has finished.
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                // The RectF is read here, when the task runs, not when setBounds is called, so
                // changing it before then changes what is sent. A null bounds fails here and
                // reaches the caller only through get().
                setBounds(_nativeHandle, bounds.left, bounds.top, bounds.width(), bounds.height());
                return null;
            }
        });

       // The future is returned whether or not it has run yet; code that depends on the new bounds
       // should call get() first.
       _whiteboardMethodRunner.executeOnWhiteboardThread(future);
       return future;
    }

    /**
     * The color goes as three separate ints with no range check on this side, so values such as
     * 300 or -1 are passed through as given.
     */
    @Override
    public Future<Void> setBoundsOutsideBackgroundColor(final int r, final int g, final int b) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setBoundsOutsideBackgroundColor(_nativeHandle, r,g,b );
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }
    /**
     * Both margins are passed as given, top first; this side neither validates nor scales them.
     */
    @Override
    public Future<Void> setBoundsZoomedOutVertMargin(final float topmargin, final float botMargin) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setBoundsZoomedOutVertMargin(_nativeHandle, topmargin, botMargin);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The radius and the per-quadrant cycle count are forwarded unchanged.
     */
    @Override
    public Future<Void> setBoundsCornerQuality(final float radius, final int cyclesPerQuadrant) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setBoundsCornerQuality(_nativeHandle, radius, cyclesPerQuadrant );
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * Queues a single boolean; the visibility change takes effect only when the task runs.
     */
    @Override
    public Future<Void> setBoundsVisible(final boolean visible) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setBoundsVisible(_nativeHandle, visible);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * Has the same argument list as restrictToVerticalPanOnly. The two differ only in which native
     * receives the sticky-zoom flag, the absolute zoom and the min and max values.
     */
    @Override
    public Future<Void> restrictToHorizontalPanOnly(final boolean singleStickyZoom, final float absoluteZoom, final float min, final float max) {

        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                restrictToHorizontalPanOnly(_nativeHandle, singleStickyZoom, absoluteZoom,  min,  max);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The four values are forwarded in the order singleStickyZoom, absoluteZoom, min, max, with no
     * check that min is below max.
     */
    @Override
    public Future<Void> restrictToVerticalPanOnly(final boolean singleStickyZoom, final float absoluteZoom, final float min, final float max) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                restrictToVerticalPanOnly(_nativeHandle, singleStickyZoom, absoluteZoom,  min,  max);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * Passes only the handle, so the result depends on the native object's state when the task
     * runs, including any earlier settings whose tasks have already run.
     */
    @Override
    public Future<Void> zoomAndPanToFitBounds() {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                zoomAndPanToFitBounds(_nativeHandle);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The CanvasFittingType object itself is handed to native code; a null value is not rejected
     * on this side.
     */
    @Override
    public Future<Void> zoomAndPanToFit(final CanvasFittingType fittingType) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                zoomAndPanToFit(_nativeHandle, fittingType);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The zoom value is passed straight through with no clamping here.
     */
    @Override
    public Future<Void> zoomToAbsoluteZoom(final float absoluteZoom) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                zoomToAbsoluteZoom(_nativeHandle, absoluteZoom);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The PointF is unpacked into x and y when the task runs, so reusing the same point object for
     * other values before then changes the anchor. A null point fails inside the task and surfaces
     * through get() as ExecutionException.
     */
    @Override
    public Future<Void> centerCanvasOnAnchorPoint(final PointF anchorPoint) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                centerCanvasOnAnchorPoint(_nativeHandle, anchorPoint.x, anchorPoint.y);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The coefficient is forwarded unchanged; no range is enforced here.
     */
    @Override
    public Future<Void> setMomentumFrictionCoefficient(final float frictionCoefficient) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setMomentumFrictionCoefficient(_nativeHandle, frictionCoefficient);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * Queues a plain on/off switch for momentum beyond the pan boundaries.
     */
    @Override
    public Future<Void> setMomentumPastPanBoundariesEnabled(final boolean enabled) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setMomentumPastPanBoundariesEnabled(_nativeHandle, enabled);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    @Override
    public Future<Void> setMomentumPastPanBoundariesDistance(float distancePastEdge) {
        // The parameter is not declared final, so it is copied into a final local that the
        // anonymous Callable can capture.
        final float distPastEdge = distancePastEdge;
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setMomentumPastPanBoundariesDistance(_nativeHandle, distPastEdge);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    @Override
    public Future<Void> setMomentumPastPanBoundariesMaxSpeed(float maxDistancePerOffset) {
        // Same final-copy step as the distance setter; the value reaches the native call
        // unchanged.
        final float maxDistPerOffset = maxDistancePerOffset;
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setMomentumPastPanBoundariesMaxSpeed(_nativeHandle, maxDistPerOffset);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The two int offsets go to the native call in the order given, ahead of the image.
     */
    @Override
    public Future<Void> setAttentionPointerImageAttributes(final int left_offset, final int top_offset,final Bitmap bitmap) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                // A new BitmapBridge wrapper is created each time the task runs, inside the task,
                // so the Bitmap must still be usable at that point.
                setAttentionPointerImageAttributes(_nativeHandle, left_offset, top_offset, new BitmapBridge(bitmap));
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * Flattens two rectangles into eight floats, lower bounds first, each as left, top, right,
     * bottom. Unlike setBounds this sends edges, not width and height, so RectF(0, 0, 800, 600)
     * goes as 0, 0, 800, 600.
     */
    @Override
    public Future<Void> setExtendableBounds(final RectF lowerBounds, final RectF upperBounds) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setExtendableBounds(
                        _nativeHandle,
                        lowerBounds.left,
                        lowerBounds.top,
                        lowerBounds.right,
                        lowerBounds.bottom,
                        upperBounds.left,
                        upperBounds.top,
                        upperBounds.right,
                        upperBounds.bottom);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The EasingFunctionID object is passed to native code as is.
     */
    @Override
    public Future<Void> setBoundsAnimationType(final EasingFunctionID easing_function) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setBoundsAnimationType(_nativeHandle, easing_function);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The long duration is forwarded without any unit conversion on this side.
     */
    @Override
    public Future<Void> setBoundsAnimationDuration(final long duration_ms){
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setBoundsAnimationDuration(_nativeHandle, duration_ms);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * Easing, duration and display distance travel in one native call, so all three change
     * together when the task runs.
     */
    @Override
    public Future<Void> setPostBoundsAnimationParam(final EasingFunctionID easing_function,
                                                    final long duration_ms,
                                                    final float animation_display_dist){
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setPostBoundsAnimationParam(_nativeHandle, easing_function, duration_ms, animation_display_dist);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * Takes the same r, g, b form as setBoundsOutsideBackgroundColor but drives a separate native
     * setting.
     */
    @Override
    public Future<Void> setBoundsOutsideBackgroundColorWhenAnimationIsActive(final int red, final int green, final int blue) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setBoundsOutsideBackgroundColorWhenAnimationIsActive(_nativeHandle, red, green, blue);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The float percentage and the int fade time are forwarded unchanged; neither is range-checked
     * here.
     */
    @Override
    public Future<Void> setBoundsAnimationProperties(final float shade_fade_percent, final int fade_time) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                setBoundsAnimationProperties(_nativeHandle, shade_fade_percent, fade_time);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * The boolean is the native call's only argument besides the handle and is passed straight
     * through.
     */
    @Override
    public Future<Void> removeExtendableLowerBoundsLimits(final boolean zoom_to_fit_upper_bounds) {
        FutureTask<Void> future = new FutureTask<Void>( new Callable<Void>() {
            public Void call() throws Exception{
                removeExtendableLowerBoundsLimits(_nativeHandle, zoom_to_fit_upper_bounds);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(future);
        return future;
    }

    /**
     * Set once in the constructor and shared by every setter to queue its task.
     */
    private IWhiteboardMethodRunner _whiteboardMethodRunner;
    /**
     * Read inside each queued task rather than captured when the task is built, and zero after
     * dispose.
     */
    private long _nativeHandle;
}
