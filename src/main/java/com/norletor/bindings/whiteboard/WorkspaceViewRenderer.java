/*
 * Connects GLSurfaceView's renderer callbacks to the whiteboard's workspace. Surface creation
 * fetches the workspace from the whiteboard. A resize sets the workspace viewport to the whole
 * surface. Each frame draws the canvas to the primary surface and then notifies the listener. The
 * workspace field is shared with the ModeSwitcher callbacks getRedrawRect and presentCanvas, which
 * use it without a null check, so they depend on onSurfaceCreated having stored a non-null
 * workspace first.
 */
package com.norletor.bindings.whiteboard;

import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.norletor.egl.mutablerenderbuffer.ModeSwitcher;
import com.norletor.enw.whiteboardlite.DebugLogging;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Called by GLSurfaceView on its render thread: creates the whiteboard's workspace with the
 * surface, sizes its viewport to the surface and draws it. It also supplies the redraw rect and
 * canvas presentation to ModeSwitcher.
 */
class WorkspaceViewRenderer implements GLSurfaceView.Renderer, ModeSwitcher.IRedrawRectProvider, ModeSwitcher.ICanvasPresenter, IWorkspaceViewRendererControl
{
    static String LOG_TAG = "WhiteboardBridge";

    IWhiteboard _whiteboard;
    WorkspaceBridge _workspace;
    /**
     * Starts as a no-op listener so the callbacks can call it without a null check.
     */
    Listener _listener = new NullListener();
    IProfilingDataCollector _profilingDataCollector;
    /**
     * Raised on surface creation and resize so the listener hears about the next frame drawn.
     */
    boolean _firstDrawFrame = false;

    public WorkspaceViewRenderer(IWhiteboard whiteboard)
    {
        _whiteboard = whiteboard;
    }

    public void setListener(Listener listener)
    {
        _listener = listener;
    }

    public void setProfilingDataCollector(IProfilingDataCollector profilingDataCollector)
    {
        _profilingDataCollector = profilingDataCollector;
    }

    @Override
    public RectF getRedrawRect()
    {
        return _workspace.getLastRedrawRect();
    }

    @Override
    public void presentCanvas()
    {
        _workspace.presentCanvas();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        if (DebugLogging.enabled()) Log.d(LOG_TAG, "WorkspaceViewRenderer.onSurfaceCreated called");
        // Refetched on every surface creation; the cast throws ClassCastException for any other
        // IWorkspace type, and a null result makes resize and draw skip the workspace while the
        // listener's frame callbacks still run.
        _workspace = (WorkspaceBridge) _whiteboard.getWorkspace();
        if (_workspace != null)
            _listener.onAfterWorkspaceCreate();
        _firstDrawFrame = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        if (DebugLogging.enabled()) Log.d(LOG_TAG, String.format("WorkspaceViewRenderer.onSurfaceChanged %d %d", width, height));
        if (_workspace != null) {
            // The viewport always starts at the origin and spans the surface, e.g. a 1920x1080
            // surface gives the rect (0, 0, 1920, 1080).
            _workspace.setViewportRect(0.0f, 0.0f, width, height);
            _listener.onAfterWorkspaceResized();
        }
        _firstDrawFrame = true;
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if (_workspace != null) {
            _workspace.drawCanvasToPrimarySurface();
        }
        // The first frame after a creation or resize gets this extra callback before the per-frame
        // one; clearing the flag keeps it to one frame.
        if (_firstDrawFrame) {
            _listener.onAfterWorkspaceDrewFirstFrame();
            _firstDrawFrame = false;
        }
        _listener.onAfterDrewFrame();
    }

    public interface Listener {
        void onAfterWorkspaceCreate();
        void onAfterWorkspaceResized();
        void onAfterWorkspaceDrewFirstFrame();
        void onAfterDrewFrame();
    }

    class NullListener implements Listener {
        public void onAfterWorkspaceCreate() {}
        public void onAfterWorkspaceResized() {}
        public void onAfterWorkspaceDrewFirstFrame() {}
        public void onAfterDrewFrame() {}
    }
}
