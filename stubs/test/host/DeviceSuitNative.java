/*
 * Stand-in for the device suit's native library (deviceLib_java: headset, controllers, trackers):
 * a Robolectric shadow of DeviceSuit's natives. It records the commands, haptics and actions sent
 * to it, keeps each device's latest state (the test moves the devices) and, on a refresh, writes
 * that state field by field into the caller's DeviceRealTimeInfo and reports it through
 * DeviceSuit.onRealTimeInfo, as the library does.
 */
package host;

import com.taldavio.libdevicesuit.DeviceSuit;
import com.taldavio.libdevicesuit.bean.DeviceRealTimeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.taldavio.libdevicesuit.DeviceSuit", isInAndroidSdk = false)
public class DeviceSuitNative {
    public static final List<String> calls = new ArrayList<>();
    public static final Map<Integer, DeviceRealTimeInfo> devices = new HashMap<>();

    @Resetter
    public static void reset() {
        calls.clear();
        devices.clear();
    }

    @Implementation
    protected static void write(byte[] data) {
        calls.add("write " + Arrays.toString(data));
    }

    @Implementation
    protected static void haptic_with_arg(int duration, float frequency, float gain, float curve) {
        calls.add("haptic " + duration + " " + frequency + " " + gain + " " + curve);
    }

    @Implementation
    protected static void stop_haptic(int index) {
        calls.add("stop_haptic " + index);
    }

    @Implementation
    protected static String action(String method) {
        calls.add("action " + method);
        return null;
    }

    @Implementation
    protected static void refreshDeviceRealTimeInfo(int type, DeviceRealTimeInfo dst) throws IllegalAccessException {
        DeviceRealTimeInfo state = devices.get(type);
        if (state != null) {
            copy(state, dst);
            DeviceSuit.onRealTimeInfo(dst);
        }
    }

    /** Sets each public field by name, into the nested vectors in place, as JNI code does. */
    private static void copy(Object src, Object dst) throws IllegalAccessException {
        for (Field f : src.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            Object value = f.get(src);
            if (f.getType().isPrimitive()) {
                f.set(dst, value);
            } else if (value instanceof byte[]) {
                System.arraycopy(value, 0, f.get(dst), 0, ((byte[]) value).length);
            } else {
                copy(value, f.get(dst));
            }
        }
    }
}
