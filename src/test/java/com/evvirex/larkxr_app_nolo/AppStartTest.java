package com.evvirex.larkxr_app_nolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    /** J1: the start runs the main activity through its life and the SDK logs each step. */
    @Test
    public void startRunsTheActivityThroughItsLife() throws Exception {
        new Launcher.Start().run();

        String log = ShadowLog.getLogs().stream().map(l -> l.tag + ": " + l.msg)
                .reduce("", (a, b) -> a + b + "\n");
        assertTrue(log.contains("ccc: initNativeApi.mNativeService="));
        assertFalse(log.contains("ccc: initNativeApi.mNativeService=0"));
        assertTrue(log.contains("ccc: BrisatoVRActivity.onCreate"));
        assertTrue(log.contains("NativeCore: param 63 = 2"));
        assertTrue(log.contains("NativeCore: param 63 = 3"));
        assertTrue(log.contains("NativeCore: param 63 = 4"));
        assertTrue(log.contains("ccc: BrisatoVRActivity.onDestroy"));
        assertTrue(log.contains("=================== detached from window."));
        assertTrue(log.contains("LarkXRThread: LarkvrThread.connect."));
        assertTrue(log.contains("LarkXRThread: release vr thread finished"));
        assertTrue(log.contains("LarkXRThread: Destroying vrapi state."));
    }

    /** The view draws each eye from the stream's latest frame and hands the frame back. */
    @Test
    @Config(shadows = {StreamNative.class, Graphics.class})
    public void viewDrawsTheStreamFramePerEye() throws Exception {
        VendorVRManager.install(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume();
        VrThread thread = app.get().vrThread;
        Display display = new Display(app.get().getBrisatoVRView(), "glRenderer");
        display.surface(1920, 1080);
        shadowOf(thread.workerThread.getLooper()).idle();
        thread.registerNativeUdpPtr(1);
        ((StreamNative) Shadow.extract(thread)).frame();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(thread.workerThread.getLooper()).idle();
        FrameQueue.FrameSlot slot = thread.frameQueue.readySlots.peek();
        int left = slot.renderer.leftEyeRgb.texture, right = slot.renderer.rightEyeRgb.texture;

        Graphics.draws.clear();
        display.frames(1);
        assertEquals(List.of(left, right), Graphics.draws.stream().map(d -> d.texture)
                .filter(t -> t == left || t == right).collect(Collectors.toList()));
        assertEquals(3, thread.frameQueue.slots.size());
        app.pause().stop().destroy();
        thread.workerThread.join();
    }
}
