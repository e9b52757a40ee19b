/*
 * Value object for one recognised gesture: device id, gesture code and time. It is copied to and
 * from a Bundle under the keys deviceId, gesture and eventTime so it can travel between the
 * service and the client. The gesture codes 101 to 113 sit just above GESTURE_BASE_ID. Equality
 * and hashing use all three fields.
 */
package ralvaren.gesture.sdk;

import android.os.Bundle;

public class GestureEvent2 {
    /** Gesture开始基础id */
    public static final int GESTURE_BASE_ID = 100;
    /** 张开五指 */
    public static final int GESTURE_OPEN_HAND = 101;
    /** 握拳 */
    public static final int GESTURE_CLOSE_HAND = 102;
    /** 食指中指并列朝上 */
    public static final int GESTURE_PINCH_SIGN = 103;
    /** 竖起大拇指 */
    public static final int GESTURE_THUMBS_UP = 104;
    /** 朝左刷 */
    public static final int GESTURE_LEFT = 105;
    /** 朝右刷 */
    public static final int GESTURE_RIGHT = 106;
    /** 食指中指向前 */
    public static final int GESTURE_V_SIGN = 107;
    /** 食指向上 */
    public static final int GESTURE_UP = 108;
    /** 食指向下 */
    public static final int GESTURE_DOWN = 109;
    /** 顺时针画一个圆圈 */
    public static final int GESTURE_CLOCK_WISE = 110;
    /** 逆时针画一个圆圈 */
    public static final int GESTURE_ANTI_CLOCK_WISE = 111;
    /** 从握拳到张开五指 */
    public static final int GESTURE_OPEN_PINCH = 112;
    /** 空手势(原地不动) */
    public static final int GESTURE_LOST = 113;

    private int deviceId;
    private long eventTime;
    private int gesture;

    public GestureEvent2(int deviceId, int gesture, long eventTime) {
        super();
        this.deviceId = deviceId;
        this.gesture = gesture;
        this.eventTime = eventTime;
    }

    /**
     * A null bundle leaves every field zero, and Bundle getters also return zero for a missing
     * key.
     */
    public GestureEvent2(Bundle bundle){
        if (bundle != null) {
            deviceId = bundle.getInt("deviceId");
            gesture = bundle.getInt("gesture");
            eventTime = bundle.getLong("eventTime");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so an instance of a subclass never equals a
        // GestureEvent2.
        if (getClass() != obj.getClass())
            return false;
        GestureEvent2 other = (GestureEvent2) obj;
        if (gesture != other.gesture)
            return false;
        if (deviceId != other.deviceId)
            return false;
        if (eventTime != other.eventTime)
            return false;
        return true;
    }

    /**
     * The inverse of the Bundle constructor; the keys written here must match the ones read there.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("deviceId", deviceId);
        bundle.putInt("gesture", gesture);
        bundle.putLong("eventTime", eventTime);
        return bundle;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getGesture() {
        return gesture;
    }

    /**
     * Folds the 64-bit time into 32 bits by XOR of its halves. For example, eventTime 0x100000002
     * gives 0x100000002 XOR 1, whose low int is 3. Equal events get equal hashes because both
     * methods use the same three fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + gesture;
        result = prime * result + deviceId;
        result = prime * result + (int) (eventTime ^ (eventTime >>> 32));
        return result;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setGesture(int gesture) {
        this.gesture = gesture;
    }

    @Override
    public String toString() {
        return "CGestureEvent [deviceId=" + deviceId + ", eventTime=" + eventTime + ", gesture=" + gesture + "]";
    }

}
