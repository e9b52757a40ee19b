/*
 * Stand-in for the Cardboard SDK's Distortion: the lens's radial distortion coefficients.
 */
package com.google.vrtoolkit.cardboard;

public class Distortion {
    private float[] coefficients;

    public void setCoefficients(float[] coefficients) {
        this.coefficients = coefficients.clone();
    }
}
