/*
 * Starts the app as the headset's OS would: Robolectric stands in for Android, VendorVRManager for
 * the OS's VR service, NativeCore for the native core and Display for the screen. It builds the
 * main activity through create, start and resume, shows a few frames, then pauses and destroys it
 * and waits for the stream client's worker to end, printing what the program logs. No app logic
 * lives here.
 */
package host;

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
    public static class Start {
        @Test
        public void run() throws Exception {
            VendorVRManager.install(RuntimeEnvironment.getApplication());
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
            app.create().start().resume().visible();
            Display display = new Display(app.get().getBrisatoVRView(), "glRenderer");
            display.surface(1920, 1080);
            display.frames(3);
            app.pause().stop().destroy();
            app.get().vrThread.workerThread.join();
        }
    }
}
