/*
 * Adds toGlMatrix, which returns exactly what fromMatrix returns.
 */
package glutil;

import android.graphics.Matrix;

/**
 * gl.MatrixConverter under this package's name.
 */
public class MatrixConverter extends gl.MatrixConverter {

    public static float[] toGlMatrix(Matrix matrix) {
        return fromMatrix(matrix);
    }
}
