/*
 * Stand-in for the headset's virtual mouse input service (action
 * com.brisato.vr.vrinputdevices.VirtualMouseService), a device service a plain phone does not
 * have: it keeps its cursor position and whether it is active.
 */
package host;

import android.app.Application;
import android.content.ComponentName;

import com.brisato.virtualmouse.aidl.IVirtualMouseService;

public class VirtualMouseService extends IVirtualMouseService.Stub {
    public static final String ACTION = "com.brisato.vr.vrinputdevices.VirtualMouseService";

    public int x, y;
    public boolean active;

    /** Registers a new stand-in for the action the mouse manager binds and returns it. */
    public static VirtualMouseService install(Application app) {
        VirtualMouseService service = new VirtualMouseService();
        RemoteServices.register(app, ACTION, new ComponentName("host.mouse", VirtualMouseService.class.getName()), service, true);
        return service;
    }

    @Override public void moveCursorBy(int dx, int dy) { x += dx; y += dy; }
    @Override public boolean isActive() { return active; }
    @Override public void start() { active = true; }
    @Override public void stop() { active = false; }
}
