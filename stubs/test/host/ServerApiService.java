/*
 * Stand-in for the headset's system server API service (action com.brisato.action.apiservice), a
 * device service a plain phone does not have: it serves the language, time zone, device name,
 * themes and VR version it is given. install(app) makes it resolvable and bindable.
 */
package host;

import android.app.Application;
import android.content.ComponentName;

import com.brisato.api.ServerApi;
import com.brisato.api.ThemeApiData;

import java.util.ArrayList;
import java.util.List;

public class ServerApiService extends ServerApi.Stub {
    public static final String ACTION = "com.brisato.action.apiservice";

    public String currentLang, timezone, deviceName, vrVersion;
    public final List<String> langs = new ArrayList<>();
    public final List<ThemeApiData> themes = new ArrayList<>();
    public ThemeApiData currentTheme;
    public int wpsOpened;

    /** Registers a new stand-in for the action the OS service binds and returns it. */
    public static ServerApiService install(Application app) {
        ServerApiService service = new ServerApiService();
        RemoteServices.register(app, ACTION, new ComponentName("host.server", ServerApiService.class.getName()), service, false);
        return service;
    }

    @Override public String getCurrentLang() { return currentLang; }
    @Override public List<String> getLang() { return new ArrayList<>(langs); }
    @Override public String getCurrentTimezone() { return timezone; }
    @Override public String getDeviceName() { return deviceName; }
    @Override public List<ThemeApiData> getTheme() { return new ArrayList<>(themes); }
    @Override public ThemeApiData getCurrentTheme() { return currentTheme; }
    @Override public void openWps() { wpsOpened++; }
    @Override public String getVRVersion() { return vrVersion; }
}
