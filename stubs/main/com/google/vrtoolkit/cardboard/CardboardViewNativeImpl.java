/*
 * Stand-in for the Cardboard SDK's CardboardViewNativeImpl: a plain side-by-side stereo renderer
 * with a fixed identity head pose, no head sensors and no distortion pass. It keeps the flags and
 * the device parameters it is given.
 */
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CardboardViewNativeImpl implements CardboardViewApi {
    private CardboardDeviceParams params = new CardboardDeviceParams();
    private final HeadTransform headTransform = new HeadTransform();
    private CardboardView.StereoRenderer stereoRenderer;
    private boolean distortionCorrection = true;
    private boolean alignmentMarker = true;
    private boolean vrMode = true;

    /**
     * Context and view are ignored: no native code or head tracker starts here, unlike the SDK's
     * implementation.
     */
    public CardboardViewNativeImpl(Context context, GLSurfaceView view) {
    }

    /**
     * Returns the renderer to install on the view: per frame onNewFrame, the left eye (type 1) in
     * the left half, the right eye (type 2) in the right half, then onFinishFrame with the whole
     * surface.
     */
    @Override
    public GLSurfaceView.Renderer setRenderer(final CardboardView.StereoRenderer renderer) {
        stereoRenderer = renderer;
        return new GLSurfaceView.Renderer() {
            private final Eye leftEye = new Eye(1);
            private final Eye rightEye = new Eye(2);
            private final Viewport viewport = new Viewport();

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                viewport.width = width;
                viewport.height = height;
                renderer.onSurfaceChanged(width / 2, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onNewFrame(headTransform);
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                drawEye(leftEye, 0);
                drawEye(rightEye, viewport.width / 2);
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                GLES20.glViewport(0, 0, viewport.width, viewport.height);
                renderer.onFinishFrame(viewport);
            }

            /** Eye view = half-IPD shift (+x for the left eye) times the head view. */
            private void drawEye(Eye eye, int x) {
                float[] shift = new float[16];
                Matrix.setIdentityM(shift, 0);
                shift[12] = (eye.getType() == 1 ? 0.5f : -0.5f) * params.getInterLensDistance();
                Matrix.multiplyMM(eye.getEyeView(), 0, shift, 0, headTransform.headView, 0);
                GLES20.glViewport(x, 0, viewport.width / 2, viewport.height);
                GLES20.glScissor(x, 0, viewport.width / 2, viewport.height);
                renderer.onDrawEye(eye);
            }
        };
    }

    @Override
    public void resetHeadTracker() {
        Matrix.setIdentityM(headTransform.headView, 0);
    }

    @Override
    public CardboardDeviceParams getCardboardDeviceParams() {
        return params;
    }

    @Override
    public void updateCardboardDeviceParams(CardboardDeviceParams params) {
        this.params = params;
    }

    // Not modelled by this stand-in.
    @Override
    public void setElectronicDisplayStabilizationEnabled(boolean enabled) {
    }

    @Override
    public void setGyroBiasEstimationEnabled(boolean enabled) {
    }

    @Override
    public void setNeckModelEnabled(boolean enabled) {
    }

    @Override
    public void setChromaticAberrationCorrectionEnabled(boolean enabled) {
    }

    @Override
    public void setLowLatencyModeEnabled(boolean enabled) {
    }

    @Override
    public void setSettingsButtonEnabled(boolean enabled) {
    }

    @Override
    public void setRestoreGLStateEnabled(boolean enabled) {
    }

    @Override
    public void setDistortionCorrectionEnabled(boolean enabled) {
        distortionCorrection = enabled;
    }

    @Override
    public boolean getDistortionCorrectionEnabled() {
        return distortionCorrection;
    }

    @Override
    public void setAlignmentMarkerEnabled(boolean enabled) {
        alignmentMarker = enabled;
    }

    @Override
    public boolean getAlignmentMarkerEnabled() {
        return alignmentMarker;
    }

    @Override
    public void setVRModeEnabled(boolean enabled) {
        vrMode = enabled;
    }

    @Override
    public boolean getVRMode() {
        return vrMode;
    }

    /**
     * Does nothing here, and onResume likewise, while the SDK's implementation pauses and resumes
     * its head tracker.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /** Shuts the stereo renderer down, as the view's renderer does when it leaves the window. */
    @Override
    public void onDetachedFromWindow() {
        if (stereoRenderer != null) {
            stereoRenderer.onRendererShutdown();
        }
    }
}
