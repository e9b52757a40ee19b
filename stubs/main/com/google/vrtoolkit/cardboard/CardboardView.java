/*
 * Stand-in for the Cardboard SDK's CardboardView: only the stereo renderer callback interface.
 */
package com.google.vrtoolkit.cardboard;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Extends nothing here; the SDK's CardboardView is a GLSurfaceView.
 */
public class CardboardView {

    /**
     * Per-frame callbacks of a stereo renderer; width in onSurfaceChanged is one eye's width.
     */
    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }
}
