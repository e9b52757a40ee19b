package com.brisato.lib.vr.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.tracker.TrackerNativeApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineSimpleTest {
    /** J18: the engine resumes, renders frames on a surface and pauses; every frame slot is free again. */
    @Test
    public void engineRendersOnASurfaceAndFreesItsSlots() throws Exception {
        SurfaceRenderer renderer = new SurfaceRenderer();
        renderer.activity = Robolectric.buildActivity(Activity.class).setup().get();
        renderer.platform = new Platform();
        renderer.tracker = new TrackerNativeApi(renderer.activity, 0, renderer.platform);
        EngineSimple engine = new EngineSimple(renderer);
        engine.onResume();
        engine.start(new Surface(new SurfaceTexture(0)));
        while (engine.currentFrame == null) {
            Thread.sleep(1);
        }
        long first = engine.currentFrame.frameId;
        while (engine.currentFrame.frameId < first + 10) {
            Thread.sleep(1);
        }
        engine.onPause();

        assertFalse(engine.isRun());
        for (FrameBuffer buffer : engine.frameBuffers) {
            for (FrameData slot : buffer.frameSlots) {
                assertTrue(slot.ready);
                assertFalse(slot.enabled);
            }
        }
    }
}
