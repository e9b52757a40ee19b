/*
 * Parcelable four-float rotation. It writes and reads w first, then x, y and z, so both methods
 * must keep that order even though the fields are declared x, y, z, w.
 */
package com.taldavio.libdevicesuit.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Quaternion implements Parcelable {
    public float x, y, z, w;

    public Quaternion() {
    }

    protected Quaternion(Parcel in) {
        w = in.readFloat();
        x = in.readFloat();
        y = in.readFloat();
        z = in.readFloat();
    }

    public static final Creator<Quaternion> CREATOR = new Creator<Quaternion>() {
        @Override
        public Quaternion createFromParcel(Parcel in) {
            return new Quaternion(in);
        }

        @Override
        public Quaternion[] newArray(int size) {
            return new Quaternion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(w);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(z);
    }
}
