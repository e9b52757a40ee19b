/*
 * Creates an EGL14 context and a 1x1 pbuffer when constructed, and offers making them current,
 * swapping, and tearing them down. EglUtils constructs it and keeps it as the single session.
 * release destroys both objects and clears that reference, so EglUtils.isContextInited turns
 * false.
 */
package com.evvirex.cloudlarkxrkit.eglutils;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL14 context (GLES 3) with a 1x1 pbuffer surface to make it current on; it shares the
 * textures of the context it is given.
 */
public final class EglSession {
    private final EGLDisplay display;
    private final EGLContext context;
    private final EGLSurface surface;

    EglSession(EGLContext shareContext) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor version are written into the two slots of one array; nothing reads
        // them afterwards.
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        // Only the first matching config is requested, and it is used for both the context and the
        // surface.
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, new int[1], 0);
        context = EGL14.eglCreateContext(display, configs[0], shareContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        // Both creations are checked together, and the error reported is the latest EGL error, in
        // hex.
        if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("EGL context creation failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeCurrent() {
        // Binds the pbuffer as both draw and read surface. This must be called on the thread that
        // will issue the GL calls.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(display, surface);
    }

    /**
     * Destroys the context and surface and drops them from EglUtils, so the next init makes new ones.
     */
    public void release() {
        // Unbinds first, so the context and surface are no longer current when they are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EglUtils.session = null;
    }
}
