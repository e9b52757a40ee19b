/*
 * Parcelable snapshot of one tracked device: its type and power value, pose and motion vectors,
 * key bitmasks, four two-axis key values and a raw byte buffer. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them, and CREATOR uses that constructor to
 * rebuild instances.
 */
package com.taldavio.libdevicesuit.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceRealTimeInfo implements Parcelable  {
    public int size;
    public int type;
    public float power;

    /**
     * Type codes; DeviceSuit.getDeviceRealTimeInfo refreshes only the headset and the two
     * controller types.
     */
    public static final int TYPE_HMD = 0x100;
    public static final int TYPE_LEFT_CONTROLLER = 0x200;
    public static final int TYPE_RIGHT_CONTROLLER = 0x201;
    public static final int TYPE_LEFT_FOOT_TRACKER = 0x301;
    public static final int TYPE_RIGHT_FOOT_TRACKER = 0x302;

    public Vec3 position = new Vec3();
    public Quaternion rotation = new Quaternion();
    public Vec3 acc = new Vec3();
    public Vec3 gyro = new Vec3();
    public Vec3 velocity = new Vec3();
    public Vec3 angularVelocity = new Vec3();

    public long updateTime;

    /**
     * Key bitmasks held in longs. The parcel order is press, touch, reverse, which differs from
     * the declaration order, so both parcel methods must keep that order.
     */
    public long press_keys;
    public long reverse_keys;
    public long touch_keys;

    public Vec2 value_key1 = new Vec2();
    public Vec2 value_key2 = new Vec2();
    public Vec2 value_key3 = new Vec2();
    public Vec2 value_key4 = new Vec2();

    /**
     * Starts at 200 bytes, but a copy rebuilt from a Parcel takes whatever length was written, or
     * is null if null was written.
     */
    public byte raw_data[] = new byte[200];

    public DeviceRealTimeInfo() {
    }

    /**
     * Nested vectors are read through readParcelable with their own class loader, so each comes
     * back null if null was written.
     */
    protected DeviceRealTimeInfo(Parcel in) {

        size = in.readInt();
        type = in.readInt();
        power = in.readFloat();

        updateTime = in.readLong();

        position = in.readParcelable(Vec3.class.getClassLoader());
        rotation = in.readParcelable(Quaternion.class.getClassLoader());
        acc = in.readParcelable(Vec3.class.getClassLoader());
        gyro = in.readParcelable(Vec3.class.getClassLoader());
        velocity = in.readParcelable(Vec3.class.getClassLoader());
        angularVelocity = in.readParcelable(Vec3.class.getClassLoader());

        press_keys = in.readLong();
        touch_keys = in.readLong();
        reverse_keys = in.readLong();

        value_key1 = in.readParcelable(Vec2.class.getClassLoader());
        value_key2 = in.readParcelable(Vec2.class.getClassLoader());
        value_key3 = in.readParcelable(Vec2.class.getClassLoader());
        value_key4 = in.readParcelable(Vec2.class.getClassLoader());

        raw_data = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size);
        dest.writeInt(type);
        dest.writeFloat(power);

        dest.writeLong(updateTime);

        dest.writeParcelable(position,flags);
        dest.writeParcelable(rotation,flags);
        dest.writeParcelable(acc,flags);
        dest.writeParcelable(gyro,flags);
        dest.writeParcelable(velocity,flags);
        dest.writeParcelable(angularVelocity,flags);

        dest.writeLong(press_keys);
        dest.writeLong(touch_keys);
        dest.writeLong(reverse_keys);

        dest.writeParcelable(value_key1,flags);
        dest.writeParcelable(value_key2,flags);
        dest.writeParcelable(value_key3,flags);
        dest.writeParcelable(value_key4,flags);

        dest.writeByteArray(raw_data);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceRealTimeInfo> CREATOR = new Creator<DeviceRealTimeInfo>() {
        @Override
        public DeviceRealTimeInfo createFromParcel(Parcel in) {
            return new DeviceRealTimeInfo(in);
        }

        @Override
        public DeviceRealTimeInfo[] newArray(int size) {
            return new DeviceRealTimeInfo[size];
        }
    };
}
