/*
 * Stand-in for the native SLAM layer behind BrisatoSLAMInterface (marker and SLAM tracking libraries that cannot be
 * had): a Robolectric shadow of its natives. Init succeeds and keeps its arguments, frames handed to it are kept, and
 * queries get plain matrices: the marker view matrix moves by (0, 0, -2); eye e's projection has near plane 0.1 + e.
 */
package host;

import android.content.Context;
import android.opengl.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "com.brisato.lib.vr.sensor.BrisatoSLAMInterface", isInAndroidSdk = false)
public class SlamLayer {
    /** Width, height and camera id (single camera) or the init array (dual camera). */
    public static volatile int[] init;
    public static final List<byte[]> frames = new CopyOnWriteArrayList<>();
    public static final Map<Integer, byte[]> dualFrames = new ConcurrentHashMap<>();

    public static void reset() {
        init = null;
        frames.clear();
        dualFrames.clear();
    }

    @Implementation
    protected static boolean initSlamLib(Context context, int width, int height, int cameraId) {
        init = new int[] {width, height, cameraId};
        return true;
    }

    @Implementation
    protected static int initSlamLib2(Context context, int[] params) {
        init = params.clone();
        return 0;
    }

    @Implementation
    protected static void onRevCameraFrame(byte[] frame) {
        frames.add(frame.clone());
    }

    @Implementation
    protected static void onRevDualCameraFrame(int index, byte[] frame) {
        dualFrames.put(index, frame.clone());
    }

    @Implementation
    public static float[] getProjectionMatrix(int eye) {
        float[] m = new float[16];
        Matrix.perspectiveM(m, 0, 90, 1, 0.1f + eye, 100);
        return m;
    }

    @Implementation
    protected static void queryMarkerTransformation(float[] matrix) {
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0, 0, -2);
    }
}
