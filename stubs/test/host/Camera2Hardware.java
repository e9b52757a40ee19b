/*
 * Stand-in for a device's camera2 hardware: Robolectric's camera2 shadows, plus what a device does and they do not.
 * Sessions: a capture session made with a null handler reports on the calling thread's looper (the shadow posts to
 * the null handler). Frames: the reader's latest image is the YUV frame a test hands in (Robolectric's images carry
 * no pixel planes); post() signals a frame through the reader's surface as the camera does.
 */
package host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;

import java.util.List;

public class Camera2Hardware {
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Sessions extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(ImageReader.class)
    public static class Frames extends ShadowImageReader {
        public static volatile Image frame;

        public static void post(ImageReader reader) {
            Surface surface = reader.getSurface();
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }

        @Implementation
        protected Image acquireLatestImage() {
            // The same test frame on every call, even when nothing new was posted; a real
            // ImageReader gives null when no image is queued.
            return frame;
        }
    }
}
