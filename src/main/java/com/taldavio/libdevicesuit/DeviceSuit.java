/*
 * Static Java bridge to a native device library. Native methods send data, haptics and actions
 * out, and getDeviceRealTimeInfo pulls state for the headset or a controller. Native code calls
 * back into onRealTimeInfo, onCommandReplay and notifyEvent, which forward to the single
 * registered DeviceSuitCallBack.
 */
package com.taldavio.libdevicesuit;

import android.util.Log;

import com.taldavio.libdevicesuit.bean.DeviceRealTimeInfo;

public class DeviceSuit {
    private static final String TAG = "kin";
    private static DeviceSuitCallBack callback;

    static {
        System.loadLibrary("deviceLib_java");
    }

    /**
     * Only the value 1 turns on the per-call logs in onCommandReplay and notifyEvent.
     */
    public static void set_log_enable(int enable){
        Log.d(TAG, "set_log_enable: "+enable);
        is_log = enable;
    }

    private static int inited = 0;

    public static native void write(byte[] data);

    public static native void haptic_with_arg(int duration, float frequency, float gain, float curve);

    public static native void stop_haptic(int index);

    public static native void set_haptic_audio_config(int channel, int channel_mask, int bit_format, int sample_rate);

    public static native void haptic_with_audio_buffer(byte[] data, int offset, int length);

    public static native void haptic_with_audio_file(String filename, int downmix_to_mono);

    public static native String action(String method);

    private static DeviceRealTimeInfo hmd = new DeviceRealTimeInfo();
    private static DeviceRealTimeInfo left = new DeviceRealTimeInfo();
    private static DeviceRealTimeInfo right = new DeviceRealTimeInfo();

    private static byte[] DeviceCommandReplayData = new byte[1024];

    /**
     * The headset and the two controller types each reuse one shared static object that native
     * code refreshes in place, so a later call for the same type overwrites what an earlier caller
     * holds. Any other type, foot trackers included, gets a new object that is never refreshed.
     */
    public static DeviceRealTimeInfo getDeviceRealTimeInfo(int type){

        DeviceRealTimeInfo target;
        if(type == DeviceRealTimeInfo.TYPE_HMD){
            target = hmd;
        }else if(type == DeviceRealTimeInfo.TYPE_LEFT_CONTROLLER){
            target = left;
        }else if(type == DeviceRealTimeInfo.TYPE_RIGHT_CONTROLLER){
            target = right;
        }else{
            return new DeviceRealTimeInfo();
        }
        refreshDeviceRealTimeInfo(type, target);

        return target;
    }

    private static native void refreshDeviceRealTimeInfo(int type, DeviceRealTimeInfo dst);

    public static String getVersion() {
        return "1.0.0";
    }

    private static int step = 0;
    private static int is_log = 0;

    public static void onRealTimeInfo(DeviceRealTimeInfo realTimeInfo) {
        // Logs only every 1000th update.
        if((++step%1000)==0) {
            Log.d(TAG, "onRealTimeInfo: received realTimeInfo: " + realTimeInfo.updateTime);
        }
        // The callback is read into a local once, so a setCallback(null) from another thread
        // between the check and the call cannot cause a NullPointerException.
        DeviceSuitCallBack cb = callback;
        if (cb != null) {
            cb.OnDataUpdated(realTimeInfo);
        }
    }

    public static void onCommandReplay(byte[] data) {
        if (is_log == 1) {
            Log.d(TAG, "java onCommandReplay: ");
        }
        DeviceSuitCallBack cb = callback;
        if (cb != null) {
            cb.OnCommandReplay(data);
        }
    }

    public static void notifyEvent(String eventName) {
        if (is_log == 1) {
            Log.d(TAG, "java onCommandReplay: " + eventName);
        }
        DeviceSuitCallBack cb = callback;
        if (cb != null) {
            cb.OnActionEvent(eventName);
        }
    }

    /**
     * Replaces any earlier callback; passing null stops forwarding.
     */
    public static void setCallback(DeviceSuitCallBack cb) {
        Log.d(TAG, "java setCallback: ===========================");
        DeviceSuit.callback = cb;
    }
}
