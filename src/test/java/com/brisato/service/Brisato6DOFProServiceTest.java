package com.brisato.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.evvirex.larkxr_app_nolo.MainActivity;
import com.valsatra.ValsaTra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import host.VendorVRManager;
import ralvaren.valsatra.sdk.IValsaTraListener;
import ralvaren.valsatra.sdk.IValsaTraService;

@RunWith(RobolectricTestRunner.class)
public class Brisato6DOFProServiceTest {
    /** A 6DoF tracker service: reports its device and sends poses to its listeners. */
    static class Tracker extends IValsaTraService.Stub {
        final List<IValsaTraListener> listeners = new ArrayList<>();
        boolean connected = true;

        @Override public int getVersion() { return 1; }
        @Override public void registerListener(IValsaTraListener l) { listeners.add(l); }
        @Override public void unregisterListener(IValsaTraListener l) { listeners.remove(l); }
        @Override public Bundle getValsaTraEvent() { return null; }
        @Override public boolean isRotationEnable() { return true; }
        @Override public boolean isValsaTraConn() { return connected; }
        @Override public void reset() { }

        void device(boolean on) throws RemoteException {
            connected = on;
            listeners.get(0).onValsaTraDevice(on ? ValsaTra.Connect.CONNECTED : ValsaTra.Connect.DISCONNECTED, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Rotation q1..q4 (q4 scalar), position x, y, z. */
        void pose(float... values) throws RemoteException {
            Bundle event = new Bundle();
            String[] keys = {"q1", "q2", "q3", "q4", "x", "y", "z"};
            for (int i = 0; i < keys.length; i++) {
                event.putFloat(keys[i], values[i]);
            }
            listeners.get(0).onValsaTraEvent(event);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * J26: behind the gate, a rotation reaches onHeadRotation as a 4x4 matrix, a position onHeadPosition via
     * ValsaTraManager; the device state sets keys 41 and 56, and with no device poses are dropped.
     */
    @Test
    public void posesReachTheHeadTracking() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        VendorVRManager.install(context);
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        Tracker tracker = new Tracker();
        ComponentName name = new ComponentName("host.valsatra", "host.valsatra.TrackerService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(context.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ValsaTra.SERVICE_NAME));
        shadowOf(context).setComponentNameAndServiceForBindService(name, tracker);
        BrisatoVRService vr = BrisatoVR.getUsingBrisatoVRServiceGL();
        Brisato6DOFProService sixDof = BrisatoService.getBrisatoService(BrisatoService.TYPE.SIX_DOF, context);
        assertFalse(sixDof.isServiceAvailable());
        // The native core starts head tracking through this up-call.
        ReflectionHelpers.callInstanceMethod(vr, "startSensor", ClassParameter.from(int.class, 1));
        sixDof.readyToInit();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ValsaTra.Feature.FEATURE_ORIGIN, tracker.listeners.get(0).getFeature());
        assertEquals(1, vr.getIntValue(41));
        assertEquals(Brisato6DOFService.MODE_ROTATION_POSITION, vr.getIntValue(56));
        float s = (float) Math.sqrt(0.5);
        tracker.pose(0, 0, s, s, 0.5f, 1.5f, -2f);
        float[] turn = {0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}; // 90 degrees about z
        assertArrayEquals(turn, vr.getHeadInfoFromExtSensor(), 1e-6f);
        assertArrayEquals(new float[]{0.5f, 1.5f, -2f}, vr.getHeadPositionFromExtSensor(), 0);

        tracker.device(false);
        assertEquals(0, vr.getIntValue(41));
        assertEquals(Brisato6DOFService.MODE_NONE, vr.getIntValue(56));
        tracker.pose(0, 0, 0, 1, 1f, 2f, 3f);
        assertArrayEquals(new float[]{0.5f, 1.5f, -2f}, vr.getHeadPositionFromExtSensor(), 0);
    }
}
