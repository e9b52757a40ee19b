/*
 * Stand-in for the headset's system sleep service (action com.brisato.action.sleepservice), a
 * device service a plain phone does not have: it reports the sleep time it is given.
 */
package host;

import android.app.Application;
import android.content.ComponentName;

import com.brisato.api.SysSleepApi;

public class SysSleepService extends SysSleepApi.Stub {
    public static final String ACTION = "com.brisato.action.sleepservice";

    public int sleepTime;

    /** Registers a new stand-in for the action the OS service binds and returns it. */
    public static SysSleepService install(Application app) {
        SysSleepService service = new SysSleepService();
        RemoteServices.register(app, ACTION, new ComponentName("host.sleep", SysSleepService.class.getName()), service, false);
        return service;
    }

    @Override public int getSysSleepTime() { return sleepTime; }
}
