/*
 * Hosts a whiteboard workspace inside a GLSurfaceView and sends most workspace operations to the
 * GL rendering thread. initialize wires up a WorkspaceViewRenderer and selects on-demand
 * rendering; on devices that support mutable render buffers, the renderer is first wrapped by a
 * ModeSwitcher. The renderer then calls back onAfterWorkspaceCreate, which fetches the workspace
 * and input sink and builds the async proxies that clients obtain from the getters. Touch input,
 * vertical-scroll zoom and nearly every proxy call are wrapped in a Runnable or FutureTask, placed
 * on the GLSurfaceView event queue and followed by requestRender. Value-returning calls hand back
 * that same FutureTask, which completes once the rendering thread has run it. The workspace, input
 * sink and most proxies are shared state that stays null until the workspace exists.
 */
package com.norletor.enw.whiteboardlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.norletor.egl.mutablerenderbuffer.GLSurfaceViewCustomizer;
import com.norletor.egl.mutablerenderbuffer.ModeSwitcher;
import com.norletor.enw.whiteboardlite.testing.IAsyncTestProbes;
import com.norletor.enw.whiteboardlite.testing.ITestProbes;
import com.norletor.enw.whiteboardlite.testing.IWhiteboardTouchEventCapturer;
import com.norletor.enw.whiteboardlite.tools.EraserProperties;
import com.norletor.enw.whiteboardlite.tools.IAsyncToolChanger;
import com.norletor.enw.whiteboardlite.tools.IAsyncToolChanger2;
import com.norletor.enw.whiteboardlite.tools.IToolChanger;
import com.norletor.enw.whiteboardlite.tools.PenProperties;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * GLSurfaceView hosting a whiteboard workspace. Calls made through the async
 * proxies are marshalled onto the rendering thread.
 */
public class WorkspaceView extends GLSurfaceView implements IDrawCanvasListener, IWhiteboardMethodRunner, WorkspaceViewRenderer.Listener {
    /**
     * Tag used by every debug log line in this class; it is static and not final, so it is shared
     * by all instances.
     */
    static String LOG_TAG = "WhiteboardLite";
    /**
     * Stays null when GLSurfaceViewCustomizer reports the device unsupported. initialize and
     * onAfterWorkspaceCreate check for null before using it.
     */
    private ModeSwitcher _MRBModeSwitcher;
    /**
     * Created once in initialize. It sends this view its workspace callbacks and, when the mode
     * switcher exists, also acts as the switcher's redraw-rect provider and canvas presenter.
     */
    private WorkspaceViewRenderer _renderer;
    /**
     * Stored by initialize and read only in onAfterWorkspaceCreate, where it supplies the
     * workspace.
     */
    private IWhiteboardLite _whiteboard;
    /**
     * Built lazily by getWorkspace, so it can exist before the workspace does. Its queued tasks
     * read _workspace only when they run.
     */
    private WorkspaceLiteProxy _workspaceProxy;
    /**
     * Built in onAfterWorkspaceCreate, so getToolChanger returns null until then; the same holds
     * for the test-probe and navigator proxies below.
     */
    private ToolChangerProxy _toolChangerProxy;
    /**
     * Built on the first getToolChanger2 call and reused afterwards.
     */
    private ToolChanger2Bridge _toolChanger2Bridge;
    private TestProbesProxy _testProbesProxy;
    private WorkspaceNavigatorProxy _workspaceNavigatorProxy;
    /**
     * Null until onAfterWorkspaceCreate. Queued runnables read this field when they execute on the
     * rendering thread, not when they are queued.
     */
    private IWorkspaceLite _workspace;
    /**
     * While this is null, onTouchEvent declines every touch.
     */
    private IInputSink _inputSink;
    /**
     * Optional observer that receives each touch as converted in onTouchEvent; injected events
     * bypass it. Set and cleared by attachTouchEventCapturer and detachTouchEventCapturer.
     */
    private IWhiteboardTouchEventCapturer _touchEventCapturer;
    /**
     * Zoom amount applied for each vertical ACTION_SCROLL event, whatever its scroll magnitude; only its
     * sign comes from the event.
     */
    private final float _zoom_step = 0.075f;
    /**
     * Starts as a no-op listener, so renderer callbacks arriving before setListener need no null
     * check.
     */
    private Listener _listener = new NullListener();


    /**
     * Client hooks forwarded from the renderer callbacks: ready once the workspace and proxies
     * exist, resized, and first frame drawn.
     */
    public interface Listener {
        void OnWorkspaceReady();

        void OnWorkspaceResized();

        void OnWorkspaceDrewFirstFrameAfterResize();
    }

    /**
     * Empty implementation used as the default listener.
     */
    class NullListener implements Listener {
        @Override
        public void OnWorkspaceReady() {
        }

        @Override
        public void OnWorkspaceResized() {
        }

        @Override
        public void OnWorkspaceDrewFirstFrameAfterResize() {
        }
    }

