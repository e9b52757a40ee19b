/*
 * Feeds known rotations into HeadInfo and checks that the Euler angles and the quaternion it
 * reports rebuild the same matrix. The angles are negated and converted to degrees before going
 * back through rotation, so the test fixes both their sign and their order. A 160° turn about X is
 * the second case.
 */
package com.brisato.lib.vr.tracker;

import static org.junit.Assert.assertArrayEquals;

import android.hardware.SensorManager;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadInfoTest {
    /** Rz(z) · Rx(x) · Ry(y), angles in degrees, column-major. */
    private static float[] rotation(double x, double y, double z) {
        float[] rz = new float[16], rx = new float[16], ry = new float[16], t = new float[16], m = new float[16];
        Matrix.setRotateM(rz, 0, (float) z, 0, 0, 1);
        Matrix.setRotateM(rx, 0, (float) x, 1, 0, 0);
        Matrix.setRotateM(ry, 0, (float) y, 0, 1, 0);
        // t = Rz·Rx, then m = t·Ry, so Ry acts on a vector first.
        Matrix.multiplyMM(t, 0, rz, 0, rx, 0);
        Matrix.multiplyMM(m, 0, t, 0, ry, 0);
        return m;
    }

    /** Euler angles and quaternion rebuild the rotation given, also for 160° about X. */
    @Test
    public void eulerAnglesAndQuaternionAgreeWithTheRotation() {
        for (float[] given : new float[][]{rotation(20, 30, 40), rotation(160, 0, 0)}) {
            HeadInfo head = new HeadInfo();
            head.updateHeadView(given);

            float[] e = new float[3];
            head.getEulerAngles(e, 0);
            assertArrayEquals(given, rotation(-Math.toDegrees(e[0]), -Math.toDegrees(e[1]), -Math.toDegrees(e[2])), 1e-5f);

            float[] q = new float[4];
            float[] rows = new float[16];
            float[] m = new float[16];
            head.getQuaternion(q);
            SensorManager.getRotationMatrixFromVector(rows, q);
            // getRotationMatrixFromVector writes row-major; transposing gives the column-major
            // layout of android.opengl.Matrix that given uses.
            Matrix.transposeM(m, 0, rows, 0);
            assertArrayEquals(given, m, 1e-5f);
        }
    }
}
