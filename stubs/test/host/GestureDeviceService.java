/*
 * Stand-in for the headset's gesture service (action ralvaren.gesture.service), a hand-gesture
 * recogniser: keeps its listeners and enable switch and, while enabled, sends each recognised
 * gesture or hover to the listeners as a Bundle. install(context) makes it the first match.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import ralvaren.gesture.sdk.Gesture;
import ralvaren.gesture.sdk.IGestureListener;
import ralvaren.gesture.sdk.IGestureService;

public class GestureDeviceService extends IGestureService.Stub {
    public final List<IGestureListener> listeners = new ArrayList<>();
    public boolean enabled = true;

    public static GestureDeviceService install(Context context) {
        GestureDeviceService service = new GestureDeviceService();
        ComponentName name = new ComponentName("host.gesture", "host.gesture.GestureService");
        RemoteServices.register((Application) context.getApplicationContext(), Gesture.SERVICE_NAME, name, service, true);
        return service;
    }

    @Override public int getVersion() { return 1; }
    @Override public boolean isCameraGesture() { return true; }
    @Override public void enableGesture(boolean active) { enabled = active; }
    @Override public void registerListener(IGestureListener listener) { listeners.add(listener); }
    @Override public void unregisterListener(IGestureListener listener) { listeners.remove(listener); }

    public void gesture(int deviceId, int gesture, long time) throws RemoteException {
        Bundle event = event(deviceId, time);
        event.putInt("gesture", gesture);
        for (int i = 0; enabled && i < listeners.size(); i++) {
            listeners.get(i).onGestureEvent(event);
        }
    }

    /** A hand at image point (x, y), level steps from the best distance. */
    public void hover(int deviceId, int level, int x, int y, long time) throws RemoteException {
        Bundle event = event(deviceId, time);
        event.putInt("level", level);
        event.putInt("x", x);
        event.putInt("y", y);
        for (int i = 0; enabled && i < listeners.size(); i++) {
            listeners.get(i).onHoverEvent(event);
        }
    }

    private static Bundle event(int deviceId, long time) {
        Bundle event = new Bundle();
        event.putInt("deviceId", deviceId);
        event.putLong("eventTime", time);
        return event;
    }
}
