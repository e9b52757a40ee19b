/*
 * Value object for one hover reading: device, time, a distance level capped by LEVEL_MAX, and x
 * and y image coordinates. It is copied to and from a Bundle under keys that match the field
 * names. Equality and hashing cover all five fields.
 */
package ralvaren.gesture.sdk;

import android.os.Bundle;

public class HoverEvent {
    /** 悬浮level最大值 */
    public final static int LEVEL_MAX = 3;

    private int deviceId;
    private long eventTime;
    /** 距离最佳距离等级 */
    private int level;
    /** 图片X轴坐标 */
    private int x;
    /** 图片Y轴坐标 */
    private int y;

    public HoverEvent(int deviceId, int level, int x, int y, long eventTime) {
        super();
        this.deviceId = deviceId;
        this.eventTime = eventTime;
        this.level = level;
        this.x = x;
        this.y = y;
    }

    /**
     * A null bundle leaves every field zero, and missing keys also read as zero.
     */
    public HoverEvent(Bundle bundle) {
        if (bundle != null) {
            deviceId = bundle.getInt("deviceId");
            eventTime = bundle.getLong("eventTime");
            level = bundle.getInt("level");
            x = bundle.getInt("x");
            y = bundle.getInt("y");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires the exact same class, so an instance of a subclass is never equal to a
        // HoverEvent.
        if (o == null || getClass() != o.getClass())
            return false;

        HoverEvent that = (HoverEvent) o;

        if (deviceId != that.deviceId)
            return false;
        if (eventTime != that.eventTime)
            return false;
        if (level != that.level)
            return false;
        if (x != that.x)
            return false;
        if (y != that.y)
            return false;

        return true;
    }

    /**
     * The inverse of the Bundle constructor; keys here and there must stay identical.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("deviceId", deviceId);
        bundle.putLong("eventTime", eventTime);
        bundle.putInt("level", level);
        bundle.putInt("x", x);
        bundle.putInt("y", y);
        return bundle;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getLevel() {
        return level;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Standard 31-multiplier hash over the five fields, with the time folded by XOR of its halves.
     * For example, deviceId 1, eventTime 0, level 2, x 3 and y 4 give 1, 31, 963, 29856, then
     * 925540.
     */
    @Override
    public int hashCode() {
        int result = deviceId;
        result = 31 * result + (int) (eventTime ^ (eventTime >>> 32));
        result = 31 * result + level;
        result = 31 * result + x;
        result = 31 * result + y;
        return result;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "HoverEvent{" +
                "deviceId=" + deviceId +
                ", eventTime=" + eventTime +
                ", level=" + level +
                ", x=" + x +
                ", y=" + y +
                '}';
    }
}
