/*
 * Receiver for the updates, command replies and named events that DeviceSuit forwards from native
 * code.
 */
package com.taldavio.libdevicesuit;

import com.taldavio.libdevicesuit.bean.DeviceRealTimeInfo;

public interface DeviceSuitCallBack {
    void OnDataUpdated(DeviceRealTimeInfo realTimeInfo);
    void OnCommandReplay(byte[] data);
    void  OnActionEvent(String eventName);
}
