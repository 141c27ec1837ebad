/*
 * Drives a GLSurfaceView for the workspace. On surface creation it fetches the workspace from the
 * whiteboard, on every resize it sets the viewport to the full surface, and on every frame it
 * draws the canvas to the primary surface. It also serves ModeSwitcher by forwarding redraw-rect
 * and present requests to the same workspace. A Listener hears about creation, resize and the
 * first frame drawn after either, and a do-nothing listener is installed by default so callers
 * need no null check.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.norletor.egl.mutablerenderbuffer.ModeSwitcher;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class WorkspaceViewRenderer implements GLSurfaceView.Renderer, ModeSwitcher.IRedrawRectProvider, ModeSwitcher.ICanvasPresenter
{
    static String LOG_TAG = "WhiteboardLite";

    IWhiteboardLite _whiteboard;
    IWorkspaceLite _workspace;
    Listener _listener = new NullListener();
    /**
     * Set true by both surface callbacks, so onAfterWorkspaceDrewFirstFrame fires once, after the
     * next onDrawFrame following each of them.
     */
    boolean _firstDrawFrame = false;

    public WorkspaceViewRenderer(IWhiteboardLite whiteboard)
    {
        _whiteboard = whiteboard;
    }

    public void setListener(Listener listener){
        _listener = listener;
    }

    /**
     * Requires onSurfaceCreated to have set _workspace first; both ModeSwitcher callbacks
     * dereference it directly.
     */
    @Override
    public RectF getRedrawRect(){
        return _workspace.getLastRedrawRect();
    }

    @Override
    public void presentCanvas(){
        _workspace.presentCanvas();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        if (DebugLogging.enabled()) Log.d(LOG_TAG, "WorkspaceViewRenderer.onSurfaceCreated called");
        if (_workspace != null)
            _workspace = null;
        _workspace = _whiteboard.getWorkspace();
        // onAfterWorkspaceCreate fires only when the whiteboard returned a workspace.
        if (_workspace != null)
            _listener.onAfterWorkspaceCreate();
        _firstDrawFrame = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        if (DebugLogging.enabled()) Log.d(LOG_TAG, String.format("WorkspaceViewRenderer.onSurfaceChanged %d %d", width, height));
        if (_workspace != null) {
            // The viewport covers the whole surface: a 1080x1920 surface gives left 0, top 0,
            // right 1080, bottom 1920.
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
        // The first-frame callback fires even when there is no workspace to draw.
        if (_firstDrawFrame){
            _listener.onAfterWorkspaceDrewFirstFrame();
            _firstDrawFrame = false;
        }

    }

    public interface Listener {
        public void onAfterWorkspaceCreate();
        public void onAfterWorkspaceResized();
        public void onAfterWorkspaceDrewFirstFrame();
    }
    class NullListener implements Listener {
        public void onAfterWorkspaceCreate(){
            return;
        }
        public void onAfterWorkspaceResized(){
            return;
        }
        public void onAfterWorkspaceDrewFirstFrame(){
            return;
        }

    }
}
