/*
 * Stand-in for the external 6DoF tracker service (action ralvaren.valsatra.service): it tells its
 * listeners when the tracking device connects or disconnects and sends each measured pose as a Bundle event
 * (rotation q1..q4, q4 the scalar part; position x, y, z from the last reset), kept for polling.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;

import com.valsatra.ValsaTra;

import java.util.ArrayList;
import java.util.List;

import ralvaren.valsatra.sdk.IValsaTraListener;
import ralvaren.valsatra.sdk.IValsaTraService;

public class SixDofService extends IValsaTraService.Stub {
    public static final ComponentName NAME = new ComponentName("ralvaren.valsatra", "ralvaren.valsatra.Tracker");

    public final List<IValsaTraListener> listeners = new ArrayList<>();
    private final float[] origin = new float[3];
    private Bundle event;
    private boolean connected;

    /** Makes the service resolvable for its action and answers binds to it. */
    public static SixDofService install(Application app) {
        SixDofService service = new SixDofService();
        RemoteServices.register(app, ValsaTra.SERVICE_NAME, NAME, service, true);
        return service;
    }

    public void connect() throws RemoteException {
        device(true);
    }

    public void disconnect() throws RemoteException {
        device(false);
    }

    private void device(boolean on) throws RemoteException {
        connected = on;
        for (IValsaTraListener listener : listeners) {
            listener.onValsaTraDevice(on ? ValsaTra.Connect.CONNECTED : ValsaTra.Connect.DISCONNECTED,
                    ValsaTra.Device.INTEL_REAL_SENSE);
        }
    }

    /** The device measured rotation q (x, y, z, w) and position p. */
    public void measure(float[] q, float[] p) throws RemoteException {
        event = new Bundle();
        event.putInt("type", ValsaTra.Device.INTEL_REAL_SENSE);
        for (int i = 0; i < 4; i++) {
            event.putFloat("q" + (i + 1), q[i]);
        }
        for (int i = 0; i < 3; i++) {
            event.putFloat("xyz".substring(i, i + 1), p[i] - origin[i]);
        }
        for (IValsaTraListener listener : listeners) {
            listener.onValsaTraEvent(event);
        }
    }

    @Override public int getVersion() { return ValsaTra.SDK_VERSION_INT; }
    @Override public void registerListener(IValsaTraListener listener) { listeners.add(listener); }
    @Override public void unregisterListener(IValsaTraListener listener) { listeners.remove(listener); }
    @Override public Bundle getValsaTraEvent() { return event; }
    @Override public boolean isRotationEnable() { return true; }
    @Override public boolean isValsaTraConn() { return connected; }

    @Override
    public void reset() {
        for (int i = 0; event != null && i < 3; i++) {
            origin[i] += event.getFloat("xyz".substring(i, i + 1));
        }
    }
}
