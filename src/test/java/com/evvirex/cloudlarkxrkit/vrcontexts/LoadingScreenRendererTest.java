package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.util.List;
import java.util.stream.Collectors;

import host.Graphics;
import host.StreamNative;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StreamNative.class, Graphics.class})
public class LoadingScreenRendererTest {
    /** Makes every image load fail, as an unreachable image would. */
    @Implements(value = BitmapLoader.class, isInAndroidSdk = false)
    public static class FailingLoader {
        @Implementation
        protected void load(BitmapLoader.BitmapCallback callback) {
            callback.onFailed("no image");
        }
    }

    final VrThread thread = new VrThread();
    final StreamNative stream = Shadow.extract(thread);

    @Before
    public void setUp() {
        VrThreadTest.connect(thread, true, 2);
        thread.registerNativeUdpPtr(1);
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
            VrThreadTest.frame(thread);
            frame = thread.renderNative();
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
     * J33: logo and footer are drawn into both eyes, placed with each eye's FOV and the frame's
     * pose, for 200 frames only.
     */
    @Test
    public void loadingScreenDrawsOverTheFirst200Frames() {
        LoadingScreenRenderer screen = thread.timeWarpState;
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

        frames(199);
        Graphics.draws.clear();
        frames(1);
        assertEquals(List.of(), targetsOf(screen.logoTexture));
        assertEquals(201, stream.updates);
    }

    /** J33: a failed image load is logged and frames render without the logo and footer. */
    @Test
    @Config(shadows = FailingLoader.class)
    public void failedImageLoadIsLoggedAndFramesStillRender() {
        List<String> log = ShadowLog.getLogsForTag("b").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(log.containsAll(List.of("get logo failed. no image", "get footer failedno image")));
        StreamRenderTexture frame = frames(1);
        assertEquals(List.of(frame.leftFrameBuffer, frame.rightFrameBuffer),
                Graphics.draws.stream().map(d -> d.frameBuffer).collect(Collectors.toList()));
    }
}
