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
 * Stands in for the EGL window surface that Robolectric lacks: each time a GLSurfaceView with a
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
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Posted, so it runs after the traversal that attached the view has laid it out.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        final int width = view.getWidth();
                        final int height = view.getHeight();
                        view.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                renderer.onSurfaceCreated(null, null);
                                renderer.onSurfaceChanged(null, width, height);
                                renderer.onDrawFrame(null);
                            }
                        });
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);
    }
}
