/*
 * Copies one event out of a Bundle into fields at construction and exposes them through getters.
 * Nothing in the class writes a Bundle or changes a value afterwards.
 */
package com.valsatra;

import android.os.Bundle;

/**
 * Six-DoF event exchanged with the service as a Bundle under the keys type, q1 to q4 (rotation
 * quaternion, q4 the scalar part) and x, y, z (position).
 */
public class ValsaTraEvent {
    private int type;
    private float q1;
    private float q2;
    private float q3;
    private float q4;
    private float x;
    private float y;
    private float z;

    /**
     * A null bundle leaves every field zero; missing keys also read as zero.
     */
    public ValsaTraEvent(Bundle bundle) {
        if (bundle != null) {
            type = bundle.getInt("type");
            q1 = bundle.getFloat("q1");
            q2 = bundle.getFloat("q2");
            q3 = bundle.getFloat("q3");
            q4 = bundle.getFloat("q4");
            x = bundle.getFloat("x");
            y = bundle.getFloat("y");
            z = bundle.getFloat("z");
        }
    }

    /**
     * The type value is passed through as received; this class gives it no meaning.
     */
    public int getType() {
        return type;
    }

    public float getQ1() {
        return q1;
    }

    public float getQ2() {
        return q2;
    }

    public float getQ3() {
        return q3;
    }

    /**
     * This is the scalar part of the rotation. An event built from a null bundle has all four
     * parts zero, which is not a unit quaternion.
     */
    public float getQ4() {
        return q4;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
