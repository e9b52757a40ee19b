package com.evvirex.cloudlarkxrkit.eglutils;

import android.opengl.GLES20;

/**
 * Owns the kit's EGL context (GLES 3), in which the decoder texture and the eye targets are made.
 */
public final class EglUtils {
    /** Cleared by {@link EglSession#release()}. */
    static EglSession session;

    /**
     * Creates the context and its pbuffer surface; call it on the thread that renders.
     */
    public static void init() {
        session = new EglSession();
    }

    public static boolean isContextInited() {
        return session != null;
    }

    public static EglSession getEglBase() {
        return session;
    }

    public static void releseTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    /**
     * Creates a texture of the given target with linear filtering and edge clamping.
     */
    public static int generateTexture(int target) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(target, texture[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return texture[0];
    }
}
