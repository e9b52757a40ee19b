/*
 * Stand-in for the platform's EGL context handle (see javax/microedition/khronos/egl/EGLContext
 * here): it skips the native GL binding the platform class loads.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long handle) {
    }

    @Override
    public GL getGL() {
        // Null here, unlike the platform's GL object.
        return null;
    }
}
