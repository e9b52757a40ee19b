/*
 * Keeps one shared controller-interaction manager that connects a native VR service, reached
 * through a stored pointer, to Java listeners for keys, touch, pose and device connection. doInit
 * must run first: it stores the service and its pointer, reads the native enabled flag, starts
 * pose callbacks when a pose listener is already set, and loads the device cache. Until then, or
 * after destroy, the native wrappers return empty or default values. The package-private notify
 * methods receive events, update the device cache keyed by hand-type ordinal, and pass each event
 * to whichever listener is set.
 */
package com.brisato.interaction;

import android.util.SparseArray;

import com.brisato.api.ControllerConfig;
import com.brisato.interaction.listener.NVRCDeviceListener;
import com.brisato.interaction.listener.NVRCKeyListener;
import com.brisato.interaction.listener.NVRCTouchListener;
import com.brisato.interaction.listener.NVRControllerPoseListener;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;

import java.util.ArrayList;
import java.util.List;

public class NVRInteractionManager {
    public static int DEVICE_CLEER = 22;
    public static int DEVICE_DAYDREAM = 19;
    public static int DEVICE_DEFAULE = 0;
    public static int DEVICE_EMDOOR_X1 = 21;
    public static int DEVICE_NOLO_C1 = 26;
    public static int DEVICE_NOLO_CV1_PRO = 109;
    public static int DEVICE_NOLO_VALSATRA = 108;
    public static int DEVICE_PICO = 25;
    public static int DEVICE_QIYI = 24;
    public static int DEVICE_REALMAX = 23;
    public static int DEVICE_XIMMERSE = 14;
    private NVRCDeviceListener deviceListener;
    private NVRCKeyListener keyListener;
    private NVRControllerPoseListener poseListener;
    private NVRCTouchListener touchListener;
    /**
     * Last known device for each hand-type ordinal, taken from the native list or from
     * notifyDeviceEvent. The map object also serves as the lock for every synchronized block in
     * this class.
     */
    private SparseArray<NVRActionDevice> deviceConnectMap = new SparseArray<>();
    /**
     * Native service handle from doInit. A value of 0 makes every wrapper return its default
     * without making a native call.
     */
    private long servicePtr = 0;
    private boolean _isInteractionSDKEnabled = false;
    /**
     * Pose callback state: -1 before doInit, 2 when doInit held them back because no pose listener
     * was set, 1 once startAsyncCallback has run.
     */
    private int asyncCallbackStatus = -1;
    BrisatoVRService mBrisatoVRService = null;
    /**
     * One reusable 7-float buffer per hand ordinal. getControllerRotPos hands back the same array
     * on each call for a hand, so the next call for that hand overwrites what callers are holding.
     */
    SparseArray<float[]> controllerPoseArray = new SparseArray<>(2);

    private NVRInteractionManager() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and Java class
     * initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static NVRInteractionManager instance = new NVRInteractionManager();

