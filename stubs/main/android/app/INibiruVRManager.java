/*
 * Stand-in for the vendor VR manager interface of the headset's operating system (a framework
 * interface, not shipped to apps). Only the members the SDK calls; the device provides the
 * implementation through getSystemService.
 */
package android.app;

public interface INibiruVRManager {
    String getChannelCode();

    int getLogLevel();

    float[] getNVRConfig();

    float[] getNVRConfigFull();

    String getNVROSVersion();

    int getNVROSVersionCode();

    String getParameters(String key);

    float[] getParametersFloatArray(String key);

    String getServiceVersion();

    float[] getSysRenderParamF(int key);

    int getSystemVRMode(int def);

    boolean isDebug();

    boolean isEnableDTR(String pkg);

    boolean isEnableDistortion();

    boolean isEnableFPS();

    void reportApplicationInVR(String pkg, boolean inVR);

    void setCPULevel(int level);

    void setGPULevel(int level);

    void setDTRLevel(int level);

    void setNKeyHandler(boolean handle);

    void setParameters(String key, String value);

    void setParametersFloatArray(String key, float[] value);

    void setPlatformId(int platform);

    void setSysRenderParamF(int key, float[] value, int count);

    void setSysRenderParamI(int key, int[] value, int count);

    void setSysRenderParamStr(int key, String[] value, int count);

    void setSystemVRMode(int mode);

    boolean setThreadSchedFifo(String pkg, int pid, int isLittle, int priority);
}
