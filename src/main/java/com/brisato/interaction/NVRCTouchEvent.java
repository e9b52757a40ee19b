/*
 * Value object for one touchpad event: action (DOWN, UP or MOVE), x, y, time, device id and source
 * type. Like the key event, getBundle and the Bundle constructor share the keys "action", "x",
 * "y", "eventTime", "deviceId" and "type", so a round trip keeps all six. getUnityMessage packs
 * type, action and coordinates into one float array. equals and hashCode cover every field.
 */
package com.brisato.interaction;

import android.os.Bundle;

//SDK touch event
public class NVRCTouchEvent {
    //action define
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;

    //for type
    public static final int NONE = 0;
    public static final int NOLO_LEFT = 1;
    public static final int NOLO_RIGHT = 2;

    //Instance
    private float x;
    private float y;
    private long eventTime;
    private int deviceId;
    private int action;
    private int type = NONE;

    public NVRCTouchEvent(int action, float x, float y, long eventTime, int deviceId) {
        this.action = action;
        this.x = x;
        this.y = y;
        this.eventTime = eventTime;
        this.deviceId = deviceId;
        type = NONE;
    }

    public NVRCTouchEvent(int action, float x, float y, long eventTime, int deviceId, int type) {
        this.action = action;
        this.x = x;
        this.y = y;
        this.eventTime = eventTime;
        this.deviceId = deviceId;
        this.type = type;
    }

    /**
     * A null bundle leaves every field at 0 and type NONE; a bundle without "type" also reads as
     * NONE.
     */
    public NVRCTouchEvent(Bundle bundle) {
        if (bundle != null) {
            action = bundle.getInt("action");
            x = bundle.getFloat("x");
            y = bundle.getFloat("y");
            eventTime = bundle.getLong("eventTime");
            deviceId = bundle.getInt("deviceId");
            if(bundle.containsKey("type")) {
                type = bundle.getInt("type");
            }else{
                type = NONE;
            }
        }
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        bundle.putFloat("x", x);
        bundle.putFloat("y", y);
        bundle.putLong("eventTime", eventTime);
        bundle.putInt("deviceId", deviceId);
        bundle.putInt("type",type);
        return bundle;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * The ints are widened to float: type NOLO_LEFT, ACTION_MOVE, x 0.5 and y 0.25 give {1.0, 2.0,
     * 0.5, 0.25}, so the receiver must cast the first two back to int.
     */
    public float[] getUnityMessage() {
        return new float[]{type, action, x, y};
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    @Override
    public String toString() {
        return "CTouchEvent [x=" + x + ", y=" + y + ", eventTime=" + eventTime + ", deviceId=" + deviceId + ", action=" + action + ", type=" + type+"]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NVRCTouchEvent that = (NVRCTouchEvent) o;

        // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
        if (Float.compare(that.x, x) != 0) return false;
        if (Float.compare(that.y, y) != 0) return false;
        if (eventTime != that.eventTime) return false;
        if (deviceId != that.deviceId) return false;
        if (action != that.action) return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        // -0.0f == +0.0f, so both zeros hash to 0 here while equals still tells them apart;
        // unequal objects may share a hash, so the equals/hashCode contract still holds.
        int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (int) (eventTime ^ (eventTime >>> 32));
        result = 31 * result + deviceId;
        result = 31 * result + action;
        result = 31 * result + type;
        return result;
    }

}
