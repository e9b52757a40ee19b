/*
 * Runs Brisato6DOFProService and the ValsaTraService client against host.SixDofService, which
 * binds like a device service and pushes poses through measure. Poses and device state go from the
 * host, through the client's listener, to the service and on into BrisatoVRService, where the test
 * reads the head rotation, the position and int keys 41 and 56. Each step that posts to the main
 * thread needs the looper idled before its result is checked.
 */
package com.brisato.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.evvirex.larkxr_app_nolo.MainActivity;
import com.valsatra.ValsaTra;
import com.valsatra.ValsaTraEvent;
import com.valsatra.ValsaTraService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import host.SixDofService;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
public class Brisato6DOFProServiceTest {
    /**
     * Behind the gate, a rotation reaches onHeadRotation as a 4x4 matrix, a position onHeadPosition via
     * ValsaTraManager; the device state sets keys 41 and 56, and with no device poses are dropped.
     */
    @Test
    public void posesReachTheHeadTracking() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        VendorVRManager.install(context);
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // From here on, the tracker reports a connected device, before the 6DOF service is even
        // obtained.
        SixDofService tracker = SixDofService.install(context);
        tracker.connect();
        BrisatoVRService vr = BrisatoVR.getUsingBrisatoVRServiceGL();
        Brisato6DOFProService sixDof = BrisatoService.getBrisatoService(BrisatoService.TYPE.SIX_DOF, context);
        assertFalse(sixDof.isServiceAvailable());
        // The native core starts head tracking through this up-call.
        ReflectionHelpers.callInstanceMethod(vr, "startSensor", ClassParameter.from(int.class, 1));
        sixDof.readyToInit();
        shadowOf(Looper.getMainLooper()).idle();

        // The service's listener is the first one on the tracker, and it asks for FEATURE_ORIGIN.
        assertEquals(ValsaTra.Feature.FEATURE_ORIGIN, tracker.listeners.get(0).getFeature());
        assertEquals(1, vr.getIntValue(41));
        assertEquals(Brisato6DOFService.MODE_ROTATION_POSITION, vr.getIntValue(56));
        // The quaternion (0, 0, s, s), with s = sqrt(0.5), read as x, y, z, w, is a half-angle of
        // 45 degrees about z, which makes a 90-degree turn.
        float s = (float) Math.sqrt(0.5);
        tracker.measure(new float[]{0, 0, s, s}, new float[]{0.5f, 1.5f, -2f});
        shadowOf(Looper.getMainLooper()).idle();
        // In row-major order, the top-left block [0 -1; 1 0] is cos 90 = 0 and sin 90 = 1, turning
        // x onto y; the rest stays identity.
        float[] turn = {0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}; // 90 degrees about z
        // The 1e-6 tolerance absorbs float rounding from the square root; the position is compared
        // with zero tolerance.
        assertArrayEquals(turn, vr.getHeadInfoFromExtSensor(), 1e-6f);
        assertArrayEquals(new float[]{0.5f, 1.5f, -2f}, vr.getHeadPositionFromExtSensor(), 0);

        tracker.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, vr.getIntValue(41));
        assertEquals(Brisato6DOFService.MODE_NONE, vr.getIntValue(56));
        // With no device, this pose is dropped, so the position read back is still the one from
        // before the disconnect.
        tracker.measure(new float[]{0, 0, 0, 1}, new float[]{1f, 2f, 3f});
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new float[]{0.5f, 1.5f, -2f}, vr.getHeadPositionFromExtSensor(), 0);
    }

    /** A start while the first bind is pending binds again; the listener hears the service and the device. */
    @Test
    public void secondStartBindsAgain() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        SixDofService tracker = SixDofService.install(context);
        List<Object> heard = new ArrayList<>();
        ValsaTraService client = ValsaTra.getValsaTraService(context);
        // This main-looper handler is set before onStart, and the idle calls below run what the
        // client hands it.
        client.setMainHandler(new Handler(context.getMainLooper()));
        client.setValsaTraListener(new ValsaTraService.OnValsaTraListener() {
            // Device state is recorded as its int, which is compared with
            // ValsaTra.Connect.CONNECTED at the end.
            @Override public void onValsaTraDevice(int state, int type) { heard.add(state); }
            @Override public void onValsaTraEvent(int type, ValsaTraEvent event) { }
            @Override public void onValsaTraService(boolean ready) { heard.add(ready); }
        });
        client.onStart();
        // The second onStart comes while the first bind is still pending, because the looper has
        // not idled yet.
        client.onStart();
        shadowOf(Looper.getMainLooper()).idle();
        // Even after two binds, the client ends up enabled.
        assertTrue(client.isEnable());
        tracker.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // The host also connects the dropped bind, so each may be heard twice.
        assertTrue(heard.contains(true) && heard.contains(ValsaTra.Connect.CONNECTED));
    }
}
