/*
 * Holds an x, y, z float triple that can travel in a Parcel. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.taldavio.libdevicesuit.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Three-component vector. The native code sets x, y and z by name.
 */
public class Vec3 implements Parcelable {
    public float x,y,z;

    public Vec3() {
    }

    /**
     * Reads x, y, z, the order writeToParcel writes them.
     */
    protected Vec3(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        z = in.readFloat();
    }

    /**
     * Lets Parcel readers and typed lists rebuild Vec3 values through the protected constructor.
     */
    public static final Creator<Vec3> CREATOR = new Creator<Vec3>() {
        @Override
        public Vec3 createFromParcel(Parcel in) {
            return new Vec3(in);
        }

        @Override
        public Vec3[] newArray(int size) {
            return new Vec3[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(z);
    }
}
