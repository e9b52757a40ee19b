/*
 * Holds four floats that cross Binder as a Parcelable: writeToParcel writes the array, and CREATOR
 * rebuilds it through the Parcel constructor; isDeviceUsed reports whether any component is
 * nonzero.
 */
package com.aldero.dataprovider;

import android.os.Parcel;
import android.os.Parcelable;

public class Quaternion implements Parcelable {
    public static final Creator<Quaternion> CREATOR = new Creator<Quaternion>() {
        public final Quaternion createFromParcel(Parcel in) {
            return new Quaternion(in);
        }

        public final Quaternion[] newArray(int size) {
            return new Quaternion[size];
        }
    };
    private float[] mValue;

    public Quaternion() {
        this.mValue = new float[]{0f, 0f, 0f, 0f};
    }

    public Quaternion(Parcel in) {
        this.mValue = new float[]{0f, 0f, 0f, 0f};
        // Fills the preallocated four-element array, so the parcel must hold an array of exactly
        // that length, as writeToParcel produces.
        in.readFloatArray(this.mValue);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(this.mValue);
    }

    public float[] getValue() {
        return this.mValue;
    }

    public void setValue(float[] value) {
        // Copies value.length elements: a shorter array leaves the later components unchanged, and
        // more than four throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < value.length; i++) {
            this.mValue[i] = value[i];
        }
    }

    public boolean isDeviceUsed() {
        if (0f == this.mValue[0] && 0f == this.mValue[1] && 0f == this.mValue[2] && 0f == this.mValue[3]) {
            return false;
        }
        return true;
    }
}
