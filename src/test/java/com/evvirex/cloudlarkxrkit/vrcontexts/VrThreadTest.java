/*
 * Tests VrThread's stream session on its worker looper. connect builds the decoder and frame slots
 * with per-eye targets, and each frame fills a slot that renderNative hands out and
 * releaseTextureNative takes back. close tears it all down. Other cases cover a failing
 * eglMakeCurrent and frames that arrive without the native pointer or a free slot.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import host.Graphics;
import host.StreamNative;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StreamNative.class, Graphics.class})
public class VrThreadTest {
    final VrThread thread = new VrThread();
    final StreamNative stream = Shadow.extract(thread);

    /**
     * Connects as the native side does, side by side with the frame queue; the left eye sees left
     * and up, the right eye right and down.
     */
    static void connect(VrThread thread, boolean timeWarp, int maxFrame) {
        // The eight FOV values give the left eye 45 degrees left and up and the right eye 45
        // degrees right and down, all other sides 0; maxFrame sets the number of slots.
        thread.connect(72, true, 1920, 1080, 45, 0, 45, 0, 0, 45, 0, 45,
                timeWarp, false, false, false, true, maxFrame);
        idle(thread);
    }

    static void idle(VrThread thread) {
        // Runs the work posted to the main looper and then to the worker's looper, so connect's
        // setup has finished on return.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(thread.workerThread.getLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        thread.close();
        thread.quit();
        thread.workerThread.join();
    }

    /**
     * Decoder, slots and eye targets; a frame fills a slot that renderNative hands out and
     * releaseTextureNative takes back; close releases all.
     */
    @Test
    public void streamSessionRendersFramesIntoSlots() {
        connect(thread, false, 2);
        DecoderThread decoder = thread.decoderThread;
        assertSame(decoder, stream.decoder);
        assertEquals(2, thread.frameQueue.slots.size());
        FrameQueue.FrameSlot slot = thread.frameQueue.slots.peek();
        assertNotEquals(0, slot.renderer.leftEyeRgb.frameBuffer);

        stream.frame();
        // One frame gives one update, and it is drawn into a free slot.
        assertEquals(1, stream.updates);
        StreamRenderTexture texture = thread.renderNative();
        assertEquals(0, texture.frameIndex); // the surface's frame time, 0 without a display
        assertEquals(slot.renderer.leftEyeRgb.texture, texture.leftTexture);
        assertEquals(slot.renderer.rightEyeRgb.frameBuffer, texture.rightFrameBuffer);
        // Only one frame is ready, so a second call has nothing to hand out.
        assertNull(thread.renderNative());
        thread.releaseTextureNative();
        // Release puts the slot back, so both slots are free again.
        assertEquals(2, thread.frameQueue.slots.size());

        thread.close();
        // close posts its work, so the loopers must run before the test can check that the decoder
        // is gone, its thread stopped, the eye texture deleted and the context released.
        idle(thread);
        assertNull(stream.decoder);
        assertFalse(decoder.isAlive());
        assertEquals(0, slot.renderer.leftEyeRgb.texture);
        assertFalse(EglUtils.isContextInited());
    }

    /** A driver that cannot make the stream's context current. */
    @Implements(EGL14.class)
    public static class NoCurrentEgl extends ShadowEGL14 {
        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            // Every eglMakeCurrent call fails while this shadow is installed.
            return false;
        }
    }

    /** When the context cannot be made current, connect makes no decoder and the worker lives on. */
    @Test
    @Config(shadows = NoCurrentEgl.class)
    public void connectWithoutCurrentContextMakesNoDecoder() {
        connect(thread, false, 1);
        assertNull(thread.decoderThread);
        assertTrue(thread.workerThread.isAlive());
    }

    /** Nothing renders without the native pointer; with no free slot a frame waits for one. */
    @Test
    public void framesNeedTheNativePointerAndAFreeSlot() {
        connect(thread, false, 1);
        thread.unregisterNativeUdpPtr();
        stream.frame();
        // Without the native pointer the frame makes no update.
        assertEquals(0, stream.updates);

        thread.registerNativeUdpPtr(1);
        stream.frame();
        stream.frame();
        // maxFrame 1 gives a single slot: the first frame fills it, and the second waits until the
        // slot comes back.
        assertEquals(1, stream.updates);
        thread.renderNative();
        thread.releaseTextureNative();
        // The waiting frame is retried after a delay, so advancing the clock 5 ms and idling the
        // loopers runs that retry.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        idle(thread);
        assertEquals(2, stream.updates);
    }
}
