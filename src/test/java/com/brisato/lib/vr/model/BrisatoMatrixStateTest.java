/*
 * Checks BrisatoMatrixState's static matrices and model stack by mapping one point, (0.5, 0, 0),
 * through the final matrix after each change. The projection is set to a plain translation built
 * by moved, so each result shows exactly which transforms were applied. The camera sits at the
 * origin looking down -z with y up, which gives an identity view.
 */
package com.brisato.lib.vr.model;

import static org.junit.Assert.assertArrayEquals;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrisatoMatrixStateTest {

    private static float[] moved(float x, float y, float z) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, x, y, z);
        return m;
    }

    private static void assertMaps(float[] mvp, float x, float y, float z) {
        float[] out = new float[4];
        // w is 1, so the point is treated as a position and translations apply to it.
        Matrix.multiplyMV(out, 0, mvp, 0, new float[]{0.5f, 0, 0, 1}, 0);
        assertArrayEquals(new float[]{x, y, z, 1}, out, 1e-5f);
    }

    /** The layer and reticle rest on: projection × view × (head) × model, with a model stack. */
    @Test
    public void finalMatrixIsProjectionViewHeadModel() {
        BrisatoMatrixState.setInitStack();
        BrisatoMatrixState.setCamera(0, 0, 0, 0, 0, -1, 0, 1, 0);
        BrisatoMatrixState.setProjectFrustum(moved(0, 0, 0));
        BrisatoMatrixState.pushMatrix();
        BrisatoMatrixState.translate(1, 2, -3);
        BrisatoMatrixState.scale(2, 2, 1);
        // Scale 2 takes x from 0.5 to 1, then the translation adds (1, 2, -3), giving (2, 2, -3).
        assertMaps(BrisatoMatrixState.getFinalMatrix(false), 2, 2, -3);

        BrisatoMatrixState.setHeadTrackerMatrix(moved(0, 0, -1));
        // The head matrix moves z one further, to -4, only when getFinalMatrix is asked to include
        // it.
        assertMaps(BrisatoMatrixState.getFinalMatrix(true), 2, 2, -4);
        BrisatoMatrixState.copyMVMatrix(moved(10, 0, 0));
        // After copyMVMatrix with a shift of 10 in x the point lands at x 12, while
        // getFinalMatrixOrigin still gives (2, 2, -3).
        assertMaps(BrisatoMatrixState.getFinalMatrix(false), 12, 2, -3);
        assertMaps(BrisatoMatrixState.getFinalMatrixOrigin(), 2, 2, -3);

        BrisatoMatrixState.setProjectFrustum(moved(0, 1, 0));
        BrisatoMatrixState.popMatrix();
        // After popMatrix the point gets neither the translation nor the scale, yet the shift of
        // 10 from copyMVMatrix remains and the new projection adds 1 in y, giving (10.5, 1, 0).
        assertMaps(BrisatoMatrixState.getFinalMatrix(false), 10.5f, 1, 0);
    }
}