    /**
     * Only stores the context and attributes; the view has no renderer and no workspace until
     * initialize is called.
     */
    public WorkspaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initializes the view with the given whiteboard.
     *
     * @param whiteboard IWhiteboardLite object to be used by this view
     */
    public void initialize(IWhiteboardLite whiteboard) {
        // Same as the two-argument form with prefersSingleFrame set to true.
        initialize(whiteboard, true);
    }

    /**
     * Initializes the view with the given whiteboard.
     *
     * @param whiteboard         IWhiteboardLite object to be used by this view
     * @param prefersSingleFrame passed to the mutable render buffer mode switcher.
     */
    public void initialize(IWhiteboardLite whiteboard, boolean prefersSingleFrame) {
        // Same as the three-argument form with prefer_render_on_demand set to true.
        initialize(whiteboard, prefersSingleFrame, true/*prefer_render_on_demand*/);
    }

    /**
     * Initializes the view with the given whiteboard.
     *
     * @param whiteboard            IWhiteboardLite object to be used by this view
     * @param prefersSingleFrame    passed to the mutable render buffer mode switcher.
     * @param prefer_render_on_demand   true to enable automatic single-buffer mode switching
     */
    public void initialize(IWhiteboardLite whiteboard, boolean prefersSingleFrame, boolean prefer_render_on_demand) {
        // Must run once per view: GLSurfaceView throws IllegalStateException if setRenderer is
        // called a second time, and queueEvent, requestRender and setRenderMode all depend on the
        // GL thread that setRenderer starts.
        if (DebugLogging.enabled())
            Log.d(LOG_TAG, "WorkspaceView.initialize");

        // The whiteboard is kept for onAfterWorkspaceCreate. The mode-switcher check below relies
        // on enableEGLMutableRenderBufferIfSupported having already run, because that call is what
        // assigns _MRBModeSwitcher. prefersSingleFrame is passed into that helper's
        // prefer_render_on_demand parameter.
        _whiteboard = whiteboard;

        // We have to set the client version *before* calling GLSurfaceView.setRenderer
        setEGLContextClientVersion(2);

        // Make the GLSurfaceView use the mutable-render-buffer-enabled EGL configuration
        enableEGLMutableRenderBufferIfSupported(2, prefersSingleFrame);

        // create the renderer and listen to its events
        _renderer = new WorkspaceViewRenderer(whiteboard);
        // With this registration, this view receives the renderer's workspace-create, resize and
        // first-frame notifications through its onAfter… methods.
        _renderer.setListener(this);

        // decorate with _MRBModeSwitcher
        GLSurfaceView.Renderer renderer = _renderer;
        // When the switcher exists, the GLSurfaceView gets the switcher's adapter wrapping the
        // renderer, and the renderer also serves the switcher as redraw-rect provider and canvas
        // presenter. Otherwise the plain renderer is installed.
        if (_MRBModeSwitcher != null) {
            renderer = _MRBModeSwitcher.createRendererAdapter(_renderer);
            _MRBModeSwitcher.setRedrawRectProvider(_renderer);
            _MRBModeSwitcher.setCanvasPresenter(_renderer);
            // Switcher debug logging is turned on whether or not DebugLogging.enabled() is true.
            _MRBModeSwitcher.enableDebugLogging(true);
            // prefer_render_on_demand controls whether the switcher may toggle single-buffer mode
            // automatically.
            _MRBModeSwitcher.enableAutomaticSingleBufferModeSwitching(prefer_render_on_demand);
        }

        // Set the decorated renderer as the GLSurfaceView renderer
        setRenderer(renderer);

        // Frames are drawn only when requestRender is called, which is why every queued operation
        // and onRequestDrawCanvas request one. setRenderMode needs the GL thread created by
        // setRenderer, so this call must come after it.
        setRenderMode(this.RENDERMODE_WHEN_DIRTY);
    }


    /**
     * setListener allows a Listener handler to be set by the client.
     *
     * @param listener  Listener object
     * @return  instance
     */
    public WorkspaceView setListener(Listener listener) {
        // Returns this so calls can be chained. The callbacks invoke the stored listener without a
        // null check, so the argument must be non-null.
        _listener = listener;
        return this;
    }

    /**
     * Enable the mutable/single render buffer if the device can support it.
     *
     * @return  true if instance can be toggled back and forth betweent 'mutable' and 'frozen' render buffer mode.
     */
    private boolean enableEGLMutableRenderBufferIfSupported(int EGLContextClientVersion, boolean prefer_render_on_demand) {
        // Returns false and leaves _MRBModeSwitcher null on unsupported devices. On supported
        // devices it binds a customizer for the given client version to this view and builds a
        // ModeSwitcher over it. initialize ignores the returned flag and instead checks the field.
        boolean isSupported = false;
        if (!GLSurfaceViewCustomizer.isDeviceSupported())
            return isSupported;

        GLSurfaceViewCustomizer customizer = new GLSurfaceViewCustomizer(EGLContextClientVersion, this);
        _MRBModeSwitcher = new ModeSwitcher(customizer, prefer_render_on_demand);
        isSupported = true;
        return isSupported;
    }

