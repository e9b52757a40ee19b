/*
 * Stand-in for the device's remote VR config service (action com.brisato.vr.sdk.service), which a
 * plain phone's SDK binds: it serves its lens config and channel, keeps the levels and flags it is
 * sent and its registered listeners, which it calls back. install(context) makes it resolvable and
 * bindable, in a system app as on the device; callers reach it through the Binder proxy, as from
 * another process.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.app.Application;
import android.os.IInterface;

import com.brisato.vrconfig.INVRListener;
import com.brisato.vrconfig.INVRService;
import com.brisato.vrconfig.NVRConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigService extends INVRService.Stub {
    public static final String ACTION = "com.brisato.vr.sdk.service";

    public NVRConfig config = new NVRConfig();
    public String channel = "default";
    public final List<INVRListener> listeners = new ArrayList<>();
    public final Map<String, Boolean> helpers = new HashMap<>();
    public int cpuLevel, gpuLevel, dtrLevel, platform;

    /** Registers a new stand-in as the service the action resolves to and returns it. */
    public static ConfigService install(Context context) throws Exception {
        ConfigService service = new ConfigService();
        ComponentName name = new ComponentName("com.brisato.vrconfig", ConfigService.class.getName());
        RemoteServices.register((Application) context.getApplicationContext(), ACTION, name, service, true);
        // installed as the device's: a system app
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(name.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        return service;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // Always null, so asInterface in the same process still wraps this in the Binder proxy; a
        // plain AIDL stub returns itself for its descriptor.
        return null;
    }

    @Override public String getChannel() { return channel; }
    @Override public NVRConfig getNVRConfig() { return config; }
    @Override public void registerListener(INVRListener listener) { listeners.add(listener); }
    @Override public void setCPUPerformanceLevel(int level) { cpuLevel = level; }
    @Override public void setGPUPerformanceLevel(int level) { gpuLevel = level; }
    @Override public void setDTRLevel(int level) { dtrLevel = level; }
    @Override public void setEnableHelper(String pkg, boolean enable) { helpers.put(pkg, enable); }
    @Override public void setPlatform(int platform) { this.platform = platform; }

    @Override
    public void unregisterListener(INVRListener listener) {
        listeners.removeIf(l -> l.asBinder() == listener.asBinder());
    }
}
