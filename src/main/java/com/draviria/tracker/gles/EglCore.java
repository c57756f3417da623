/*
 * Sets up an offscreen OpenGL ES 2 context. createEGLContext initialises the default display,
 * picks an RGBA8888 config usable for pbuffers, creates the context and a 1x1 pbuffer, and makes
 * them current on the calling thread, so GL calls must stay on that thread. release undoes this
 * and resets the fields, so a second release skips the EGL calls.
 */
package com.draviria.tracker.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * An OpenGL ES 2 context with a 1x1 pbuffer surface, made current on the calling thread.
 */
public class EglCore {
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public void createEGLContext() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // On failure the method logs and returns early, leaving context and surface at their
        // EGL_NO_ values.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            Log.e("EglCore", "eglInitialize failed:" + EGL14.eglGetError());
            return;
        }
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            Log.e("EglCore", "no EGL config:" + EGL14.eglGetError());
            return;
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The pbuffer is only 1x1 because it exists just so the context can be made current
        // without a window. Offscreen drawing at any real size has to go to framebuffer objects.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            Log.e("EglCore", "eglMakeCurrent failed:" + EGL14.eglGetError());
        }
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Releases the context from the thread before its surface and context are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
