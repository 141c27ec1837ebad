package com.norletor.stubs.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the EGL window surface that Robolectric lacks: once a GLSurfaceView with a
 * renderer is attached and laid out, its GL thread runs the renderer's onSurfaceCreated,
 * onSurfaceChanged (at the view's size) and one onDrawFrame, as a device does when the surface
 * comes up.
 */
@Implements(GLSurfaceView.class)
public class ShadowRenderingGLSurfaceView extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;

    @Implementation
    protected void setRenderer(final GLSurfaceView.Renderer renderer) {
        reflector(GLSurfaceViewReflector.class, view).setRenderer(renderer);
        // The surface comes up once the view is attached and laid out, whether that happens before
        // or after the renderer is set.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right > left && bottom > top && view.isAttachedToWindow()) {
                    view.removeOnLayoutChangeListener(this);
                    final int width = right - left;
                    final int height = bottom - top;
                    view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            renderer.onSurfaceCreated(null, null);
                            renderer.onSurfaceChanged(null, width, height);
                            renderer.onDrawFrame(null);
                        }
                    });
                }
            }
        });
        view.requestLayout();
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);
    }
}
