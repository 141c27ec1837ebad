/*
 * Sets up a GLSurfaceView for single-buffer drawing. The constructor installs a config chooser
 * that demands an 8-bit RGBA window config whose surface can change its render buffer.
 * isDeviceSupported lets a caller check for the extension before building one, setSingleBufferMode
 * switches the live surface between single and back buffer, and swapBuffers presents the current
 * surface.
 */
package com.norletor.egl.mutablerenderbuffer;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

/**
 * Gives a GLSurfaceView an EGL configuration with a mutable render buffer and switches its window
 * surface between single-buffer and back-buffer rendering. setSingleBufferMode and swapBuffers
 * act on the current surface, so they run on the view's GL thread.
 */
public class GLSurfaceViewCustomizer {
    static String TAG = "EGLSingleBufferMode";
    static final String EXTENSION = "EGL_KHR_mutable_render_buffer";
    /**
     * Surface-type bit defined by the mutable render buffer extension; requiring it keeps
     * eglChooseConfig from picking a config whose surface would refuse the later EGL_RENDER_BUFFER
     * change.
     */
    static final int EGL_MUTABLE_RENDER_BUFFER_BIT_KHR = 0x1000;
    static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;

    boolean ENABLE_DEBUG_LOGGING = false;
    boolean mSingleBufferModeEnabled = false;

    public GLSurfaceViewCustomizer(int eglContextClientVersion, GLSurfaceView view) {
        // A version of 3 or above asks for an ES 3 config; anything lower falls back to ES 2.
        final int renderableType = eglContextClientVersion >= 3 ? EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        view.setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser() {
            @Override
            public EGLConfig chooseConfig(EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display) {
                int[] attributes = {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, renderableType,
                        EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL_MUTABLE_RENDER_BUFFER_BIT_KHR,
                        EGL10.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                // Only one config is asked for, and EGL returns its best-sorted match. When
                // nothing matches, this throws instead of silently using a config without the
                // mutable bit.
                if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
                    throw new IllegalArgumentException("No EGL config with a mutable render buffer");
                }
                return configs[0];
            }
        });
    }

    /**
     * True where the platform is API 24 or later and EGL offers EGL_KHR_mutable_render_buffer;
     * false on any failure to ask.
     */
    public static boolean isDeviceSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (display == null || display == EGL14.EGL_NO_DISPLAY) {
                return false;
            }
            int[] version = new int[2];
            // eglInitialize writes the EGL major version into version[0] and the minor into
            // version[1]; the check needs only its success.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                return false;
            }
            String extensions = EGL14.eglQueryString(display, EGL10.EGL_EXTENSIONS);
            // Plain substring search in EGL's space-separated extension list.
            return extensions != null && extensions.contains(EXTENSION);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public void enableDebugLogging(boolean debugLoggingEnabled) {
        ENABLE_DEBUG_LOGGING = debugLoggingEnabled;
    }

    public boolean isSingleBufferModeEnabled() {
        return mSingleBufferModeEnabled;
    }

    /**
     * Asks for the render buffer on the current window surface; it takes effect at the next swap.
     */
    public boolean setSingleBufferMode(boolean enable) {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface surface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        boolean result = EGL14.eglSurfaceAttrib(display, surface, EGL14.EGL_RENDER_BUFFER,
                enable ? EGL14.EGL_SINGLE_BUFFER : EGL14.EGL_BACK_BUFFER);
        if (result) {
            // The flag changes only when EGL accepts the request, so it records the mode asked
            // for, not whether a swap has applied it yet.
            mSingleBufferModeEnabled = enable;
        } else if (ENABLE_DEBUG_LOGGING) {
            // eglGetError is read at once because it reports the calling thread's last EGL error.
            Log.e(TAG, "eglSurfaceAttrib failed: " + EGL14.eglGetError());
        }
        return result;
    }

    public void swapBuffers() {
        // Acts on the current draw surface, so the caller must be on the thread whose EGL context
        // is current.
        EGL14.eglSwapBuffers(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW));
    }
}
