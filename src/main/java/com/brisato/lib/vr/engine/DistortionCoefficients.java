/*
 * Five public polynomial coefficients for one colour channel; distortPoint reads only k1 and k2.
 */
package com.brisato.lib.vr.engine;

public final class DistortionCoefficients {

    public float k1, k2, k3, k4, k5;
}
