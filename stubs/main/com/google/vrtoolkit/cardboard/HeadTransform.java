/*
 * Stand-in for the Cardboard SDK's HeadTransform: the head's 4x4 view matrix.
 */
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class HeadTransform {
    final float[] headView = new float[16];

    HeadTransform() {
        Matrix.setIdentityM(headView, 0);
    }

    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }
}
