/*
 * Parcelable two-float value used for the analog key values in DeviceRealTimeInfo. x is written
 * and read before y, and CREATOR rebuilds it through the Parcel constructor.
 */
package com.taldavio.libdevicesuit.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Vec2 implements Parcelable {
    public float x,y;

    public Vec2() {
    }

    protected Vec2(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
    }

    public static final Creator<Vec2> CREATOR = new Creator<Vec2>() {
        @Override
        public Vec2 createFromParcel(Parcel in) {
            return new Vec2(in);
        }

        @Override
        public Vec2[] newArray(int size) {
            return new Vec2[size];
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
    }
}
