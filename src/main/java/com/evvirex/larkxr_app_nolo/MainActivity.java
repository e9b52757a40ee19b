package com.evvirex.larkxr_app_nolo;

import android.opengl.GLES20;
import android.os.Bundle;

import com.brisato.lib.vr.BrisatoVRActivity;
import com.brisato.lib.vr.BrisatoVRView;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;
import com.evvirex.cloudlarkxrkit.vrcontexts.StreamRenderTexture;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import javax.microedition.khronos.egl.EGLConfig;

import gl.GlShaderProgram;
import gl.MatrixConverter;

/**
 * The app's VR activity: the SDK's VR view showing the frames of the stream client.
 */
public class MainActivity extends BrisatoVRActivity {
    public VrThread vrThread;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        BrisatoVRView view = new BrisatoVRView(this);
        vrThread = new VrThread();
        view.setNVRRenderer(new StreamRenderer(vrThread));
        setNVRView(view);
        // The eye size and FOV the SDK's eyes are built from; both eyes take the left-eye FOV.
        NVRConfig config = new NVRConfig(getNVRConfigArray());
        float l = config.getLeft_eye_fov_left(), r = config.getLeft_eye_fov_right();
        float t = config.getLeft_eye_fov_top(), b = config.getLeft_eye_fov_bottom();
        vrThread.connect(72, true, (int) config.eye_fb_res_x * 2, (int) config.eye_fb_res_y,
                l, r, t, b, l, r, t, b, true, false, false, false, true, 3);
    }

    @Override
    protected void onDestroy() {
        vrThread.close();
        vrThread.quit();
        super.onDestroy();
    }

    /** Draws each eye's texture of the stream's latest frame and hands the frame back after. */
    static class StreamRenderer implements NVRStereoRenderer {
        private static final float[] IDENTITY = MatrixConverter.fromMatrix(new android.graphics.Matrix());
        private final GlShaderProgram quad = new GlShaderProgram();
        private final VrThread vrThread;
        private StreamRenderTexture frame;

        StreamRenderer(VrThread vrThread) {
            this.vrThread = vrThread;
        }

        @Override
        public void onSurfaceCreated(EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
        }

        @Override
        public void onPreFrame(HeadInfo headInfo) {
            frame = vrThread.renderNative();
        }

        @Override
        public void onDrawEye(NVREye eye) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            if (frame != null) {
                int[] v = new int[4];
                GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, v, 0);
                quad.drawTexture(eye.getType() == NVREye.EYE_LEFT ? frame.leftTexture : frame.rightTexture,
                        IDENTITY, 1f, v[2], v[3], v[0], v[1], v[2], v[3], null);
            }
        }

        @Override
        public void onFinFrame() {
            if (frame != null) {
                vrThread.releaseTextureNative();
                frame = null;
            }
        }

        @Override
        public void onRendererShutdown() {
            quad.release();
        }
    }
}