    /**
     * Null until onAfterWorkspaceCreate has run.
     */
    public IAsyncToolChanger getToolChanger() {
        return _toolChangerProxy;
    }

    public IAsyncToolChanger2 getToolChanger2() {

        // _workspace must already be set, because it is dereferenced here on the calling thread.
        // The bridge receives the workspace's native tool-changer handle and this view as its
        // method runner.
        if (_toolChanger2Bridge == null)
            _toolChanger2Bridge = new ToolChanger2Bridge(_workspace.getToolChanger2NativeHandle(), this);

        return _toolChanger2Bridge;
    }

    /**
     * Null until onAfterWorkspaceCreate, where building the proxy also initializes the probes
     * once.
     */
    public IAsyncTestProbes getTestProbes() {
        return _testProbesProxy;
    }

    public IAsyncWorkspaceNavigator getWorkspaceNavigator() {
        return  _workspaceNavigatorProxy;
    }

    /**
     * Call when background worker thread determine that a drawcall is needed
     */
    public void onRequestDrawCanvas() {
        // Only schedules a frame, and GLSurfaceView accepts requestRender from any thread. This is
        // reached once onAfterWorkspaceDrewFirstFrame has registered this view as the workspace's
        // draw-canvas listener.
        requestRender();
    }

    public void onAfterWorkspaceCreate() {
        if (DebugLogging.enabled()) {
            Log.d(LOG_TAG, "WorkspaceView.onAfterWorkspaceCreate");
            // The switcher's single-buffer and automatic-switching states are logged only when a
            // switcher was created.
            if (_MRBModeSwitcher != null) {
                Log.d(LOG_TAG, String.format("Single-buffer mode: %b Automatic switching: %b", _MRBModeSwitcher.isSingleBufferModeEnabled(), _MRBModeSwitcher.isAutomaticSingleBufferModeSwitchingEnabled()));
            }
        }

        // the workspace is created
        // can set the workspace reference
        _workspace = _whiteboard.getWorkspace();

        // The order here matters. The ToolChangerProxy and TestProbesProxy constructors read
        // _workspace, so it must be set first. OnWorkspaceReady fires last, so the client sees
        // non-null getters. Setting _inputSink is what lets onTouchEvent start consuming touches.
        _inputSink = _workspace.getInputSink();

        // allocate individual async class
        _toolChangerProxy = new ToolChangerProxy();
        // This constructor calls the probes' initialize directly on the current thread; it is not
        // queued.
        _testProbesProxy = new TestProbesProxy();
        _workspaceNavigatorProxy = new WorkspaceNavigatorProxy();

        // notify the listener
        _listener.OnWorkspaceReady();
    }

    public void onAfterWorkspaceResized() {
        // Passes the renderer's resize notice to the client unchanged.
        _listener.OnWorkspaceResized();
    }

    /**
     * The client is told about the first frame before this view subscribes to draw-canvas
     * requests. Workspace-driven redraws reach requestRender only after the subscription.
     */
    public void onAfterWorkspaceDrewFirstFrame() {
        // propagate to Whiteboard(Lite) client
        _listener.OnWorkspaceDrewFirstFrameAfterResize();

        // now the workspace is actually drawing,
        // the client can register for all interesting callback
        _workspace.setDrawCanvasListener(this);
    }

