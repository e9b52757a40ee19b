/*
 * Checks how the view drives a renderer through its GL render path in a full activity. One frame
 * gives the head pose, a draw per eye, then the frame end. With multiview, both eyes go to one
 * call, which requires an NVRStereoRenderer2. With a plugin id declared in the app's metadata, a
 * camera preview texture is released when the view is detached before renderDestroy. Renderer
 * callbacks append to calls, whose order the tests compare.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.ViewGroup;

import com.brisato.lib.vr.tracker.HeadInfo;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

import host.Display;
import host.Graphics;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Graphics.Texture.class)
public class BrisatoVRViewTest {
    private final List<String> calls = new ArrayList<>();
    private BrisatoVRView view;

    class Renderer implements NVRStereoRenderer {
        @Override public void onSurfaceCreated(EGLConfig config) { calls.add("created"); }
        @Override public void onSurfaceChanged(int width, int height) { calls.add("changed " + width); }
        @Override public void onPreFrame(HeadInfo headInfo) {
            // The head view must already be set when a frame starts.
            assertNotNull(headInfo.getHeadView());
            calls.add("pre");
        }
        @Override public void onDrawEye(NVREye eye) { calls.add("eye " + eye.getType()); }
        @Override public void onFinFrame() { calls.add("fin"); }
        @Override public void onRendererShutdown() { }
    }

    /**
     * Adds the multiview callback to the logging renderer, so only the multi call differs.
     */
    class MultiViewRenderer extends Renderer implements NVRStereoRenderer2 {
        @Override public void onDrawMultiView(NVREye[] eyes) { calls.add("multi " + eyes.length); }
    }

    @Before
    public void setUp() {
        VendorVRManager.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        view = activity.getBrisatoVRView();
    }

    /** a frame gives the renderer the head pose, one draw per eye, then the frame end. */
    @Test
    public void frameDrawsEachEye() throws Exception {
        view.setNVRRenderer(new Renderer());
        Display display = new Display(view, "glRenderer");
        display.surface(1920, 1080);
        // Drops the created and changed entries so only the frame's calls are compared.
        calls.clear();
        display.frames(1);
        assertEquals(List.of("pre", "eye 0", "eye 1", "fin"), calls);
    }

    /** with multiview on, both eyes go to one call; a plain stereo renderer is refused. */
    @Test
    public void multiViewGoesToOneCallAndNeedsAMultiViewRenderer() throws Exception {
        // The service must report multiview support before the view can turn it on.
        view.getBrisatoVRService().setIntKeyValue(BrisatoVRService.NVR_MULTIVIEW_SUPPORT, 1);
        view.setEnableMultiView(true);
        try {
            // With multiview on, a plain stereo renderer is refused with IllegalArgumentException.
            view.setNVRRenderer(new Renderer());
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("MultiView is ONLY supported by NVRStereoRenderer2"));
        }
        view.setNVRRenderer(new MultiViewRenderer());
        // No surface call here, so the list holds only the frame's calls.
        new Display(view, "glRenderer").frames(1);
        assertEquals(List.of("pre", "multi 2", "fin"), calls);
    }

    /** with the marker plugin declared, a detach before renderDestroy still releases the camera preview. */
    @Test
    public void detachThenRenderDestroyReleasesTheCameraPreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Declares plugin id 5 before a second activity is built; that activity's view is the one
        // used below.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("BRISATO_PLUGIN_IDS", "5");
        view = Robolectric.buildActivity(MainActivity.class).setup().get().getBrisatoVRView();
        view.setNVRRenderer(new Renderer());
        new Display(view, "glRenderer").surface(1920, 1080);
        SurfaceTexture preview = view.getCameraPreViewSurfaceTexture(1920, 1080);
        ((ViewGroup) view.getParent()).removeView(view);
        view.renderDestroy();
        // Both must hold: the view is marked detached and the preview texture is released.
        assertTrue(view.isDetached() && preview.isReleased());
    }
}
