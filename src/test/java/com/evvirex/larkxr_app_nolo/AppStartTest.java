/*
 * Runs the whole app under Robolectric. The first test starts it through Launcher and checks each
 * lifecycle step, the native service pointer, the default eye parameters and stream frames
 * reaching the eyes, all from the joined log. The second installs the headset OS's VR manager with
 * an engine config and drives MainActivity and a display surface. It then checks the shared GL
 * context, the eye parameters, per-eye drawing and teardown.
 */
package com.evvirex.larkxr_app_nolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvirex.cloudlarkxrkit.vrcontexts.FrameQueue;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import host.Display;
import host.Graphics;
import host.Launcher;
import host.StreamNative;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The start runs the main activity through its life and the SDK logs each step; without
     * the OS's engine config the stream takes the default eyes, and its frames reach the eyes.
     */
    @Test
    @Config(shadows = StreamNative.class)
    public void startRunsTheActivityThroughItsLife() throws Exception {
        // Runs the activity from create to destroy; everything below is checked only through the
        // log.
        new Launcher.Start().run();

        String log = log();
        assertTrue(log.contains("ccc: initNativeApi.mNativeService="));
        // The pointer is logged, and not as 0.
        assertFalse(log.contains("ccc: initNativeApi.mNativeService=0"));
        assertTrue(log.contains("ccc: BrisatoVRActivity.onCreate"));
        // Param 63 is logged with each of the values 2, 3 and 4.
        assertTrue(log.contains("NativeCore: param 63 = 2"));
        assertTrue(log.contains("NativeCore: param 63 = 3"));
        assertTrue(log.contains("NativeCore: param 63 = 4"));
        assertTrue(log.contains("ccc: BrisatoVRActivity.onDestroy"));
        assertTrue(log.contains("=================== detached from window."));
        // With no engine config, each eye gets 45 degrees on every side at 1920 by 1080.
        String fov = "FovAngles{left=45.0, right=45.0, top=45.0, bottom=45.0}";
        assertTrue(log.contains("loading render fov EyeParams{width=1920, height=1080, leftFov=" + fov
                + ", rightFov=" + fov + "}"));
        assertTrue(log.contains("MainActivity: eyes draw stream textures "));
        assertTrue(log.contains("MainActivity: stream frame handed back"));
        assertTrue(log.contains("LarkXRThread: release vr thread finished"));
        assertTrue(log.contains("LarkXRThread: Destroying vrapi state."));
    }

    /**
     * On the headset OS the stream connects with the engine config's eye size and FOV, in
     * a context sharing the view's; the view draws each eye from the stream's latest frame and
     * hands the frame back; destroy closes the stream.
     */
    @Test
    @Config(shadows = {StreamNative.class, Graphics.class, Graphics.Egl.class})
    public void viewDrawsTheStreamFramePerEye() throws Exception {
        // shareContexts is static, so entries left by earlier tests must be cleared.
        Graphics.Egl.shareContexts.clear();
        VendorVRManager os = VendorVRManager.install(RuntimeEnvironment.getApplication());
        // The log check below shows how the entries are used: 52 and 51 become the left and right
        // FOV, 49 the bottom, 48 the top, and 2560 by 1440 the eye size.
        os.nvrConfig = new float[]{0.063f, 0.035f, 0.042f, 52, 51, 49, 48, 0.18f, 0.15f, 2560, 1440, 0.003f};
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume();
        VrThread thread = app.get().vrThread;
        Display display = new Display(app.get().getBrisatoVRView(), "glRenderer");
        display.surface(1920, 1080);
        // Runs the stream setup on the worker, which the context and log checks below depend on.
        shadowOf(thread.workerThread.getLooper()).idle();
        // Exactly one shared context was made, and it shares the view's context.
        assertEquals(List.of(Graphics.Egl.VIEW_CONTEXT), Graphics.Egl.shareContexts);
        String fov = "FovAngles{left=52.0, right=51.0, top=48.0, bottom=49.0}";
        assertTrue(log().contains("loading render fov EyeParams{width=2560, height=1440, leftFov=" + fov
                + ", rightFov=" + fov + "}"));
        ((StreamNative) Shadow.extract(thread)).frame();
        // Peeked, not taken, so the frame is still ready for the view's next draw.
        FrameQueue.FrameSlot slot = thread.frameQueue.readySlots.peek();
        int left = slot.renderer.leftEyeRgb.texture, right = slot.renderer.rightEyeRgb.texture;

        Graphics.draws.clear();
        display.frames(1);
        assertEquals(List.of(left, right), Graphics.draws.stream().map(d -> d.texture)
                .filter(t -> t == left || t == right).collect(Collectors.toList()));
        // All three slots are free again, so the view handed the frame back after drawing it.
        assertEquals(3, thread.frameQueue.slots.size());
        app.pause().stop().destroy();
        thread.workerThread.join();
        // Destroy ends the worker thread; the join waits for it before the decoder is checked.
        assertNull(thread.decoderThread);
    }

    private static String log() {
        // Joins every entry of every tag as 'tag: msg' lines, so contains can match a tag and a
        // message together.
        return ShadowLog.getLogs().stream().map(l -> l.tag + ": " + l.msg).reduce("", (a, b) -> a + b + "\n");
    }
}
