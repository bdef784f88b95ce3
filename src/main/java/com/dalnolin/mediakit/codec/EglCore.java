/*
 * Sets up EGL on the default display for GLES 2 drawing into the given Surface. It initializes the
 * display, picks one config with 8-bit RGBA that can render GLES 2 and is marked recordable, then
 * creates a context and a window surface on that config, throwing IllegalStateException at any
 * failed step. makeCurrent must run on the drawing thread before any GL call. Each frame is then
 * stamped with setPresentationTime and pushed with swapBuffers, and release undoes everything.
 */
package com.dalnolin.mediakit.codec;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL14 display, a GLES 2 context and a recordable window surface on the given Surface
 * (e.g. a video encoder's input surface).
 */
public class EglCore {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLSurface eglSurface;
    public Surface surface;

    public EglCore(Surface surface) {
        this.surface = surface;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new IllegalStateException("Unable to get EGL14 display");
        }
        // The major version lands at index 0 and the minor at index 1; neither is read afterwards.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("Unable to initialize EGL14");
        }
        // Key and value pairs ending with EGL_NONE; the recordable flag asks for a config whose
        // surfaces can feed a video encoder's input Surface.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config; a call can succeed with zero matches, so count is checked
        // as well.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("Unable to find a recordable RGBA8888 EGL config");
        }
        // Client version 2 matches the EGL_OPENGL_ES2_BIT asked of the config; EGL_NO_CONTEXT
        // means no objects are shared with another context.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        checkError("eglCreateContext");
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        checkError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new IllegalStateException("Surface was null");
        }
    }

    private static void checkError(String operation) {
        // eglGetError returns and clears this thread's last error, so it must run right after the
        // call it checks.
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new IllegalStateException(operation + ": EGL error 0x" + Integer.toHexString(error));
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new IllegalStateException("eglMakeCurrent failed");
        }
    }

    /**
     * Returns false on failure instead of throwing, leaving the decision to the caller.
     */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Time of the next swapped frame, in microseconds (EGL takes nanoseconds).
     */
    public void setPresentationTime(long presentationTimeUs) {
        // Must be set before swapBuffers for the frame it stamps; for example 33_333 us becomes
        // 33_333_000 ns.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, presentationTimeUs * 1000L);
    }

    public void release() {
        if (eglDisplay != null && eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context and surface are unbound first, because EGL defers destroying ones that
            // are still current.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        // Fields are reset even when nothing was set up, and a second call skips the EGL calls.
        // The Surface is only dropped here and not released.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        surface = null;
    }
}
