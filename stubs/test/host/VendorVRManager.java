/*
 * Stand-in for the headset OS's VR system service (getSystemService under the name the SDK asks
 * for), which a plain phone does not have: a plain in-memory store of the parameters, render
 * parameters (float, int and string ones kept apart, as the calls name them) and VR mode the SDK
 * sets and reads. Register it with install(context) to run as on the vendor's OS.
 */
package host;

import android.app.INibiruVRManager;
import android.content.Context;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VendorVRManager implements INibiruVRManager {
    public static final String SERVICE_NAME = "nibiruvr";

    public final Map<String, String> parameters = new HashMap<>();
    public final Map<String, float[]> floatParameters = new HashMap<>();
    public final Map<Integer, float[]> renderParamsF = new HashMap<>();
    public final Map<Integer, int[]> renderParamsI = new HashMap<>();
    public final Map<Integer, String[]> renderParamsStr = new HashMap<>();
    public final Map<String, Boolean> appsInVR = new HashMap<>();
    /** A plain integer, as the OS service parses it. */
    public String serviceVersion = "11";
    public int osVersionCode = 1;
    public String osVersion = "1.0";
    public String channelCode = "default";
    public int logLevel = 3;
    public boolean debug;
    public boolean enableDTR;
    public boolean enableDistortion = true;
    public boolean enableFPS;
    public float[] nvrConfig;
    /** Null until the mode is set: getSystemVRMode then gives the caller's default. */
    public Integer systemVRMode;
    public int cpuLevel, gpuLevel, dtrLevel, platformId = -1;
    public boolean nKeyHandler;

    /** Registers a new stand-in as the context's VR system service and returns it. */
    public static VendorVRManager install(Context context) {
        VendorVRManager manager = new VendorVRManager();
        ShadowApplication app = Shadows.shadowOf((android.app.Application) context.getApplicationContext());
        app.setSystemService(SERVICE_NAME, manager);
        return manager;
    }

    @Override public String getChannelCode() { return channelCode; }
    @Override public int getLogLevel() { return logLevel; }
    @Override public float[] getNVRConfig() { return nvrConfig; }
    @Override public float[] getNVRConfigFull() { return nvrConfig; }
    @Override public String getNVROSVersion() { return osVersion; }
    @Override public int getNVROSVersionCode() { return osVersionCode; }
    @Override public String getParameters(String key) { return parameters.get(key); }
    @Override public float[] getParametersFloatArray(String key) { return floatParameters.get(key); }
    @Override public String getServiceVersion() { return serviceVersion; }
    @Override public float[] getSysRenderParamF(int key) { return renderParamsF.get(key); }
    @Override public int getSystemVRMode(int def) { return systemVRMode == null ? def : systemVRMode; }
    @Override public boolean isDebug() { return debug; }
    @Override public boolean isEnableDTR(String pkg) { return enableDTR; }
    @Override public boolean isEnableDistortion() { return enableDistortion; }
    @Override public boolean isEnableFPS() { return enableFPS; }
    @Override public void reportApplicationInVR(String pkg, boolean inVR) { appsInVR.put(pkg, inVR); }
    @Override public void setCPULevel(int level) { cpuLevel = level; }
    @Override public void setGPULevel(int level) { gpuLevel = level; }
    @Override public void setDTRLevel(int level) { dtrLevel = level; }
    @Override public void setNKeyHandler(boolean handle) { nKeyHandler = handle; }
    @Override public void setParameters(String key, String value) { parameters.put(key, value); }
    @Override public void setParametersFloatArray(String key, float[] value) { floatParameters.put(key, value); }
    @Override public void setPlatformId(int platform) { platformId = platform; }
    @Override public void setSysRenderParamF(int key, float[] value, int count) { renderParamsF.put(key, Arrays.copyOf(value, count)); }
    @Override public void setSysRenderParamI(int key, int[] value, int count) { renderParamsI.put(key, Arrays.copyOf(value, count)); }
    @Override public void setSysRenderParamStr(int key, String[] value, int count) { renderParamsStr.put(key, Arrays.copyOf(value, count)); }
    @Override public void setSystemVRMode(int mode) { systemVRMode = mode; }
    @Override public boolean setThreadSchedFifo(String pkg, int pid, int isLittle, int priority) { return true; }
}
