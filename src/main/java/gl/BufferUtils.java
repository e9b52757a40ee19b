/*
 * Makes direct float buffers for GL vertex data and uploads bitmaps as textures.
 */
package gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Buffer and texture helpers; also reached as glutil.BufferUtils.
 */
public class BufferUtils {

    /** A direct native-order buffer holding the values, positioned at 0. */
    public static FloatBuffer toFloatBuffer(float[] values) {
        // GL reads vertex arrays from native memory, so the buffer is direct and in native byte
        // order. Eight floats take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is reset to 0 for GL to read from the first
        // value.
        buffer.put(values).position(0);
        return buffer;
    }

    /** Uploads the bitmap into a new texture of the given target. */
    public static int createTexture(Bitmap bitmap, int target) {
        int texture = EglUtils.generateTexture(target);
        GLES20.glBindTexture(target, texture);
        GLUtils.texImage2D(target, 0, bitmap, 0);
        // Unbinding leaves no texture bound on the target for later code.
        GLES20.glBindTexture(target, 0);
        return texture;
    }
}
