/*
 * Keeps one EglSession in a static field: init creates it, getEglBase hands it out, and
 * EglSession.release clears it. The two texture helpers act on whatever GL context is current on
 * the calling thread.
 */
package com.evvirex.cloudlarkxrkit.eglutils;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;

/**
 * Owns the kit's EGL context (GLES 3), in which the decoder texture and the eye targets are made.
 */
public final class EglUtils {
    /** Cleared by {@link EglSession#release()}. */
    static EglSession session;

    /**
     * Creates the context and its pbuffer surface, sharing no other context's textures.
     */
    public static void init() {
        init(EGL14.EGL_NO_CONTEXT);
    }

    /**
     * Creates the context sharing the textures of shareContext (the VR view's, so the eye targets
     * made here can be drawn there). The session is made current where it renders.
     */
    public static void init(EGLContext shareContext) {
        // A second init overwrites the reference, so release any earlier session first.
        session = new EglSession(shareContext);
    }

    public static boolean isContextInited() {
        return session != null;
    }

    public static EglSession getEglBase() {
        return session;
    }

    public static void releseTexture(int texture) {
        // Deletes the name in the context current on this thread.
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    /**
     * Creates a texture of the given target with linear filtering and edge clamping.
     */
    public static int generateTexture(int target) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        // Texture parameters apply to the bound texture, so it is bound first. Afterwards the
        // binding for this target is set to 0, not back to whatever was bound before.
        GLES20.glBindTexture(target, texture[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return texture[0];
    }
}
