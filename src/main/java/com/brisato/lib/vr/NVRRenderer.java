/*
 * Callbacks an app renderer implements: surface creation and size, per-frame hooks (one of which
 * receives the head pose as HeadInfo), and shutdown.
 */
package com.brisato.lib.vr;

import com.brisato.lib.vr.tracker.HeadInfo;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Base type of an app's VR renderer.
 */
public interface NVRRenderer {
    void onSurfaceCreated(EGLConfig config);

    void onSurfaceChanged(int width, int height);

    void onPreFrame(HeadInfo headInfo);

    void onFinFrame();

    void onRendererShutdown();
}
