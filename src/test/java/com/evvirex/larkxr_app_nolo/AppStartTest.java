package com.evvirex.larkxr_app_nolo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.Launcher;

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
    }
}
