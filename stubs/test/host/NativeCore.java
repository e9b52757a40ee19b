/*
 * Stand-in for the SDK's native core library (libnvr_v*), a renderer and head tracker that cannot
 * be had here: a Robolectric shadow of BrisatoVRServiceGL's natives. It hands out a non-zero
 * handle, reads the SDK's environment (log level, debug) at init as the core does, keeps and logs
 * the parameters it is given, logs the VSync times it is sent, reports a core version and a plain
 * platform, and gives an identity head pose each frame. Every other native keeps Robolectric's
 * default (0 / false / null).
 */
package host;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.brisato.lib.vr.BrisatoVRServiceGL", isInAndroidSdk = false)
public class NativeCore {
    /** Core version reported under key 17; it gates the SDK's features. */
    public static int coreVersion = 360;
    private static long nextHandle = 1;

    @RealObject
    private Object service;

    private final Map<Integer, Integer> intParams = new HashMap<>();
    private final Map<Integer, String> stringParams = new HashMap<>();
    private final Map<Integer, float[]> floatParams = new HashMap<>();

    public static void reset() {
        coreVersion = 360;
    }

    @Implementation
    protected long initNativeApi(GLSurfaceView view, Activity activity, int engineType) {
        intParams.put(17, coreVersion);
        ReflectionHelpers.callInstanceMethod(service, "getNVREnvParam");
        return nextHandle++;
    }

    @Implementation
    protected int getNVRParamI(long service, int key) {
        Integer value = intParams.get(key);
        return value == null ? 0 : value;
    }

    @Implementation
    protected void setNVRParamI(long service, int key, int value) {
        Log.d("NativeCore", "param " + key + " = " + value);
        intParams.put(key, value);
    }

    @Implementation
    protected String getNVRParamS(long service, int key) {
        return stringParams.get(key);
    }

    @Implementation
    protected void setNVRParamS(long service, int key, String value) {
        stringParams.put(key, value);
    }

    /** A string the core reports under key (the core sets these itself). */
    public void putString(int key, String value) {
        stringParams.put(key, value);
    }

    @Implementation
    protected void setNVRParamFloatArray(long service, int key, float[] value) {
        floatParams.put(key, value);
    }

    @Implementation
    protected void notifyVSync(long service, long timestamp) {
        Log.d("NativeCore", "vsync " + timestamp);
    }

    @Implementation
    protected int getSDKVersion() {
        return coreVersion;
    }

    /** platform, version, enabled, frame time (ns), distortion, tracking mode, source, VSync. */
    @Implementation
    protected long[] getPlatformInfo(long service) {
        return new long[]{0, 0, 1, 16666666, 1, 0, 0, 1};
    }

    @Implementation
    protected float[] preDraw(long service) {
        float[] pose = new float[16];
        Matrix.setIdentityM(pose, 0);
        return pose;
    }

    @Implementation
    protected int preDraw2(long service, float[] data) {
        Matrix.setIdentityM(data, 0);
        return 16;
    }

    @Implementation
    protected int preDraw247(long service, float[] data) {
        return preDraw2(service, data);
    }

    @Implementation
    protected float[] getHeadInfo(long service) {
        return preDraw(service);
    }
}
