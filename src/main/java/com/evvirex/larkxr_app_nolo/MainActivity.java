/*
 * Sets up the VR activity. onCreate builds the SDK view, a VrThread, and a StreamRenderer
 * configured from the OS eye data; onDestroy closes and then quits the thread. The renderer drives
 * the stream on the view's GL thread. onSurfaceCreated creates the shared EGL context and
 * connects, onPreFrame takes the latest frame, onDrawEye draws one of its textures per eye, and
 * onFinFrame hands the frame back. frame carries the state across these callbacks within one
 * frame.
 */
package com.evvirex.larkxr_app_nolo;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVRActivity;
import com.brisato.lib.vr.BrisatoVRView;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.vrcontexts.StreamRenderTexture;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import javax.microedition.khronos.egl.EGLConfig;

import gl.GlShaderProgram;
import gl.MatrixConverter;

/**
 * The app's VR activity: the SDK's VR view showing the frames of the stream client.
 */
public class MainActivity extends BrisatoVRActivity {
    private static final String TAG = "MainActivity";
    public VrThread vrThread;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        BrisatoVRView view = new BrisatoVRView(this);
        vrThread = new VrThread();
        // The config is built before the renderer exists, so onSurfaceCreated can read its FOV.
        view.setNVRRenderer(new StreamRenderer(vrThread, eyeConfig(view.getNVRConfigArray())));
        setNVRView(view);
    }

    /**
     * The eye size and FOV from the OS's full engine config, in the layout the SDK reads it
     * (BrisatoVRServiceCardboard.getCardboardConfig): left-eye FOV left, right, bottom, top at
     * [3..6], screen width and height at [9] and [10]. Without it NVRConfig's defaults stay.
     */
    static NVRConfig eyeConfig(float[] full) {
        NVRConfig config = new NVRConfig();
        // Needs at least 12 entries; with a null or shorter array every field keeps its default.
        if (full != null && full.length >= 12) {
            config.setLeft_eye_fov_left(full[3]);
            config.setLeft_eye_fov_right(full[4]);
            config.setLeft_eye_fov_bottom(full[5]);
            config.setLeft_eye_fov_top(full[6]);
            // Screen sizes arrive as floats and are cut to int; for example, 1919.9 becomes 1919.
            config.setScreen_width((int) full[9]);
            config.setScreen_height((int) full[10]);
        }
        return config;
    }

    @Override
    protected void onDestroy() {
        vrThread.close();
        vrThread.quit();
        super.onDestroy();
    }

    /** Draws each eye's texture of the stream's latest frame and hands the frame back after. */
    static class StreamRenderer implements NVRStereoRenderer {
        /**
         * Identity transform built once from a fresh android Matrix and shared by every draw.
         */
        private static final float[] IDENTITY = MatrixConverter.fromMatrix(new android.graphics.Matrix());
        private final GlShaderProgram quad = new GlShaderProgram();
        private final VrThread vrThread;
        private final NVRConfig config;
        /**
         * Taken in onPreFrame, read by both onDrawEye calls, and cleared in onFinFrame. Null means
         * there is nothing to draw this frame.
         */
        private StreamRenderTexture frame;

        StreamRenderer(VrThread vrThread, NVRConfig config) {
            this.vrThread = vrThread;
            this.config = config;
        }

        /**
         * Runs on the view's GL thread: the stream's context is made sharing the view's, so the
         * eye textures it hands out can be drawn here, then the stream connects. Both eyes take
         * the left-eye FOV, as the SDK's eyes do.
         */
        @Override
        public void onSurfaceCreated(EGLConfig eglConfig) {
            // eglGetCurrentContext returns the view's context only because this callback runs with
            // that context current.
            EglUtils.init(EGL14.eglGetCurrentContext());
            float l = config.getLeft_eye_fov_left(), r = config.getLeft_eye_fov_right();
            float t = config.getLeft_eye_fov_top(), b = config.getLeft_eye_fov_bottom();
            // The width passed is twice the config's eye_fb_res_x, which eyeConfig does not set.
            // The FOV values go in as left, right, top, bottom, an order different from the
            // bottom-before-top layout that eyeConfig reads.
            vrThread.connect(72, true, (int) config.eye_fb_res_x * 2, (int) config.eye_fb_res_y,
                    l, r, t, b, l, r, t, b, true, false, false, false, true, 3);
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
        }

        @Override
        public void onPreFrame(HeadInfo headInfo) {
            // Null when no frame is ready; both eyes then only clear.
            frame = vrThread.renderNative();
            if (frame != null) {
                Log.v(TAG, "eyes draw stream textures " + frame.leftTexture + ", " + frame.rightTexture);
            }
        }

        @Override
        public void onDrawEye(NVREye eye) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            // Each eye is cleared every frame, so nothing stale stays on screen when frame is
            // null.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            if (frame != null) {
                int[] v = new int[4];
                // The current viewport is read back so the texture is drawn at the eye's own size
                // and offset (x, y, width, height).
                GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, v, 0);
                // Any eye that is not EYE_LEFT gets the right texture.
                quad.drawTexture(eye.getType() == NVREye.EYE_LEFT ? frame.leftTexture : frame.rightTexture,
                        IDENTITY, 1f, v[2], v[3], v[0], v[1], v[2], v[3], null);
            }
        }

        @Override
        public void onFinFrame() {
            if (frame != null) {
                // Handed back only when a frame was taken, so each renderNative result is returned
                // exactly once.
                vrThread.releaseTextureNative();
                Log.v(TAG, "stream frame handed back");
                // Cleared so the next frame draws nothing unless onPreFrame gets a new one.
                frame = null;
            }
        }

        @Override
        public void onRendererShutdown() {
            // Only the quad program is freed here; vrThread is closed in onDestroy.
            quad.release();
        }
    }
}
