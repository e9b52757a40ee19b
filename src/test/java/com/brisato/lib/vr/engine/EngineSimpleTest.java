/*
 * Runs EngineSimple with a hand-built SurfaceRenderer whose activity, platform and tracker fields
 * are filled in directly. The first test starts the render loop on a surface made from a
 * SurfaceTexture, polls until at least ten frames have passed, pauses, and inspects every frame
 * slot. The second test only sets up the eyes and reads one eye's view matrix.
 */
package com.brisato.lib.vr.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.view.Surface;

import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.tracker.TrackerNativeApi;
import com.brisato.vrconfig.NVRConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineSimpleTest {
    /** The engine resumes, renders frames on a surface and pauses; every frame slot is free again. */
    @Test
    public void engineRendersOnASurfaceAndFreesItsSlots() throws Exception {
        SurfaceRenderer renderer = new SurfaceRenderer();
        renderer.activity = Robolectric.buildActivity(Activity.class).setup().get();
        renderer.platform = new Platform();
        renderer.tracker = new TrackerNativeApi(renderer.activity, 0, renderer.platform);
        EngineSimple engine = new EngineSimple(renderer);
        engine.onResume();
        engine.start(new Surface(new SurfaceTexture(0)));
        // currentFrame is set by the engine's own thread, so the test busy-waits for it; the loop
        // has no timeout, so an engine that never renders hangs the test.
        while (engine.currentFrame == null) {
            Thread.sleep(1);
        }
        long first = engine.currentFrame.frameId;
        // Waits for ten frames past the first id seen, so the loop has really cycled rather than
        // produced a single frame.
        while (engine.currentFrame.frameId < first + 10) {
            Thread.sleep(1);
        }
        // The checks below run right after onPause, so it must stop the loop and return every slot
        // before it returns.
        engine.onPause();

        assertFalse(engine.isRun());
        for (FrameBuffer buffer : engine.frameBuffers) {
            for (FrameData slot : buffer.frameSlots) {
                assertTrue(slot.ready);
                assertFalse(slot.enabled);
            }
        }
    }

    /** A config given again after the eyes exist still shifts each eye by half the ipd. */
    @Test
    public void configChangeKeepsTheEyeShift() {
        SurfaceRenderer renderer = new SurfaceRenderer();
        renderer.platform = new Platform();
        EngineSimple engine = new EngineSimple(renderer);
        NVRConfig config = new NVRConfig();
        // The same config is given once before initEye and again after it, which is the case under
        // test.
        engine.setNVRConfig(config);
        engine.initEye();
        engine.setNVRConfig(config);
        float[] head = new float[16];
        Matrix.setIdentityM(head, 0);
        engine.eyes[1].setHeadTransform(head);
        // Element 12 is the x translation of the column-major view matrix; with an identity head,
        // eye 1 is shifted by minus half the ipd.
        assertEquals(-config.eye_ipd / 2f, engine.eyes[1].getView()[12], 1e-6f);
    }
}
