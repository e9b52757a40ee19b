package com.evvirex.larkxr_app_nolo;

import android.opengl.GLES20;
import android.os.Bundle;

import com.brisato.lib.vr.BrisatoVRActivity;
import com.brisato.lib.vr.BrisatoVRView;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.tracker.HeadInfo;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * The app's VR activity: the SDK's VR view with the app's renderer.
 */
public class MainActivity extends BrisatoVRActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        BrisatoVRView view = new BrisatoVRView(this);
        view.setNVRRenderer(new StreamRenderer());
        setNVRView(view);
    }

    /** Draws each eye of the frame. */
    static class StreamRenderer implements NVRStereoRenderer {
        @Override
        public void onSurfaceCreated(EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
        }

        @Override
        public void onPreFrame(HeadInfo headInfo) {
        }

        @Override
        public void onDrawEye(NVREye eye) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }

        @Override
        public void onFinFrame() {
        }

        @Override
        public void onRendererShutdown() {
        }
    }
}
