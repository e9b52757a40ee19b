/*
 * Callbacks for the creation and loss of the GL context and, as a separate pair, of the surface.
 */
package com.brisato.lib.vr;

/**
 * EGL context and surface life callbacks.
 */
public interface NVRGLStateListener {
    void onContextCreate();

    void onContextDestory();

    void onSurfaceCreate();

    void onSurfaceDestory();
}
