/*
 * Wraps a GLSurfaceView renderer so the EGL surface can switch between single-buffer and normal
 * multi-buffered presentation through the view customizer. The adapter from createRendererAdapter
 * passes each callback on to the wrapped renderer. On a surface change it also records the surface
 * size. After each drawn frame it picks a mode from the redraw rectangle's size relative to the
 * surface, then calls glFinish while single-buffer mode is requested. With automatic switching
 * off, the request flag alone decides the mode.
 */
package com.norletor.egl.mutablerenderbuffer;

import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ModeSwitcher {
    /**
     * Requested mode. It is set only by the constructor and cleared in onSurfaceCreated when the
     * customizer throws, so after such a failure every later frame stays multi-buffered.
     */
    boolean mEnableSingleBufferMode = false;

    boolean mEnableAutomaticModeSwitching = true;
    RectF mSurfaceRect;
    int mSurfaceWidth;
    int mSurfaceHeight;

    ICanvasPresenter mCanvasPresenter;
    /**
     * With 0.5, a redraw rectangle at least half the surface width or half its height selects
     * multi-buffer mode.
     */
    final float DEFAULT_SURFACE_DIMENSION_FACTOR = 0.5f;
    float mSurfaceWidthFactor;
    float mSurfaceHeightFactor;

    static String TAG = "EGLSingleBufferMode";
    // Set this to true to get debug logging.
    boolean ENABLE_DEBUG_LOGGING = false;

    /**
     * Number of present-and-swap rounds run after single-buffer mode is turned off.
     */
    final int SF_BUFFER_QUEUE_SIZE = 3;

    IRedrawRectProvider mRedrawRectProvider;
    GLSurfaceViewCustomizer mViewCustomizer;

    public ModeSwitcher(GLSurfaceViewCustomizer viewCustomizer, boolean enableSingleBufferModeIfSupported) {
        mViewCustomizer = viewCustomizer;

        mEnableSingleBufferMode = enableSingleBufferModeIfSupported;

        setAutomaticSingleBufferModeSwitchingThresholds(DEFAULT_SURFACE_DIMENSION_FACTOR, DEFAULT_SURFACE_DIMENSION_FACTOR);
        // Passes the initial flag to the customizer as well, so both log together.
        enableDebugLogging(ENABLE_DEBUG_LOGGING);
    }

    public void setRedrawRectProvider(IRedrawRectProvider redrawRectProvider) {
        mRedrawRectProvider = redrawRectProvider;
    }

    public void setCanvasPresenter(ICanvasPresenter canvasPresenter) {
        mCanvasPresenter = canvasPresenter;
    }

    public void setAutomaticSingleBufferModeSwitchingThresholds(float surfaceWidthFactor, float surfaceHeightFactor) {
        mSurfaceWidthFactor = surfaceWidthFactor;
        mSurfaceHeightFactor = surfaceHeightFactor;
    }

    public void enableDebugLogging(boolean debugLoggingEnabled) {
        ENABLE_DEBUG_LOGGING = debugLoggingEnabled;
        mViewCustomizer.enableDebugLogging(debugLoggingEnabled);

    }

    public boolean isSingleBufferModeEnabled() {
        return mEnableSingleBufferMode;
    }

    public boolean isAutomaticSingleBufferModeSwitchingEnabled() {
        return mEnableAutomaticModeSwitching;
    }

    public void enableAutomaticSingleBufferModeSwitching(boolean enable) {
        mEnableAutomaticModeSwitching = enable;
    }

    public GLSurfaceView.Renderer createRendererAdapter(GLSurfaceView.Renderer renderer) {
        return new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Applies the requested mode before the wrapped renderer sees the new surface.
                ModeSwitcher.this.onSurfaceCreated();
                renderer.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                ModeSwitcher.this.setSurfaceSize(width, height);
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);

                // Runs only after the wrapped renderer has drawn, so any mode change and buffer
                // refill fall between frames.
                ModeSwitcher.this.configureSingleBufferMode();
                ModeSwitcher.this.onAfterDrawFrame(gl);
            }
        };
    }

    private void onSurfaceCreated() {
        try {
            // A RuntimeException here drops single-buffer mode for the rest of this object's life.
            mViewCustomizer.setSingleBufferMode(isSingleBufferModeEnabled());
        } catch (RuntimeException e) {
            mEnableSingleBufferMode = false;
        }
    }

    private void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // Full-surface rectangle, used as the redraw area when no provider is set.
        mSurfaceRect = new RectF(0, 0, mSurfaceWidth, mSurfaceHeight);
    }

    private void configureSingleBufferMode() {
        // Here the mode simply follows the flag: with the flag off, single-buffer mode is turned
        // off if the customizer still reports it on.
        if (!mEnableSingleBufferMode || !mEnableAutomaticModeSwitching) {
            setSingleBufferModeIfNeeded(mEnableSingleBufferMode);
        } else {
            RectF rect;
            if (mRedrawRectProvider != null) {
                rect = mRedrawRectProvider.getRedrawRect();
            } else {
                rect = mSurfaceRect;
            }
            // An empty or sub-pixel redraw area leaves the current mode unchanged for this frame.
            if (rect.width() < 1 || rect.height() < 1) {
                return;
            }

            // Example on a 1920x1080 surface with factors 0.5: a 1000x200 area gives 1000 >= 960,
            // so multi-buffer is chosen; a 400x300 area keeps single-buffer mode.
            boolean enableMultibuffer = rect.width() >=  mSurfaceWidth * mSurfaceWidthFactor ||
                    rect.height() >=  mSurfaceHeight * mSurfaceHeightFactor;

            setSingleBufferModeIfNeeded(!enableMultibuffer);
        }
    }

    public boolean setSingleBufferMode(boolean enable) {
        return setSingleBufferModeIfNeeded(enable);
    }

    /**
     * Returns true only when the customizer actually changed the mode. Already being in the
     * requested mode returns false without calling it.
     */
    private boolean setSingleBufferModeIfNeeded(boolean enable) {
        if (enable) {
            if (!mViewCustomizer.isSingleBufferModeEnabled()) {
                boolean result = mViewCustomizer.setSingleBufferMode(true);
                if (result) {
                    if (ENABLE_DEBUG_LOGGING) {
                        Log.d(TAG, "Single buffer mode enabled");
                    }
                } else {
                    if (ENABLE_DEBUG_LOGGING) {
                        Log.e(TAG, "Uanble to enable single buffer mode");
                    }
                }
                return result;
            }
        } else {
            if (mViewCustomizer.isSingleBufferModeEnabled()) {
                boolean result = mViewCustomizer.setSingleBufferMode(false);
                if (result) {
                    if (ENABLE_DEBUG_LOGGING) {
                        Log.d(TAG, "Single buffer mode disabled");
                    }
                    // After leaving single-buffer mode, one swap is followed by three rounds of
                    // presentCanvas plus swap, so the presenter can draw into each buffer before
                    // it is shown.
                    mViewCustomizer.swapBuffers();
                    if (mCanvasPresenter != null) {
                        for(int i = 0; i < SF_BUFFER_QUEUE_SIZE; ++i) {
                            mCanvasPresenter.presentCanvas();
                            mViewCustomizer.swapBuffers();
                        }
                    }
                } else {
                    if (ENABLE_DEBUG_LOGGING) {
                        Log.e(TAG, "Unable to disable single buffer mode");
                    }
                }
                return result;
            }
        }
        return false;
    }

    private void onAfterDrawFrame(GL10 gl) {
        if (mEnableSingleBufferMode) {
            // glFinish blocks until all issued GL commands complete, so the frame is fully
            // rendered when the draw callback returns.
            gl.glFinish();
        }
    }

    /**
     * Gives the area redrawn in the current frame; it is read once per frame during automatic
     * switching.
     */
    public interface IRedrawRectProvider {
        RectF getRedrawRect();
    }

    /**
     * Called to redraw the canvas before each swap that follows leaving single-buffer mode.
     */
    public interface ICanvasPresenter {
        void presentCanvas();
    }
}
