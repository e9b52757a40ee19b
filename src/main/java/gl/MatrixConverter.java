/*
 * Converts android.graphics.Matrix values into the float[16] layout that GL matrix uniforms
 * expect.
 */
package gl;

import android.graphics.Matrix;

/**
 * Matrix conversion; also reached as glutil.MatrixConverter.
 */
public class MatrixConverter {

    /**
     * Turns a 2D (3x3) graphics matrix into a column-major 4x4 GL matrix that leaves z alone.
     */
    public static float[] fromMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        // Rows become columns. For example, a translation of (5, 7) sits at v[2] and v[5] and
        // lands at indices 12 and 13.
        return new float[]{
                v[0], v[3], 0, v[6],
                v[1], v[4], 0, v[7],
                0, 0, 1, 0,
                v[2], v[5], 0, v[8]};
    }
}
