/*
 * Value object for one controller key event: action, keycode, device id, event time and a source
 * type (NONE, NOLO_LEFT, NOLO_RIGHT). It is built from fields or from an Android Bundle, and
 * getBundle writes the same five keys that the Bundle constructor reads, so a round trip keeps
 * every field. equals and hashCode both cover all five fields. The keycode constants copy Android
 * KeyEvent codes and add a few raw values.
 */
package com.brisato.interaction;

import android.os.Bundle;
import android.view.KeyEvent;

public class NVRCKeyEvent {

    //sdk type definition
    public static final int NONE = 0;
    public static final int NOLO_LEFT = 1;
    public static final int NOLO_RIGHT = 2;


    /**
     * Same values as Android KeyEvent.ACTION_DOWN and ACTION_UP.
     */
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;


    //Instance
    private int action;
    private int keycode;
    private int deviceId;
    private long eventTime;

    /**
     * Stays NONE when a constructor does not set it, including when the Bundle constructor gets
     * null.
     */
    private int type = NONE;


    //KeyCode definition
    public static final int KEYCODE_DPAD_UP = KeyEvent.KEYCODE_DPAD_UP;
    public static final int KEYCODE_DPAD_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    public static final int KEYCODE_DPAD_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int KEYCODE_DPAD_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    public static final int KEYCODE_DPAD_CENTER = KeyEvent.KEYCODE_DPAD_CENTER; // Center/OK

    public static final int KEYCODE_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
    public static final int KEYCODE_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;

    //手柄独自定义的原始键值规范。
    public static final int KEYCODE_BUTTON_Y = KeyEvent.KEYCODE_BUTTON_Y;
    public static final int KEYCODE_BUTTON_B = KeyEvent.KEYCODE_BUTTON_B;
    public static final int KEYCODE_BUTTON_X = KeyEvent.KEYCODE_BUTTON_X;
    public static final int KEYCODE_BUTTON_A = KeyEvent.KEYCODE_BUTTON_A;

    //扳机键值改变。
    public static final int KEYCODE_BUTTON_L1 = KeyEvent.KEYCODE_BUTTON_L1;
    public static final int KEYCODE_BUTTON_R1 = KeyEvent.KEYCODE_BUTTON_R1;
    public static final int KEYCODE_BUTTON_L2 = KeyEvent.KEYCODE_BUTTON_L2;
    public static final int KEYCODE_BUTTON_R2 = KeyEvent.KEYCODE_BUTTON_R2;

    // Left thumb
    public static final int KEYCODE_BUTTON_THUMBL = KeyEvent.KEYCODE_BUTTON_THUMBL;
    // Right thumb
    public static final int KEYCODE_BUTTON_THUMBR = KeyEvent.KEYCODE_BUTTON_THUMBR;
    public static final int KEYCODE_BUTTON_START = KeyEvent.KEYCODE_BUTTON_START;    // Start
    public static final int KEYCODE_BUTTON_SELECT = KeyEvent.KEYCODE_BUTTON_SELECT; // Select
    /**
     * A raw code with no KeyEvent constant; NOLO_MENU below uses the same value.
     */
    public static final int KEYCODE_BUTTON_BRISATO = 110;
    // Home/Back
    public static final int KEYCODE_BUTTON_HOME = KeyEvent.KEYCODE_HOME;
    //App
    public static final int KEYCODE_BUTTON_APP = 255;

    /**
     * The NOLO and controller codes alias button codes: 103 is BUTTON_R1, 23 is DPAD_CENTER, 109
     * is BUTTON_SELECT, 110 is BUTTON_BRISATO and 255 is BUTTON_APP. Equal ints cannot be told
     * apart.
     */
    public static final int KEYCODE_NOLO_TRIGGER = 103;
    public static final int KEYCODE_NOLO_TOUCH_PAD = 23;
    public static final int KEYCODE_NOLO_GRIP = 109;
    public static final int KEYCODE_NOLO_MENU = 110;
    public static final int KEYCODE_NOLO_BACK = 255;

    /**
     * The controller trigger and menu share codes with NOLO_TRIGGER and NOLO_BACK, and so with
     * BUTTON_R1 and BUTTON_APP.
     */
    public static final int KEYCODE_CONTROLLER_TRIGGER = 103;
    public static final int KEYCODE_CONTROLLER_MENU = 255;



    public NVRCKeyEvent(int action, int keycode, int deviceId, long eventTime) {
        this.action = action;
        this.keycode = keycode;
        this.deviceId = deviceId;
        this.eventTime = eventTime;
        this.type = NONE;
    }

    public NVRCKeyEvent(int action, int keycode, int deviceId, long eventTime,int type) {
        this.action = action;
        this.keycode = keycode;
        this.deviceId = deviceId;
        this.eventTime = eventTime;
        this.type = type;
    }

    /**
     * A null bundle leaves action, keycode, deviceId and eventTime at 0 and type NONE. Absent int
     * keys read as 0 through Bundle's default, and a bundle without "type" reads as NONE.
     */
    public NVRCKeyEvent(Bundle bundle) {
        if (bundle!=null) {
            this.action = bundle.getInt("action");
            this.keycode = bundle.getInt("keycode");
            this.deviceId = bundle.getInt("deviceId");
            this.eventTime = bundle.getLong("eventTime");
            if(bundle.containsKey("type")) {
                this.type = bundle.getInt("type");
            }else{
                this.type = NONE;
            }
        }
    }

    /**
     * Builds a new Bundle on each call; its keys must stay in step with the Bundle constructor.
     */
    public Bundle getBundle(){
        Bundle bundle = new Bundle();
        bundle.putInt("action",this.action);
        bundle.putInt("keycode",this.keycode);
        bundle.putInt("deviceId",this.deviceId);
        bundle.putLong("eventTime",this.eventTime);
        bundle.putInt("type",this.type);
        return bundle;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }


    public int getKeycode() {
        return keycode;
    }

    public void setKeycode(int keycode) {
        this.keycode = keycode;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "CKeyEvent{" +
                "action=" + action +
                ", keycode=" + keycode +
                ", deviceId=" + deviceId +
                ", eventTime=" + eventTime +
                ", type=" + type +
                '}';
    }

    /**
     * eventTime must match exactly, so two presses of the same key at different times are not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NVRCKeyEvent sKeyEvent = (NVRCKeyEvent) o;

        if (action != sKeyEvent.action) return false;
        if (keycode != sKeyEvent.keycode) return false;
        if (deviceId != sKeyEvent.deviceId) return false;
        if (eventTime != sKeyEvent.eventTime) return false;
        return type == sKeyEvent.type;
    }

    @Override
    public int hashCode() {
        int result = action;
        result = 31 * result + keycode;
        result = 31 * result + deviceId;
        // Folds the 64-bit time into an int by XORing its high and low halves; for (1L << 32) | 5
        // that is 1 XOR 5 = 4.
        result = 31 * result + (int) (eventTime ^ (eventTime >>> 32));
        result = 31 * result + type;
        return result;
    }
}
