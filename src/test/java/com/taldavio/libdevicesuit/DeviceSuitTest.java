/*
 * Checks DeviceSuit's bridge to the native layer through the DeviceSuitNative shadow. Commands are
 * recorded in DeviceSuitNative.calls. Device info placed in DeviceSuitNative.devices comes back
 * through getDeviceRealTimeInfo and the callback, and a Parcel round trip of the returned info is
 * checked.
 */
package com.taldavio.libdevicesuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import com.taldavio.libdevicesuit.bean.DeviceRealTimeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.DeviceSuitNative;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSuitNative.class)
public class DeviceSuitTest {
    private static String state(DeviceRealTimeInfo i) {
        // Flattens the compared fields into one string, so a single assertEquals covers them all.
        return Arrays.toString(new float[]{i.rotation.x, i.rotation.y, i.rotation.z, i.rotation.w, i.position.y,
                i.gyro.z, i.value_key1.x, i.value_key1.y, i.touch_keys, i.reverse_keys});
    }

    /** Commands go to the native layer; refreshes come back to the callback, with values a Parcel keeps. */
    @Test
    public void commandsGoOutAndRealTimeInfoComesBack() {
        List<DeviceRealTimeInfo> updates = new ArrayList<>();
        DeviceSuit.setCallback(new DeviceSuitCallBack() {
            @Override public void OnDataUpdated(DeviceRealTimeInfo info) { updates.add(info); }
            @Override public void OnCommandReplay(byte[] data) { }
            @Override public void OnActionEvent(String eventName) { }
        });
        DeviceSuit.write(new byte[]{1, 2});
        DeviceSuit.haptic_with_arg(100, 160f, 0.5f, 1f);
        DeviceSuit.stop_haptic(0);
        DeviceSuit.action("recenter");
        // The calls are recorded in the order they were made.
        assertEquals(List.of("write [1, 2]", "haptic 100 160.0 0.5 1.0", "stop_haptic 0", "action recenter"),
                DeviceSuitNative.calls);

        DeviceRealTimeInfo device = new DeviceRealTimeInfo();
        device.type = DeviceRealTimeInfo.TYPE_LEFT_CONTROLLER;
        device.rotation.x = 0.1f;
        device.rotation.y = 0.2f;
        device.rotation.z = 0.3f;
        device.rotation.w = 0.9f;
        device.position.y = 1.6f;
        device.gyro.z = -0.4f;
        device.value_key1.x = 0.25f;
        device.value_key1.y = -0.75f;
        device.touch_keys = 2;
        device.reverse_keys = 8;
        DeviceSuitNative.devices.put(device.type, device);
        // The same object is also registered under the left foot tracker type, which shows that
        // type is still not refreshed.
        DeviceSuitNative.devices.put(DeviceRealTimeInfo.TYPE_LEFT_FOOT_TRACKER, device);

        DeviceRealTimeInfo info = DeviceSuit.getDeviceRealTimeInfo(device.type);
        // Each refresh passes the same object it returns to the callback, and a second call
        // returns that object again.
        assertSame(info, updates.get(0));
        assertSame(info, DeviceSuit.getDeviceRealTimeInfo(device.type));
        assertEquals(state(device), state(info));
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(state(device), state(DeviceRealTimeInfo.CREATOR.createFromParcel(parcel)));
        // Types other than the headset and the two controllers are not refreshed.
        assertEquals(0, DeviceSuit.getDeviceRealTimeInfo(DeviceRealTimeInfo.TYPE_LEFT_FOOT_TRACKER).type);
        // Two updates, one for each left controller call; the foot tracker call made none, and its
        // info keeps type 0.
        assertEquals(2, updates.size());
    }
}
