/*
 * Stand-in for the streaming client's native library, which receives the cloud stream, feeds the
 * decoder and takes the rendered eye textures: a Robolectric shadow of VrThread's natives. It
 * registers its pointer when it is handed the decoder on connect, counts the frame updates and
 * gives each frame the pose set in pose; frame() plays one stream frame: it feeds the decoder,
 * raises the frame-available callback that the decoder's surface raises on a device and lets the
 * main looper and the stream's worker run it. NativeTexture and NativeFFR keep Robolectric's
 * defaults.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.evvirex.cloudlarkxrkit.vrcontexts.DecoderThread;
import com.evvirex.cloudlarkxrkit.vrcontexts.TrackedPose;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@Implements(className = "com.evvirex.cloudlarkxrkit.vrcontexts.VrThread", isInAndroidSdk = false)
public class StreamNative {
    public final TrackedPose pose = new TrackedPose();
    public DecoderThread decoder;
    public int updates;
    private long frames;

    @RealObject
    private VrThread thread;

    @Implementation
    protected void nativeOnDecdoerCreate(DecoderThread decoder) {
        this.decoder = decoder;
        thread.registerNativeUdpPtr(1);
    }

    @Implementation
    protected void nativeOnDecdoerRelease() {
        decoder = null;
    }

    @Implementation
    protected void nativeOnUpdate(long nativePtr) {
        updates++;
    }

    @Implementation
    protected void nativeObtainTrackingFrameByFrameIndex(long nativePtr, long frameIndex, TrackedPose out) {
        out.px = pose.px; out.py = pose.py; out.pz = pose.pz;
        out.rx = pose.rx; out.ry = pose.ry; out.rz = pose.rz; out.rw = pose.rw;
    }

    /**
     * Feeds one compressed frame to the decoder, announces it on the decoder's surface and waits
     * until the worker has rendered it.
     */
    public void frame() {
        decoder.feed(new byte[16], ++frames);
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(thread.surfaceTexture)));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(thread.workerThread.getLooper()).idle();
    }
}
