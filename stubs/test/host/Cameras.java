/*
 * Stand-in for the device's camera hardware (android.hardware.Camera): Robolectric's ShadowCamera, plus what a
 * device does and that shadow does not: Camera.open throws for an id with no camera, and for a camera that is open
 * until it is released. Tests reach an open camera with opened(id).
 */
package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Camera.class)
public class Cameras extends ShadowCamera {
    private static final Map<Integer, Camera> open = new ConcurrentHashMap<>();
    private int cameraId;

    /** Cameras 0 .. count-1, none open. */
    public static void install(int count) {
        open.clear();
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < count; i++) {
            ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
        }
    }

    public static Camera opened(int id) {
        return open.get(id);
    }

    @Implementation
    protected static Camera open(int id) {
        if (id < 0 || id >= Camera.getNumberOfCameras() || open.containsKey(id)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(id);
        ((Cameras) Shadow.extract(camera)).cameraId = id;
        open.put(id, camera);
        return camera;
    }

    @Implementation
    protected void release() {
        open.remove(cameraId);
        super.release();
    }
}
