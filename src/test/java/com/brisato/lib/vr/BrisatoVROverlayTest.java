/*
 * Drives a full activity through one measured frame with a renderer that draws an overlay and
 * submits its own pose, while the Graphics shadow records GL calls in order. The expected order is
 * both eyes, the frame end, then the overlay pass bound to its framebuffer at its own viewport,
 * and finally back to framebuffer 0. It also checks that the overlay's texture id and the
 * submitted pose reach the service.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import com.brisato.lib.vr.tracker.HeadInfo;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;

import host.Display;
import host.Graphics;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Graphics.class)
public class BrisatoVROverlayTest {
    /**
     * A column-major matrix with x translation 0.5 in slot 12; it only has to arrive unchanged
     * under key 74.
     */
    private final float[] pose = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0.5f, 0, 0, 1};

    /**
     * Logs only the three callbacks whose order the test asserts; the rest do nothing.
     */
    class Renderer implements NVRStereoRenderer6 {
        @Override public void onSurfaceCreated(EGLConfig config) { }
        @Override public void onSurfaceChanged(int width, int height) { }
        @Override public void onPreFrame(HeadInfo headInfo) { }
        @Override public void onDrawEye(NVREye eye) { Graphics.calls.add("eye"); }
        @Override public void onDrawMultiView(NVREye[] eyes) { }
        @Override public void onFinFrame() { Graphics.calls.add("fin"); }
        @Override public void onRendererShutdown() { }
        @Override public void onDrawOverlayUI() { Graphics.calls.add("overlay"); }
        @Override public float[] onSubmitFramePose() { return pose; }
    }

    /** the overlay pass draws into the overlay FBO after the frame; the submitted pose reaches the service. */
    @Test
    public void overlayPassAndSubmittedPose() throws Exception {
        VendorVRManager.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        BrisatoVRView view = activity.getBrisatoVRView();
        view.setNVRRenderer(new Renderer());
        OverlayUI overlay = view.getOverlayUI();
        overlay.setEnabled(true);
        // FBO mode with 256 by 128 gives the overlay its own framebuffer, whose size the recorded
        // viewport must match.
        overlay.setUseFBOMode(true, 256, 128);
        Display display = new Display(view, "glRenderer");
        display.surface(1920, 1080);
        // The first frame sets the overlay up; its calls are discarded and only the second frame
        // is compared.
        display.frames(1);
        // Starts the measured frame from the default framebuffer, so the final "fb 0" must come
        // from the overlay pass.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Graphics.calls.clear();
        display.frames(1);

        assertEquals(List.of("eye", "eye", "fin", "fb " + overlay.getFrameBufferId(), "viewport 256x128", "overlay", "fb 0"),
                Graphics.calls);
        assertTrue(ShadowLog.getLogsForTag("NativeCore").stream()
                .anyMatch(l -> l.msg.equals("param 62 = " + overlay.getTextureId()) && overlay.getTextureId() > 0));
        Map<Integer, float[]> sent = ReflectionHelpers.getField(Shadow.extract(view.getBrisatoVRService()), "floatParams");
        assertArrayEquals(pose, sent.get(74), 0f);
    }
}
