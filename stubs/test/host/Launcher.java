/*
 * Starts the app as the headset's OS would: Robolectric stands in for Android, VendorVRManager for
 * the OS's VR service, NativeCore for the native core, StreamNative for the stream client's native
 * library and Display for the screen. It builds the main activity through create, start and
 * resume, shows a few frames, each after a stream frame, then pauses and destroys it and waits for
 * the stream client's worker to end, printing what the program logs. No app logic lives here.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "app stopped" : "app failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = StreamNative.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            VendorVRManager.install(RuntimeEnvironment.getApplication());
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
            app.create().start().resume().visible();
            Display display = new Display(app.get().getBrisatoVRView(), "glRenderer");
            display.surface(1920, 1080);
            VrThread thread = app.get().vrThread;
            shadowOf(thread.workerThread.getLooper()).idle();
            StreamNative stream = Shadow.extract(thread);
            for (int i = 0; i < 3; i++) {
                stream.frame();
                display.frames(1);
            }
            app.pause().stop().destroy();
            thread.workerThread.join();
        }
    }
}
