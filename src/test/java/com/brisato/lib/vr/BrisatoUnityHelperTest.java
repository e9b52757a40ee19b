/*
 * Checks that BrisatoUnityHelper copies each new camera frame from its SurfaceTexture into the
 * Unity texture, restores the caller's GL state and can save one frame as a picture. The Graphics
 * shadow records each GL call as text in Graphics.calls, which the assertions compare.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Looper;

import com.brisato.lib.vr.listener.NVRScreenShotListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Graphics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Graphics.class, Graphics.Texture.class})
public class BrisatoUnityHelperTest {

    // Posts a frame and runs the main looper so the frame-available callback marks the texture as
    // new before copyTexture is called.
    private static void newFrame(SurfaceTexture texture) {
        Graphics.Texture.post(texture);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** each new camera frame is copied into Unity's texture; a requested picture is written. */
    @Test
    public void copiesNewFramesIntoTheTextureAndTakesAPicture() throws Exception {
        BrisatoUnityHelper helper = new BrisatoUnityHelper();
        helper.setTextureId(9, 64, 32);
        SurfaceTexture texture = helper.getSurfaceTexture();
        // No frame has arrived yet, so there is nothing to copy.
        assertFalse(helper.copyTexture());

        newFrame(texture);
        assertTrue(helper.copyTexture());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 5);
        GLES20.glViewport(0, 0, 1920, 1080);
        newFrame(texture);
        Graphics.calls.clear();
        assertTrue(helper.copyTexture());
        // The helper's own framebuffer is bound first, and its name is taken from the log because
        // the test does not know it.
        String fbo = Graphics.calls.get(0);
        // The copy targets the 64×32 texture set above, then restores framebuffer 5 and the
        // 1920×1080 viewport that the caller had bound.
        assertEquals(List.of(fbo, "viewport 64x32", "oes " + helper.getOESTextureId(), "draw", "fb 5", "viewport 1920x1080"),
                Graphics.calls);

        Graphics.calls.clear();
        assertTrue(helper.copyTexture());
        // Without a new frame, copyTexture still returns true but draws nothing.
        assertFalse(Graphics.calls.contains("draw"));

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unity/shot.png");
        CountDownLatch saved = new CountDownLatch(1);
        helper.doTakePicture(new NVRScreenShotListener() {
            @Override public void onSuccess() { saved.countDown(); }
            @Override public void onFailed() { }
        }, picture.getPath());
        newFrame(texture);
        assertTrue(helper.copyTexture());
        // A picture request makes the next copy read back the 64×32 texture.
        assertTrue(Graphics.calls.contains("read 64x32"));
        // Saving may finish after copyTexture returns, so the latch waits up to 10 seconds for
        // onSuccess.
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        assertTrue(picture.length() > 0);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // After three seconds with no new frame, copyTexture returns false.
        assertFalse(helper.copyTexture());
    }
}
