/*
 * Drives a time-warp stream session frame by frame and checks the loading screen it draws. It
 * covers the logo and footer images, the per-eye projection and view matrices, draws into both eye
 * framebuffers, and drawing stopping after 200 frames. The StreamNative shadow pushes frames and
 * counts updates, and the Graphics shadow records every draw in Graphics.draws. A second test
 * makes every image decode fail.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import host.Graphics;
import host.StreamNative;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StreamNative.class, Graphics.class})
public class LoadingScreenRendererTest {
    /** Makes every image unreadable, as a damaged file would be. */
    @Implements(BitmapFactory.class)
    public static class UnreadableImages {
        @Implementation
        protected static Bitmap decodeStream(InputStream in) {
            // Returning null for every stream makes both image loads fail in the test that
            // installs this shadow.
            return null;
        }
    }

    final VrThread thread = new VrThread();
    // The StreamNative shadow attached to this thread, used to push frames and to set the pose.
    final StreamNative stream = Shadow.extract(thread);

    @Before
    public void setUp() {
        // Time warp on with two frame slots, so thread.timeWarpState holds the loading screen
        // renderer.
        VrThreadTest.connect(thread, true, 2);
        // Drops the draws recorded during connect, so each test sees only the draws of its own
        // frames.
        Graphics.draws.clear();
    }

    @After
    public void tearDown() throws Exception {
        thread.close();
        thread.quit();
        thread.workerThread.join();
    }

    /** Plays frames as the native side does: each rendered frame is taken and handed back. */
    private StreamRenderTexture frames(int count) {
        StreamRenderTexture frame = null;
        for (int i = 0; i < count; i++) {
            stream.frame();
            frame = thread.renderNative();
            // Handing the slot back keeps one free, so the next stream.frame always has a slot to
            // fill.
            thread.releaseTextureNative();
        }
        return frame;
    }

    /** Frame buffers the texture was drawn into. */
    private static List<Integer> targetsOf(int texture) {
        return Graphics.draws.stream().filter(d -> d.texture == texture).map(d -> d.frameBuffer)
                .collect(Collectors.toList());
    }

    /**
     * Logo and footer come from the shipped image files and are drawn into both eyes, placed
     * with each eye's FOV and the frame's pose, for 200 frames only.
     */
    @Test
    public void loadingScreenDrawsOverTheFirst200Frames() {
        LoadingScreenRenderer screen = thread.timeWarpState;
        assertEquals(List.of(200, 100, 0xff1e88e5), List.of(screen.logoWidth, screen.logoHeight,
                screen.logoBitmap.getPixel(100, 50)));
        assertEquals(List.of(300, 60, 0xffff9800), List.of(screen.footerWidth, screen.footerHeight,
                screen.footerBitmap.getPixel(150, 30)));
        // The left eye sees 45 degrees left and up and 0 right and down, so x spans -1..0 and y
        // 0..1, giving -1 and 1; the right eye mirrors this.
        assertEquals(-1f, screen.leftProjection[8], 1e-5f);
        assertEquals(1f, screen.leftProjection[9], 1e-5f);
        assertEquals(1f, screen.rightProjection[8], 1e-5f);
        assertEquals(-1f, screen.rightProjection[9], 1e-5f);
        stream.pose.px = 1f;
        StreamRenderTexture frame = frames(1);
        List<Integer> eyes = List.of(frame.leftFrameBuffer, frame.rightFrameBuffer);
        assertEquals(eyes, targetsOf(screen.logoTexture));
        assertEquals(eyes, targetsOf(screen.footerTexture));
        // The head moved 1 m right; each eye sits 32 mm to its side of the head.
        assertEquals(-0.968f, screen.leftView[12], 1e-5f);
        assertEquals(-1.032f, screen.rightView[12], 1e-5f);

        // This brings the total to 200 frames, so the next one is the first past the loading
        // screen; the updates add up to 1 + 199 + 1 = 201.
        frames(199);
        Graphics.draws.clear();
        frames(1);
        assertEquals(List.of(), targetsOf(screen.logoTexture));
        assertEquals(201, stream.updates);
    }

    /** An image that cannot be read is logged and frames render without the logo and footer. */
    @Test
    @Config(shadows = UnreadableImages.class)
    public void failedImageLoadIsLoggedAndFramesStillRender() {
        List<String> log = ShadowLog.getLogsForTag("b").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(log.containsAll(List.of("get logo failed. cannot read loading_logo.png",
                "get footer failedcannot read loading_footer.png")));
        StreamRenderTexture frame = frames(1);
        // With both images missing, the only draws are the stream frame into the left and then the
        // right eye framebuffer.
        assertEquals(List.of(frame.leftFrameBuffer, frame.rightFrameBuffer),
                Graphics.draws.stream().map(d -> d.frameBuffer).collect(Collectors.toList()));
    }
}
