/*
 * Stand-in for the GPU driver, which Robolectric does not have: a shadow of GLES20 that hands out
 * object names as Robolectric's own GLES20 shadow does and records each draw call with the frame
 * buffer, texture and vertex attribute buffers bound for it. Tests clear the record with reset().
 */
package host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(GLES20.class)
public class Gpu extends ShadowGLES20 {
    /** One draw call and what was bound for it. */
    public static class Draw {
        public final int frameBuffer = Gpu.frameBuffer, texture = Gpu.texture;
        public final Map<Integer, Buffer> attributes = new HashMap<>(Gpu.attributes);
    }

    public static final List<Draw> draws = new ArrayList<>();
    private static int frameBuffer, texture;
    private static final Map<Integer, Buffer> attributes = new HashMap<>();

    @Implementation
    protected static void glBindFramebuffer(int target, int name) {
        frameBuffer = name;
    }

    @Implementation
    protected static void glBindTexture(int target, int name) {
        texture = name;
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
                                                Buffer data) {
        attributes.put(index, data);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.add(new Draw());
    }

    public static void reset() {
        draws.clear();
    }
}
