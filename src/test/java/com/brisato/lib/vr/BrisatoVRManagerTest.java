package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.ConfigService;

@RunWith(RobolectricTestRunner.class)
public class BrisatoVRManagerTest {
    private ConfigService remote;

    @Before
    public void setUp() throws Exception {
        remote = ConfigService.install(RuntimeEnvironment.getApplication());
    }

    /** A view on a plain phone, as an app without an activity builds it; its service once bound. */
    private BrisatoVRServiceGL start() {
        BrisatoVR.clearBeforeInit();
        BrisatoVRView view = new BrisatoVRView(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        return (BrisatoVRServiceGL) view.getBrisatoVRService();
    }

    private static float[] nearFar(BrisatoVRServiceGL service) {
        Map<Integer, float[]> params = ReflectionHelpers.getField(Shadow.extract(service), "floatParams");
        return params.get(1);
    }

    /** J5: the remote service's lens config reaches the service; a changed FOV resets to it; a reset reaches the app. */
    @Test
    public void lensConfigAndResetComeFromTheRemoteService() throws Exception {
        BrisatoVRServiceGL service = null;
        for (float distance : new float[]{0.038f, 0.045f}) {
            remote.config.setScreen_to_lens_distance_v2(distance);
            remote.config.eye_ipd_v2 = distance + 0.02f;
            service = start();
            float[] config = service.getNVRConfig();
            assertEquals(distance, config[13], 0);
            assertEquals(distance + 0.02f, config[9], 0);
        }
        service.changeFov(5);
        assertNotEquals(0.045f, nearFar(service)[0], 0.001f);
        service.resetFov();
        assertArrayEquals(new float[]{0.045f, 1000}, nearFar(service), 0);

        List<Boolean> resets = new ArrayList<>();
        service.setNVRTrackerListener(resets::add);
        remote.listeners.get(remote.listeners.size() - 1).resetTracker();
        assertEquals(List.of(false), resets);
    }

    /** J5: on connect the unset platform and helper flag are sent; pause unregisters, resume registers again. */
    @Test
    public void pauseLeavesAndResumeRejoinsTheRemoteService() {
        BrisatoVRServiceGL service = start();
        assertEquals(-1, remote.platform);
        assertEquals(Map.of(service.getClientPackageName(), false), remote.helpers);
        assertEquals(1, remote.listeners.size());
        service.onPause();
        assertTrue(remote.listeners.isEmpty());
        service.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, remote.listeners.size());
    }
}
