/*
 * Carries one theme's name, package name and path between processes as a Parcelable made of three
 * immutable strings.
 */
package com.brisato.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One system theme as the server API reports it; the OS service uses "Unknown" for all three
 * when the API is absent.
 */
public class ThemeApiData implements Parcelable {
    private final String name;
    private final String packageName;
    private final String path;

    public ThemeApiData(String name, String packageName, String path) {
        this.name = name;
        this.packageName = packageName;
        this.path = path;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected ThemeApiData(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    /**
     * Used by ServerApi's Proxy both for a single theme and for each element of a typed list.
     */
    public static final Creator<ThemeApiData> CREATOR = new Creator<ThemeApiData>() {
        @Override
        public ThemeApiData createFromParcel(Parcel in) {
            return new ThemeApiData(in);
        }

        @Override
        public ThemeApiData[] newArray(int size) {
            return new ThemeApiData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(path);
    }
}
