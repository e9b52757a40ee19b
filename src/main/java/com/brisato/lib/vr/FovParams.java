/*
 * Stores four half-angles, each 45° by default, and builds an off-centre projection matrix from
 * them.
 */
package com.brisato.lib.vr;

import android.opengl.Matrix;

/**
 * Field of view as four half-angles in degrees.
 */
public class FovParams {
    private float left = 45f;
    private float right = 45f;
    private float top = 45f;
    private float bottom = 45f;

    public void setLeft(float left) {
        this.left = left;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    /**
     * Writes the asymmetric perspective frustum of these angles into out at offset.
     */
    public void toPerspective(float near, float far, float[] out, int offset) {
        // Each edge lies on the near plane at near·tan(angle). Left and bottom are negated because
        // they extend along negative x and y, so 45° with near 0.1 gives l = -0.1 and r = 0.1.
        float l = (float) -Math.tan(Math.toRadians(left)) * near;
        float r = (float) Math.tan(Math.toRadians(right)) * near;
        float b = (float) -Math.tan(Math.toRadians(bottom)) * near;
        float t = (float) Math.tan(Math.toRadians(top)) * near;
        // out needs offset + 16 floats. frustumM throws when near ≤ 0, far ≤ near, l equals r or b
        // equals t.
        Matrix.frustumM(out, offset, l, r, b, t, near, far);
    }
}