    // Delegates the dispatching of input events onto the rendering thread.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before the input sink exists lets the view hierarchy handle the touch;
        // for ACTION_DOWN, Android then stops delivering the rest of that gesture here. The runner
        // converts the MotionEvent in its constructor, on the UI thread, because the framework may
        // recycle the event after this method returns. Only the converted copy crosses to the
        // rendering thread.
        if (_inputSink != null) {
            queueEvent(new ConvertAndDispatchTouchEventRunner(event, _touchEventCapturer));
            // This is the same queue-then-render pair as marshalEventToRenderingThread, written
            // inline.
            requestRender();
            return true;
        }
        return false;
    }

    // Process scroll motion events for zooming the canvas
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Vertical scroll events are consumed here as zoom, and every other generic motion event goes on to
        // the default handling.
        return this.HandleScrollEventAsZoom(event) ? true : super.onGenericMotionEvent(event);
    }

    /**
     * Returns true only for ACTION_SCROLL with a non-zero vertical axis. Horizontal-only scrolls
     * and all other actions return false and fall through to the superclass. The pointer position
     * is read from the event on this thread, before anything is queued. The method is protected,
     * so subclasses can change which events count as zoom.
     */
    protected boolean HandleScrollEventAsZoom(MotionEvent event) {
        boolean wasHandled = false;
        if (event.getAction() == (MotionEvent.ACTION_SCROLL) && event.getAxisValue(MotionEvent.AXIS_VSCROLL) != 0) {
            // Sign of the step: negative AXIS_VSCROLL gives -0.075, and positive gives +0.075.
            final float zoom_step = event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0 ? -_zoom_step : _zoom_step;

            // Captures the anchor and the signed step by value, so the rendering thread never
            // touches the MotionEvent.
            class ZoomRunner implements Runnable {
                private float _zoomAnchorX;
                private float _zoomAnchorY;
                private float _zoomFactor;

                ZoomRunner(float x, float y, float a) {
                    _zoomAnchorX = x;
                    _zoomAnchorY = y;
                    _zoomFactor = a;
                }

                @Override
                public void run() {
                    // The sign selects the direction and the magnitude always goes out positive.
                    // Example: AXIS_VSCROLL 3.0 gives +0.075, which becomes ZOOM_IN 0.075 at (x,
                    // y); AXIS_VSCROLL -0.5 gives -0.075, which becomes ZOOM_OUT 0.075.
                    if (_zoomFactor > 0.f)
                        _workspace.zoomCanvas(new PointF(_zoomAnchorX, _zoomAnchorY),
                                ZOOM_DIRECTION.ZOOM_IN,
                                _zoomFactor);
                    else
                        _workspace.zoomCanvas(new PointF(_zoomAnchorX, _zoomAnchorY),
                                ZOOM_DIRECTION.ZOOM_OUT,
                                _zoomFactor * -1.f);
                }
            }
            // The zoom runs later on the rendering thread, yet the event is reported as handled
            // immediately.
            marshalEventToRenderingThread(new ZoomRunner(event.getX(), event.getY(), zoom_step));
            wasHandled = true;
        }

        return wasHandled;
    }

    /**
     * Carries one converted WhiteboardTouchEvent to the rendering thread and replays its contacts
     * into the input sink.
     */
    private class ConvertAndDispatchTouchEventRunner implements Runnable {
        private WhiteboardTouchEvent _event;

        ConvertAndDispatchTouchEventRunner(MotionEvent event, IWhiteboardTouchEventCapturer touch_event_capturer) {
            // Uses the static adapter shared by every WorkspaceView instance, so two conversions
            // must not run at the same time on different threads. Conversion runs on whichever
            // thread builds the runner; for onTouchEvent that is the UI thread.
            _motionEventAdapter.setMotionEvent(event);
            _event = WhiteboardTouchEvent
                    .Convert(
                            _motionEventAdapter, false, 0, 0, false, -1, 255);
            // The capturer sees the event as converted, before it is queued; null means nothing is
            // captured. The capturer is taken as an argument, so detaching later does not affect
            // runners already built.
            if (touch_event_capturer != null) {
                touch_event_capturer.capture(_event);
            }
        }

        /**
         * Used for injected events, which arrive already converted and skip the capturer.
         */
        ConvertAndDispatchTouchEventRunner(WhiteboardTouchEvent event) {
            _event = event;
        }

        public void run() {
            // All contacts of one event are sent between a single beginHandleContact and
            // endHandleContact pair. With zero contacts, only that pair is sent. _inputSink is
            // read when the runner executes.
            _inputSink.beginHandleContact();
            // The event's fields are parallel arrays indexed by contact, and contactCount sets how
            // many entries are read.
            for (int i = 0; i < _event.contactCount(); ++i) {
                if (_event.hardwareToolType[i] == -1)   // -1 means no hardware tool type
                {
                    // A plain contact sends pointer id, action, tool type, position, time and
                    // diameter.
                    _inputSink.handleContact
                            (
                                    _event.pointerId[i],
                                    _event.action[i],
                                    _event.toolType[i],
                                    _event.x[i],
                                    _event.y[i],
                                    _event.time[i],
                                    _event.contactDiameter[i]);
                } else {
                    // A contact with a hardware tool also carries the tool type, its preferred
                    // color index, orientation in radians, touch axes and pressure.
                    _inputSink
                            .handleHardwareToolIDContact
                                    (
                                            _event.pointerId[i],
                                            _event.action[i],
                                            _event.toolType[i],
                                            _event.hardwareToolType[i],
                                            _event.hardwarePreferredToolColorIndex[i],
                                            _event.x[i],
                                            _event.y[i],
                                            _event.time[i],
                                            _event.contactDiameter[i],
                                            _event.orientation_in_rad[i],
                                            _event.touchAxisMajor[i],
                                            _event.touchAxisMinor[i],
                                            _event.pressure[i]
                                    );
                }
            }
            _inputSink.endHandleContact();
        }
    }

    public void injectTouchEvents(WhiteboardTouchEvent event) {
        // Unlike onTouchEvent, this does not check _inputSink, so the workspace must exist by the
        // time the runner executes.
        marshalEventToRenderingThread(new ConvertAndDispatchTouchEventRunner(event));
    }

    public void attachTouchEventCapturer(IWhiteboardTouchEventCapturer output) {
        // Replaces any earlier capturer. Only touches that reach onTouchEvent after this call are
        // captured, because each runner takes the capturer at construction.
        _touchEventCapturer = output;
    }

    public void detachTouchEventCapturer() {
        // Runners already queued keep the capturer they were built with.
        _touchEventCapturer = null;
    }

    public void onResume() {
        // Resumes the workspace directly on the calling thread rather than through the rendering
        // queue, unlike the proxy's resume. Before the workspace exists, it does nothing.
        if (_workspace != null)
        {
            if (DebugLogging.enabled())
                Log.d(LOG_TAG, "WorkspaceView.onResume");

            _workspace.resume();
        }
    }

    public void onPause() {
        // Suspends the workspace directly on the calling thread, unlike the queued suspend on the
        // proxy. Before the workspace exists, it does nothing.
        if (_workspace != null)
        {
            if (DebugLogging.enabled())
                Log.d(LOG_TAG, "WorkspaceView.onPause");

            _workspace.suspend();
        }
    }

    public IAsyncWorkspaceLite getWorkspace() {
        // Built on the first call and reused afterwards. It can be obtained before the workspace
        // exists, but most of its tasks dereference _workspace without a check when they run.
        if (_workspaceProxy == null)
            _workspaceProxy = new WorkspaceLiteProxy();
        return _workspaceProxy;
    }

    private void marshalEventToRenderingThread(Runnable r) {
        // queueEvent hands r to the GL thread, which runs queued work in the order it was posted.
        // requestRender then asks for a frame, so the result is drawn even in
        // RENDERMODE_WHEN_DIRTY. Work posted here is ordered together with touch events, which
        // share the same queue.
        queueEvent(r);
        requestRender();
    }

    /**
     * Async face of the workspace. Setters are queued as Runnables; queries and operations the
     * caller may wait on are queued as FutureTasks and returned. A caller blocking on get() waits
     * until the rendering thread reaches the task. Blocking from the rendering thread itself would
     * wait forever, because the task sits behind the current one. Exceptions from the workspace
     * surface from get() as ExecutionException.
     */
    class WorkspaceLiteProxy implements IAsyncWorkspaceLite {
        /**
         * Created on the first getAnnotationBulkUpdater call.
         */
        AnnotationBulkUpdaterProxy _annotationBulkUpdaterProxy;

        /**
         * Unlike the other members, this returns the workspace's indicator synchronously on the
         * caller's thread, so _workspace must be set at call time.
         */
        public IFloatingStatusIndicator getFloatingStatusIndicator() {
            // this does not seem like it should happen in the UI thread...
            return _workspace.getFloatingStatusIndicator();
        }

        @Override
        public IAsyncAnnotationBulkUpdater getAnnotationBulkUpdater() {
            if (_annotationBulkUpdaterProxy == null)
                _annotationBulkUpdaterProxy = new AnnotationBulkUpdaterProxy();

            return _annotationBulkUpdaterProxy;
        }

        @Override
        public void setTapGestureListener(final ITapGestureListener listener) {
            final ITapGestureListener finalListener = listener;
            // The listener is registered on the rendering thread, so it takes effect only after
            // work queued earlier has run.
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.setTapGestureListener(finalListener);
                }
            });
        }

        @Override
        public void setTapNHoldGestureListener(final ITapGestureListener listener) {
            final ITapGestureListener finalListener = listener;
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.setTapNHoldGestureListener(finalListener);
                }
            });
        }

        @Override
        public void setDoubleTapGestureListener(final IDoubleTapGestureListener listener) {
            final IDoubleTapGestureListener finalListener = listener;
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.setDoubleTapGestureListener(finalListener);
                }
            });
        }

        @Override
        public void addViewportChangedEventListener(final IViewportChangedEventListener listener) {
            final IViewportChangedEventListener finalListener = listener;
            // Add and remove are queued in call order, so a remove issued after an add from the
            // same thread is applied after it.
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.addViewportChangedEventListener(finalListener);
                }
            });
        }

        @Override
        public void removeViewportChangedEventListener(final IViewportChangedEventListener listener) {
            final IViewportChangedEventListener finalListener = listener;
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.removeViewportChangedEventListener(finalListener);
                }
            });
        }

        @Override
        public Future<RectF> getCurrentViewportInCanvasCoordinate() {
            // The FutureTask is both the queued Runnable and the returned Future. Its value is the
            // viewport as it stands when the task runs on the rendering thread, not when this
            // method was called.
            FutureTask<RectF> object = new FutureTask<RectF>(new Callable<RectF>() {
                @Override
                public RectF call() throws Exception {
                    return _workspace.getCurrentViewportInCanvasCoordinate();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public void setViewportRect(final float x, final float y, final float width, final float height) {
            final float finalX = x;
            final float finalY = y;
            final float finalW = width;
            final float finalH = height;

            // All four values are captured at call time, so later changes by the caller do not
            // affect the queued update.
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.setViewportRect(finalX, finalY, finalW, finalH);
                }
            });
        }

        @Override
        public void setGridVisibility(boolean visible) {
            final boolean finalVisible = visible;

            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.setGridVisibility(finalVisible);
                }
            });
        }

        @Override
        public void setHorizontalPanOnly(boolean enable) {
            final boolean finalEnable = enable;

            // Like setCanvasBounds, both setAbsoluteZoom forms and zoomAndPanToFitBounds, this
            // checks _workspace at run time. If the workspace does not exist yet, the call is
            // dropped without notice.
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    if (_workspace != null)
                        _workspace.setHorizontalPanOnly(finalEnable);
                }
            });
        }

        @Override
        public Future<Boolean> isDirty() {
            // Resolves to the dirty flag at the moment the task runs; a setIsDirty queued earlier
            // from the same thread is applied first.
            FutureTask<Boolean> object = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return _workspace.isDirty();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public void setIsDirty(boolean dirty) {
            final boolean finalDirty = dirty;

            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.setIsDirty(finalDirty);
                }
            });
        }

        @Override
        public Future<Boolean> isEmpty() {
            // Resolves to the workspace's emptiness as seen by the rendering thread when the task
            // runs.
            FutureTask<Boolean> object = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return _workspace.isEmpty();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public void drawCanvasToPrimarySurface() {
            // The draw runs on the rendering thread that owns the GL context, followed by the
            // usual requested frame.
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.drawCanvasToPrimarySurface();
                }
            });
        }

        @Override
        public void drawCanvasToTexture() {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.drawCanvasToTexture();
                }
            });
        }

        @Override
        public void setCanvasBounds(final RectF _bounds) {
            // The RectF is captured by reference, not copied. Changing it after this call, but
            // before the task runs, changes what the workspace receives.
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    if (_workspace != null)
                        _workspace.setCanvasBounds(_bounds);
                }
            });
        }

        @Override
        public void setCanvasBoundsZoomedOutVertMargin(final float _top, final float _bottom) {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.setCanvasBoundsZoomedOutVertMargin(_top, _bottom);
                }
            });
        }

        @Override
        public void setCanvasBoundsColor(final int _r, final int _g, final int _b) {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.setCanvasBoundsColor(_r, _g, _b);
                }
            });
        }

        @Override
        public void setCanvasBoundsCornerQuality(final float _radius, final int _pointsPerArc) {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.setCanvasBoundsCornerQuality(_radius, _pointsPerArc);
                }
            });
        }

        @Override
        public void setCanvasBoundsVisible(final boolean _visible) {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.setCanvasBoundsVisible(_visible);
                }
            });
        }

        @Override
        public Future<RectF> getCanvasBounds() {
            FutureTask<RectF> object = new FutureTask<RectF>(new Callable<RectF>() {
                @Override
                public RectF call() throws Exception {
                    return _workspace.getCanvasBounds();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public void ignoreOutOfBoundCanvasInput(final boolean enable_) {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.ignoreOutOfBoundCanvasInput(enable_);
                }
            });
        }

        @Override
        public void zoomCanvas(final PointF finalZoomCenter, final ZOOM_DIRECTION finalDirection, final float finalZoomStep) {
            // This is the same workspace call that scroll zoom makes, but the caller chooses
            // direction and step. The PointF is captured by reference.
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _workspace.zoomCanvas(finalZoomCenter, finalDirection, finalZoomStep);
                }
            });
        }

        @Override
        public Future<Float> getAbsoluteZoom() {
            // The zoom level is returned boxed as a Float through the future.
            FutureTask<Float> object = new FutureTask<Float>(new Callable<Float>() {
                @Override
                public Float call() throws Exception {
                    return _workspace.getAbsoluteZoom();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public void setAbsoluteZoom(final float finalZoom) {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    if (_workspace != null)
                        _workspace.setAbsoluteZoom(finalZoom);
                }
            });
        }

        @Override
        public void setAbsoluteZoom(final PointF finalZoomCenter, final float finalZoom) {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    if (_workspace != null)
                        _workspace.setAbsoluteZoom(finalZoomCenter, finalZoom);
                }
            });
        }

        @Override
        public void zoomAndPanToFitBounds() {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    if (_workspace != null)
                        _workspace.zoomAndPanToFitBounds();
                }
            });
        }

        @Override
        public Future<Boolean> isZoomedToFitBounds() {
            FutureTask<Boolean> object = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return _workspace.isZoomedToFitBounds();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<String> saveCanvasTransformState() {
            FutureTask<String> object = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return _workspace.saveCanvasTransformState();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> restoreCanvasTransformState(final String finalState) {
            // A Future<Void> lets the caller wait for completion. Its value is always null, so
            // only exceptions from get() carry information.
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.restoreCanvasTransformState(finalState);
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<String> saveAnnotationCache() {
            FutureTask<String> object = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return _workspace.saveAnnotationCache();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> restoreAnnotationCache(final String finalState) {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.restoreAnnotationCache(finalState);
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> restoreAnnotationCache(final String finalState, final boolean finalPreserveOutstandingAnnotations) {
            // Forwards the extra flag to the workspace's two-argument restoreAnnotationCache;
            // completion and errors surface through the future as in the one-argument form.
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.restoreAnnotationCache(finalState, finalPreserveOutstandingAnnotations);
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> saveAnnotationCacheInMem() {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.saveAnnotationCacheInMem();
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> restoreAnnotationCacheFromMem() {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.restoreAnnotationCacheFromMem();
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Boolean> isSavedListEmpty() {
            FutureTask<Boolean> object = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return _workspace.isSavedListEmpty();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Boolean> canStartInjectingInk() {
            FutureTask<Boolean> object = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return _workspace.canStartInjectingInk();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> WaitForPendingAnnotationWatchListToEmpty() {
            // If the workspace call blocks, it holds up the rendering thread and every event
            // queued after it, touch input included, until it returns.
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.WaitForPendingAnnotationWatchListToEmpty();
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> suspend() {
            // Queued form of suspend; onPause calls the same workspace method directly on the
            // caller's thread.
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.suspend();
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> resume() {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.resume();
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> setBackgroundImage(Bitmap bitmap) {
            // The Bitmap is wrapped in a BitmapBridge on the caller's thread, before the task is
            // queued.
            final BitmapBridge finalBackgroundImage = new BitmapBridge(bitmap);
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.setBackgroundImage(finalBackgroundImage);
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> setBackgroundImageOpacity(final float alpha) {
            // The opacity value is captured at call time and applied when the task runs.
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.setBackgroundImageOpacity(alpha);
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> setBackgroundImageBlendingColor(final float red, final float green, final float blue) {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.setBackgroundImageBlendingColor(red, green, blue);
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> clearBackgroundImageBlendingColor() {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.clearBackgroundImageBlendingColor();
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> clearBackgroundImage() {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.clearBackgroundImage();
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> clear() {
            // Clears the workspace when the task runs; work queued earlier from the same thread,
            // such as ink or tool changes, is applied first.
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.clear();
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> clear(final boolean _resetViewport) {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.clear(_resetViewport);
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> cancelOutstandingOperations() {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.cancelOutstandingOperations();
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Integer> getAnnotationCount() {
            FutureTask<Integer> object = new FutureTask<Integer>(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return _workspace.getAnnotationCount();
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> completeOutstandingUserInput(final long expiry_time_, final TimeUnit expiry_timeunit_) {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.completeOutstandingUserInput(expiry_time_, expiry_timeunit_);
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }
    }

    /**
     * Looks up the workspace's navigator inside each task, on the rendering thread at run time,
     * instead of caching it as ToolChangerProxy does with its changer.
     */
    class WorkspaceNavigatorProxy implements IAsyncWorkspaceNavigator {
        @Override
        public Future<Void> navigateToAnchorPoint (final PointF finalAnchorPoint, final boolean reset_to_def_zoom) {
            // The anchor PointF is captured by reference, and reset_to_def_zoom by value.
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call () throws Exception {
                    _workspace.getWorkspaceNavigator().navigateToAnchorPoint(finalAnchorPoint, reset_to_def_zoom);
                    return null;
                }
            });

            marshalEventToRenderingThread(task);
            return task;
        }

        @Override
        public Future<Void> navigateToAnchorPointAndAdjustAbsoluteZoom (final PointF finalAnchorPoint, final float finalAbsoluteZoomLevel) {
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call () throws Exception {
                    _workspace.getWorkspaceNavigator().navigateToAnchorPointAndAdjustAbsoluteZoom(finalAnchorPoint, finalAbsoluteZoomLevel);
                    return null;
                }
            });

            marshalEventToRenderingThread(task);
            return task;
        }

        @Override
        public Future<Void> navigateToAnchorPointWithoutCallbacks (final PointF finalAnchorPoint, final boolean reset_to_def_zoom) {
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call () throws Exception {
                    _workspace.getWorkspaceNavigator().navigateToAnchorPointWithoutCallbacks(finalAnchorPoint, reset_to_def_zoom);
                    return null;
                }
            });

            marshalEventToRenderingThread(task);
            return task;
        }

        @Override
        public Future<Void> navigateToAnchorPointAndAdjustAbsoluteZoomWithoutCallbacks (final PointF finalAnchorPoint, final float finalAbsoluteZoomLevel) {
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call () throws Exception {
                    _workspace.getWorkspaceNavigator().navigateToAnchorPointAndAdjustAbsoluteZoomWithoutCallbacks(finalAnchorPoint, finalAbsoluteZoomLevel);
                    return null;
                }
            });

            marshalEventToRenderingThread(task);
            return task;
        }

        @Override
        public Future<Void> offsetCanvasToAnchorPoint (final PointF finalAnchorPoint) {
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.getWorkspaceNavigator().offsetCanvasToAnchorPoint(finalAnchorPoint);
                    return null;
                }
            });

            marshalEventToRenderingThread(task);
            return task;
        }

        @Override
        public Future<Boolean> generateCanvasImage (final float _width, final float _height, final Bitmap _bitmap) {
            // Width, height and the caller's Bitmap are handed to the navigator on the rendering
            // thread, and the future yields its boolean result.
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call () throws Exception {
                    return _workspace.getWorkspaceNavigator().generateCanvasImage(_width, _height, _bitmap);
                }
            });

            marshalEventToRenderingThread(task);
            return task;
        }

        @Override
        public Future<Void> onCanvasOffsetBegin () {
            // Begin and end are separate queued tasks, so any calls queued between them also run
            // between them on the rendering thread.
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.getWorkspaceNavigator().onCanvasOffsetBegin();
                    return null;
                }
            });

            marshalEventToRenderingThread(task);
            return task;
        }

        @Override
        public Future<Void> onCanvasOffsetEnd () {
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.getWorkspaceNavigator().onCanvasOffsetEnd();
                    return null;
                }
            });

            marshalEventToRenderingThread(task);
            return task;
        }
    }

    /**
     * Fetches the workspace's bulk updater inside each task on the rendering thread. Built lazily
     * through getAnnotationBulkUpdater.
     */
    class AnnotationBulkUpdaterProxy implements IAsyncAnnotationBulkUpdater {
        @Override
        public Future<Void> regenerateAllAnnotationsTimeCode() {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.getAnnotationBulkUpdater().regenerateAllAnnotationsTimeCode();
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }

        @Override
        public Future<Void> resetAnnotationsTimeCode(final long new_time_epoch) {
            FutureTask<Void> object = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _workspace.getAnnotationBulkUpdater().resetAnnotationsTimeCode(new_time_epoch);
                    return null;
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }
    }

    /**
     * Keeps the workspace's probes, fetched once at construction in onAfterWorkspaceCreate.
     */
    class TestProbesProxy implements IAsyncTestProbes {
        ITestProbes _probes;

        public TestProbesProxy() {
            // The first initialize runs here on the constructing thread; the initialize method
            // below queues any later call on the rendering thread.
            _probes = _workspace.getTestProbes();
            _probes.initialize();
        }

        @Override
        public void initialize() {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _probes.initialize();
                }
            });
        }

        @Override
        public void dispatchProbe(final int id, final String probeName, final String probeParameters) {
            // Fire-and-forget; the caller cannot tell when the probe ran.
            // dispatchProbeAndGetResult returns a future for that.
            marshalEventToRenderingThread(new Runnable() {
                @Override
                    public void run() {
                    _probes.dispatchProbe(id, probeName, probeParameters);
                }
            });
        }

        @Override
        public Future<String> dispatchProbeAndGetResult(final int id, final String probeName, final String probeParameters) {
            // The future yields the probe's string result once the rendering thread has run it.
            FutureTask<String> object = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return _probes.dispatchProbeAndGetResult(id, probeName, probeParameters);
                }
            });

            marshalEventToRenderingThread(object);
            return object;
        }
    }

    /**
     * Caches the workspace's IToolChanger at construction in onAfterWorkspaceCreate. Each tool
     * change is queued and applied in call order on the rendering thread, ahead of touches queued
     * after it.
     */
    class ToolChangerProxy implements IAsyncToolChanger {
        private IToolChanger _changer;
        public ToolChangerProxy() {
            _changer = _workspace.getToolChanger();
        }

        @Override
        public void setPenProperties(final int id, final PenProperties pen_prop)
        {
            // The properties object is captured by reference, so changes made to it before the
            // task runs are what the changer sees.
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _changer.setPenProperties(id, pen_prop);
                }
            });
        }

        @Override
        public void setEraserProperties(final EraserProperties eraser_prop)
        {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _changer.setEraserProperties(eraser_prop);
                }
            });
        }

        @Override
        public void switchTouchToPanZoom()
        {
            // Takes no arguments; the mode switch applies to touches dispatched after this task
            // runs.
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _changer.switchTouchToPanZoom();
                }
            });
        }

        @Override
        public void switchTouchToSelection()
        {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _changer.switchTouchToSelection();
                }
            });
        }

        @Override
        public void switchTouchToPen(final PenProperties pen_prop)
        {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _changer.switchTouchToPen(pen_prop);
                }
            });
        }

        @Override
        public void switchTouchToEraser(final EraserProperties eraser_prop)
        {
            marshalEventToRenderingThread(new Runnable() {
                @Override
                public void run() {
                    _changer.switchTouchToEraser(eraser_prop);
                }
            });
        }
    }

    /**
     * A single adapter shared by every WorkspaceView instance. ConvertAndDispatchTouchEventRunner
     * points it at the current MotionEvent just before converting.
     */
    private static MotionEventAdapter _motionEventAdapter = new MotionEventAdapter();

    public void executeOnWhiteboardThread(final Runnable r) {
        // Public equivalent of marshalEventToRenderingThread: r runs on the rendering thread in
        // queue order, and a frame is requested after it.
        queueEvent(r);
        requestRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // GLSurfaceView's own handling of the surface loss runs first, and only then is the event
        // logged; workspace state is not touched here.
        super.surfaceDestroyed(holder);
        if (DebugLogging.enabled())
            Log.d(LOG_TAG, "WorkspaceView.surfaceDestroyed");
    }
}