        private SingletonHolder() {
        }
    }

    public static NVRInteractionManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Lazy cache fill. A non-forced call does nothing once the map has entries, and a forced call
     * clears the map and reloads it. If the native list is null or empty, the map stays empty, so
     * every later non-forced call queries again. When two devices share a pos, the later one in
     * the list wins.
     */
    private void checkDeviceList(boolean isForce) {
        synchronized (this.deviceConnectMap) {
            if (isForce) {
                this.deviceConnectMap.clear();
            }
            if (this.deviceConnectMap.size() > 0) {
                return;
            }
            List<NVRActionDevice> deviceList = getDeviceList();
            if (deviceList == null) {
                return;
            }
            for (NVRActionDevice actionDevice : deviceList) {
                int pos = actionDevice.pos;
                int state = actionDevice.state;
                this.deviceConnectMap.put(pos, actionDevice);
                BrisatoVR.logDebug("checkDeviceList:" + pos + "_" + state);
            }
        }
    }

    /**
     * Drops listeners, cache, pointer and enabled flag, so queries return defaults until doInit
     * runs again. asyncCallbackStatus, mBrisatoVRService and the pose buffers keep their values.
     */
    public void destroy() {
        this.poseListener = null;
        this.deviceListener = null;
        this.touchListener = null;
        this.keyListener = null;
        this.deviceConnectMap.clear();
        this.servicePtr = 0L;
        this._isInteractionSDKEnabled = false;
    }

    /**
     * servicePtr and the enabled flag must be set before checkDeviceList(true), because
     * getDeviceList returns an empty list while either one is unset.
     */
    public void doInit(BrisatoVRService brisatoVRService) {
        this.mBrisatoVRService = brisatoVRService;
        this.deviceConnectMap.clear();
        this.servicePtr = brisatoVRService.getServicePtr();
        // Below version 245 the flag is not read and keeps its current value, which is false after
        // construction or destroy.
        if (BrisatoVR.getSdkVersion() >= 245) {
            this._isInteractionSDKEnabled = isInteractionSDKEnabled(this.servicePtr);
        } else {
            BrisatoVR.logError("isInteractionSDKEnabled failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
        }
        // With no pose listener, status 2 records the deferral so that setControllerPoseListener
        // can start callbacks later.
        if (this._isInteractionSDKEnabled && this.poseListener != null) {
            startAsyncCallback();
        } else {
            this.asyncCallbackStatus = 2;
        }
        checkDeviceList(true);
    }

    /**
     * Reads the cache only and never refreshes it, unlike the is...Connected methods. The stored
     * state int indexes NACTION_CONNECT_STATE.values(), and a hand with no entry reports
     * DISCONNECT.
     */
    public NVRAction.NACTION_CONNECT_STATE getConnectState(NVRAction.NACTION_HAND_TYPE handType) {
        synchronized (this.deviceConnectMap) {
            if (this.deviceConnectMap.indexOfKey(handType.ordinal()) >= 0) {
                return NVRAction.NACTION_CONNECT_STATE.values()[this.deviceConnectMap.get(handType.ordinal()).state];
            }
            return NVRAction.NACTION_CONNECT_STATE.DISCONNECT;
        }
    }

    public int getControllerBatteryLevel(NVRAction.NACTION_HAND_TYPE handType) {
        // Battery queries need SDK version 262. Without a GL service, or for a hand type that has no
        // battery (head, none), the result is 0, the same as for older versions.
        if (BrisatoVR.getSdkVersion() >= 262) {
            BrisatoVRService usingBrisatoVRServiceGL = BrisatoVR.getUsingBrisatoVRServiceGL();
            if (usingBrisatoVRServiceGL == null) {
                return 0;
            }
            int key = -1;
            if (handType == NVRAction.NACTION_HAND_TYPE.HAND_LEFT) {
                key = 92;
            } else if (handType == NVRAction.NACTION_HAND_TYPE.HAND_RIGHT) {
                key = 93;
            } else if (handType == NVRAction.NACTION_HAND_TYPE.BASE_STATION) {
                key = 125;
            }
            return key == -1 ? 0 : usingBrisatoVRServiceGL.getIntValue(key);
        }
        return 0;
    }

    /**
     * Reads the value from the GL service in use, not from the service given to doInit. Returns -1
     * below version 265 or when there is no GL service.
     */
    public int getControllerHandMode() {
        if (BrisatoVR.getSdkVersion() >= 265) {
            BrisatoVRService usingBrisatoVRServiceGL = BrisatoVR.getUsingBrisatoVRServiceGL();
            if (usingBrisatoVRServiceGL != null) {
                return usingBrisatoVRServiceGL.getIntValue(94);
            }
            return -1;
        }
        return -1;
    }

    /**
     * Needs version 265, a service from doInit, and that service reporting controller-model
     * support. Otherwise returns null.
     */
    public ControllerConfig getControllerModelConfig(int modelType) {
        if (BrisatoVR.getSdkVersion() < 265 || this.mBrisatoVRService == null || !isSupportControllerModel()) {
            return null;
        }
        return this.mBrisatoVRService.getControllerModelConfig(modelType);
    }

    /**
     * Unlike getControllerHandMode, this queries the service stored by doInit.
     */
    public int getControllerModelType() {
        if (this.mBrisatoVRService == null || BrisatoVR.getSdkVersion() < 265) {
            return -1;
        }
        return this.mBrisatoVRService.getIntValue(112);
    }

    /**
     * Native call that writes the hand's pose into the given array in place.
     */
    native void getControllerPose(long servicePtr, int handType, float[] pose);

    /**
     * When disabled, returns a new zeroed array on every call. Otherwise it fills the cached
     * buffer for that hand. Below version 245 the buffer is returned unchanged: all zeros on first
     * use, or the last pose read.
     */
    public float[] getControllerRotPos(NVRAction.NACTION_HAND_TYPE handType) {
        if (!this._isInteractionSDKEnabled || this.servicePtr == 0) {
            return new float[7];
        }
        int ordinal = handType.ordinal();
        float[] pose = this.controllerPoseArray.get(ordinal);
        if (pose == null) {
            pose = new float[7];
            this.controllerPoseArray.put(ordinal, pose);
        }
        if (BrisatoVR.getSdkVersion() >= 245) {
            getControllerPose(this.servicePtr, handType.ordinal(), pose);
        } else {
            BrisatoVR.logError("getControllerRotPos failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
        }
        return pose;
    }

    /**
     * Returns an empty list, never null, when disabled or below version 245. The native overload
     * may return null, which checkDeviceList handles.
     */
    public List<NVRActionDevice> getDeviceList() {
        if (!this._isInteractionSDKEnabled || this.servicePtr == 0) {
            return new ArrayList<>();
        }
        if (BrisatoVR.getSdkVersion() >= 245) {
            return getDeviceList(this.servicePtr);
        }
        BrisatoVR.logError("getDeviceList failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
        return new ArrayList<>();
    }

    native List<NVRActionDevice> getDeviceList(long servicePtr);

    // Converts a quaternion (x, y, z, w) into three Euler angles.
    public void getEulerAngles(float[] angles, float[] quaternion) {
        float x = quaternion[0];
        float y = quaternion[1];
        float z = quaternion[2];
        float w = quaternion[3];
        // Results are in radians, from Math.atan2 and Math.asin. Example: the identity quaternion
        // (0, 0, 0, 1) gives atan2(0, 1) = 0 for angles[0] and angles[1] and asin(0) = 0 for
        // angles[2].
        float twoY = y * 2.0f;
        float twoX = x * 2.0f;
        float twoZZ = z * z * 2.0f;
        float angleY = (float) Math.atan2(twoY * w - twoX * z, 1.0f - y * y * 2.0f - twoZZ);
        float angleZ = (float) Math.asin(y * twoX + z * 2.0f * w);
        angles[0] = (float) Math.atan2(twoX * w - twoY * z, 1.0f - x * x * 2.0f - twoZZ);
        angles[1] = angleY;
        angles[2] = angleZ;
    }

    /**
     * Only the left and right hand ordinals map to a hand-specific event type. Every other pos,
     * such as the base station, gives NONE.
     */
    int getKeyEventType(int pos) {
        int leftOrdinal = NVRAction.NACTION_HAND_TYPE.HAND_LEFT.ordinal();
        int rightOrdinal = NVRAction.NACTION_HAND_TYPE.HAND_RIGHT.ordinal();
        if (pos == leftOrdinal) {
            return NVRCKeyEvent.NOLO_LEFT;
        }
        return pos == rightOrdinal ? NVRCKeyEvent.NOLO_RIGHT : NVRCKeyEvent.NONE;
    }

    /**
     * Refreshes the cache only when it is empty. Returns true only when a base-station entry
     * exists and its state equals the CONNECT ordinal.
     */
    public boolean isBaseStationConnected() {
        checkDeviceList(false);
        synchronized (this.deviceConnectMap) {
            if (this.deviceConnectMap.size() > 0) {
                if (this.deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.BASE_STATION.ordinal()) != null) {
                    return this.deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.BASE_STATION.ordinal()).state == NVRAction.NACTION_CONNECT_STATE.CONNECT.ordinal();
                }
                return false;
            }
            return false;
        }
    }

    public boolean isInteractionSDKEnabled() {
        return this._isInteractionSDKEnabled;
    }

    native boolean isInteractionSDKEnabled(long servicePtr);

    /**
     * Follows the same refresh and check as isBaseStationConnected, for the left-hand entry.
     */
    public boolean isLeftHandConnected() {
        checkDeviceList(false);
        synchronized (this.deviceConnectMap) {
            if (this.deviceConnectMap.size() > 0) {
                if (this.deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.HAND_LEFT.ordinal()) != null) {
                    return this.deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.HAND_LEFT.ordinal()).state == NVRAction.NACTION_CONNECT_STATE.CONNECT.ordinal();
                }
                return false;
            }
            return false;
        }
    }

    /**
     * True when a touch or key listener is set. The pose and device listeners play no part in
     * this.
     */
    boolean isNeedCheckControllerEvent() {
        return (this.touchListener == null && this.keyListener == null) ? false : true;
    }

    /**
     * Follows the same refresh and check as isBaseStationConnected, for the right-hand entry.
     */
    public boolean isRightHandConnected() {
        checkDeviceList(false);
        synchronized (this.deviceConnectMap) {
            if (this.deviceConnectMap.size() > 0) {
                if (this.deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.HAND_RIGHT.ordinal()) != null) {
                    return this.deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.HAND_RIGHT.ordinal()).state == NVRAction.NACTION_CONNECT_STATE.CONNECT.ordinal();
                }
                return false;
            }
            return false;
        }
    }

    public boolean isSupportControllerModel() {
        BrisatoVRService brisatoVRService = this.mBrisatoVRService;
        return brisatoVRService != null && brisatoVRService.isSupportControllerModel();
    }

    /**
     * Events are dropped when no key listener is set, and actions other than down and up are
     * ignored. The timestamp is wall-clock milliseconds.
     */
    void notifyControllerKeyEvent(int keyCode, int action, int pos) {
        int keyEventType = getKeyEventType(pos);
        if (this.keyListener != null) {
            NVRCKeyEvent keyEvent = new NVRCKeyEvent(action, keyCode, 0, System.currentTimeMillis(), keyEventType);
            if (action == NVRCKeyEvent.ACTION_DOWN) {
                this.keyListener.onCKeyDown(keyCode, keyEvent);
            } else if (action == NVRCKeyEvent.ACTION_UP) {
                this.keyListener.onCKeyUp(keyCode, keyEvent);
            }
        }
    }

    void notifyControllerPoseData(float[] position, float[] rotation) {
        // The field is read once, so a concurrent destroy between the null check and the call
        // cannot cause a NullPointerException.
        NVRControllerPoseListener listener = this.poseListener;
        if (listener != null) {
            listener.onControllerPoseChanged(position, rotation);
        }
    }

    void notifyControllerTouchEvent(int action, int pos, float x, float y) {
        int keyEventType = getKeyEventType(pos);
        if (this.touchListener != null) {
            NVRCTouchEvent touchEvent = new NVRCTouchEvent(action, x, y, System.currentTimeMillis(), 0, keyEventType);
            this.touchListener.onCTouchEvent(touchEvent);
        }
    }

    /**
     * state and pos must be valid ordinals of NACTION_CONNECT_STATE and NACTION_HAND_TYPE, because
     * both index values(). The new entry takes state and deviceType from the event. Its name,
     * headType and controllerType come from the freshly reloaded entry for the same pos when one
     * exists, and otherwise keep the placeholder name and NONE types.
     */
    void notifyDeviceEvent(int state, int pos, int deviceType) {
        BrisatoVR.logDebug("notifyDeviceEvent:" + state + "," + pos + "," + deviceType);
        NVRActionDevice device = new NVRActionDevice("notifyDeviceEvent", deviceType, state, pos, NVRAction.NACTION_HEAD_TYPE.HEAD_NONE.ordinal(), NVRAction.NACTION_CONTROLLER_TYPE.CONTROL_NONE.ordinal());
        // The forced reload makes the copied fields reflect the native list at the time of this
        // event, not a stale cache.
        checkDeviceList(true);
        synchronized (this.deviceConnectMap) {
            if (this.deviceConnectMap.get(pos) != null) {
                NVRActionDevice existing = this.deviceConnectMap.get(pos);
                device.name = existing.name;
                device.headType = existing.headType;
                device.controllerType = existing.controllerType;
            }
            this.deviceConnectMap.put(pos, device);
        }
        // The listener is called outside the lock and reports the merged device name.
        NVRCDeviceListener listener = this.deviceListener;
        if (listener != null) {
            listener.onDeviceConnectState(NVRAction.NACTION_CONNECT_STATE.values()[state], NVRAction.NACTION_HAND_TYPE.values()[pos], device.name);
        }
    }

    /**
     * Does nothing when the SDK is disabled or there is no service pointer. Below version 245 it
     * only logs.
     */
    public void resetController() {
        if (!this._isInteractionSDKEnabled || this.servicePtr == 0) {
            return;
        }
        if (BrisatoVR.getSdkVersion() >= 245) {
            resetController(this.servicePtr);
        } else {
            BrisatoVR.logError("resetController failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
        }
    }

    native void resetController(long servicePtr);

    public void setCKeyListener(NVRCKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setCTouchListener(NVRCTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setControllerPoseListener(NVRControllerPoseListener poseListener) {
        this.poseListener = poseListener;
        // This only starts callbacks deferred by doInit (status 2) while the SDK is enabled. A
        // listener set before doInit is picked up by doInit itself.
        if (poseListener != null && this.asyncCallbackStatus == 2 && this._isInteractionSDKEnabled) {
            startAsyncCallback();
        }
    }

    /**
     * Replays every cached device state to the new listener under the lock, so the listener learns
     * the current state at once without waiting for the next change. The cache is not refreshed
     * first.
     */
    public void setOnDeviceListener(NVRCDeviceListener deviceListener) {
        this.deviceListener = deviceListener;
        synchronized (this.deviceConnectMap) {
            if (this.deviceConnectMap.size() > 0) {
                int size = this.deviceConnectMap.size();
                for (int i = 0; i < size; i++) {
                    NVRActionDevice device = this.deviceConnectMap.valueAt(i);
                    NVRAction.NACTION_CONNECT_STATE state = NVRAction.NACTION_CONNECT_STATE.values()[device.state];
                    NVRAction.NACTION_HAND_TYPE handType = NVRAction.NACTION_HAND_TYPE.values()[device.pos];
                    NVRCDeviceListener listener = this.deviceListener;
                    if (listener != null) {
                        listener.onDeviceConnectState(state, handType, device.name);
                    }
                }
            }
        }
    }

    /**
     * Status 1 makes repeat calls return at once. The status is set to 1 even when no GL service
     * exists, so the key is never written on a later attempt.
     */
    void startAsyncCallback() {
        if (this.asyncCallbackStatus == 1) {
            return;
        }
        BrisatoVRService usingBrisatoVRServiceGL = BrisatoVR.getUsingBrisatoVRServiceGL();
        if (usingBrisatoVRServiceGL != null) {
            usingBrisatoVRServiceGL.setIntKeyValue(98, 1);
        }
        this.asyncCallbackStatus = 1;
    }
}
