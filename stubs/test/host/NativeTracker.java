/*
 * Stand-in for the native head tracker library (nvr_tracker): a Robolectric shadow of
 * TrackerNative's natives. It gives a non-zero handle, turns the head by the gyroscope's rates
 * (device axes as head axes), pulls its tilt a step towards the accelerometer's gravity, gives the
 * head view (the inverse head rotation) and resets to looking ahead. Other natives keep
 * Robolectric's defaults.
 */
package host;

import android.hardware.Sensor;
import android.opengl.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brisato.lib.vr.tracker.TrackerNative", isInAndroidSdk = false)
public class NativeTracker {
    /** Share of the tilt error that one accelerometer sample corrects. */
    private static final float GRAVITY_GAIN = 0.1f;

    /** Head rotation, device to world, column-major. */
    private final float[] rotation = new float[16];
    private long lastGyroTime;

    @Implementation
    protected long getNativeService(int[] param) {
        Matrix.setIdentityM(rotation, 0);
        return 1;
    }

    @Implementation
    protected void onRevEvent(long service, int type, long timestamp, int accuracy, float[] v) {
        if (type == Sensor.TYPE_GYROSCOPE) {
            float rate = Matrix.length(v[0], v[1], v[2]);
            if (lastGyroTime != 0 && rate > 0) {
                float degrees = (float) Math.toDegrees(rate * (timestamp - lastGyroTime) / 1e9);
                Matrix.rotateM(rotation, 0, degrees, v[0], v[1], v[2]);
            }
            lastGyroTime = timestamp;
        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            // Turn a share of the way from up as measured (m) to up as the rotation has it (u).
            float g = Matrix.length(v[0], v[1], v[2]);
            float mx = v[0] / g, my = v[1] / g, mz = v[2] / g;
            float ux = rotation[1], uy = rotation[5], uz = rotation[9];
            float cx = my * uz - mz * uy, cy = mz * ux - mx * uz, cz = mx * uy - my * ux;
            float sin = Matrix.length(cx, cy, cz);
            if (sin > 1e-6f) {
                double angle = Math.toDegrees(Math.atan2(sin, mx * ux + my * uy + mz * uz));
                Matrix.rotateM(rotation, 0, (float) (GRAVITY_GAIN * angle), cx, cy, cz);
            }
        }
    }

    @Implementation
    protected float[] getHeadInfoNative(long service, long timeStamp) {
        float[] view = new float[16];
        Matrix.transposeM(view, 0, rotation, 0);
        return view;
    }

    @Implementation
    protected void resetNative(long service) {
        Matrix.setIdentityM(rotation, 0);
    }
}
