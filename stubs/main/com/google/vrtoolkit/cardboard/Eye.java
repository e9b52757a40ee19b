/*
 * Stand-in for the Cardboard SDK's Eye: one eye's type (1 left, 2 right) and view matrix.
 */
package com.google.vrtoolkit.cardboard;

public class Eye {
    private final int type;
    private final float[] eyeView = new float[16];

    Eye(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The 4x4 view matrix of this eye for the current frame. */
    public float[] getEyeView() {
        return eyeView;
    }
}
