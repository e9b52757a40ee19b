/*
 * Exercises the GL service inside a full activity: gaze settings, the texture point, launching
 * another app, screenshots, adb commands and the vsync thread. Int params reach the core as "param
 * K = V" lines logged under NativeCore, and float arrays are kept in the shadow's floatParams map;
 * logged and floats read these back. setUp builds a new activity for each test and takes its
 * service. adb() grants DUMP before broadcasting because commands from a sender without it are
 * ignored.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import host.Display;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
public class BrisatoVRServiceGLTest {
    private MainActivity activity;
    private BrisatoVRServiceGL service;

    @Before
    public void setUp() {
        VendorVRManager.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        service = (BrisatoVRServiceGL) activity.getBrisatoVRService();
    }

    private List<String> logged(String prefix) {
        // Prefixes end in a space, so "param 2 " does not also match param 23.
        return ShadowLog.getLogsForTag("NativeCore").stream().map(l -> l.msg)
                .filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }

    private float[] floats(int key) {
        // Null if the service never sent that key.
        Map<Integer, float[]> params = ReflectionHelpers.getField(Shadow.extract(service), "floatParams");
        return params.get(key);
    }

    /** Gaze show/hide, colour, size and distance reach the service as sent; the core has no gaze here. */
    @Test
    public void gazeSettingsReachTheService() {
        BrisatoVRView view = activity.getBrisatoVRView();
        view.getGaze().setColor(1, 0, 0.5f);
        view.getGaze().setSize(Gaze.NVR_GAZE_SIZE_SMALL);
        view.getGaze().setDistance(3);
        // False because the core reports no gaze here, though show and hide are still sent as 1
        // and 0 under key 2.
        assertFalse(view.showGaze());
        view.hideGaze();

        assertEquals(List.of("param 2 = 1", "param 2 = 0"), logged("param 2 "));
        assertEquals(List.of("param 23 = 0", "param 23 = 3"), logged("param 23 "));
        // The colour arrives unchanged under key 22; distance 3 is stored negated, as −3 under key
        // 24.
        assertArrayEquals(new float[]{1, 0, 0.5f}, floats(22), 0);
        assertArrayEquals(new float[]{-3}, floats(24), 0);
    }

    /** The view draws its own texture point; a size above the range falls back to the default. */
    @Test
    public void texturePointOutOfRangeSizeFallsBack() throws Exception {
        BrisatoVRView view = activity.getBrisatoVRView();
        view.setUseTexturePoint(true);
        // 9 is above the size range, so the default size is used.
        view.getGaze().setSize(9);
        // True because the view draws its own point, while the core's gaze is turned off with
        // param 2 = 0.
        assertTrue(view.showGaze());
        assertEquals(List.of("param 2 = 0"), logged("param 2 "));
        Display display = new Display(view, "glRenderer");
        display.surface(1920, 1080);
        // A frame with the fallback size must draw without throwing.
        display.frames(1);
    }

    /** A package starts with the caller's name attached; an unknown package is refused. */
    @Test
    public void startIntentLaunchesAnInstalledPackage() throws Exception {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher filter makes the package startable through its main activity.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);

        assertTrue(service.startIntent("com.example.player"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(player, started.getComponent());
        // The started intent carries the caller's package under brisato_vr_pkg.
        assertEquals(activity.getPackageName(), started.getStringExtra("brisato_vr_pkg"));
        // A package with no launcher activity yields false and nothing is started.
        assertFalse(service.startIntent("com.example.missing"));
    }

    /** The core's pixels become a PNG of the asked region and onSuccess; no pixels give onFailed. */
    @Test
    public void screenshotWritesThePngAndReports() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        NVRScreenShotListener listener = new NVRScreenShotListener() {
            @Override public void onSuccess() { results.add("success"); }
            @Override public void onFailed() { results.add("failed"); }
        };
        File file = new File(activity.getFilesDir(), "shot.png");
        // Asks for x 2, y 1, width 4 and height 3 from the frame.
        service.startScreenShot(file.getPath(), 2, 1, 4, 3, listener);
        // The key names an 8 by 6 frame; 4 bytes per pixel gives 192 bytes, enough to hold the
        // region.
        service.setBytesArray("screenshot_8_6", new byte[8 * 6 * 4]);
        // The result arrives asynchronously, hence the timed poll.
        assertEquals("success", results.poll(10, TimeUnit.SECONDS));
        Bitmap png = BitmapFactory.decodeFile(file.getPath());
        assertEquals(4, png.getWidth());
        assertEquals(3, png.getHeight());

        // A null buffer must end in onFailed rather than a partial file.
        service.setBytesArray("screenshot_8_6", null);
        assertEquals("failed", results.poll(10, TimeUnit.SECONDS));
    }

    /** Sends an adb command as the shell does: its sender holds DUMP. */
    private void adb(String key, Object value) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP);
        Intent intent = new Intent("com.brisato.adb.cmd").putExtra("CMD_KEY", key);
        // The command value may be an int or a String extra, and both are tested.
        if (value instanceof Integer) {
            intent.putExtra("CMD_VALUE", (Integer) value);
        } else {
            intent.putExtra("CMD_VALUE", (String) value);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adb commands turn FPS on and set the log level; an unknown name changes nothing; a sender without DUMP is not heard. */
    @Test
    public void adbCommandsChangeTheServiceState() {
        // Sent without DUMP, so the service does not act on it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.brisato.adb.cmd").putExtra("CMD_KEY", "FPS").putExtra("CMD_VALUE", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isEnableFPS());
        adb("FPS", 1);
        adb("LOG", 4);
        // An unknown name; the asserts below show it changed nothing they check.
        adb("VOLUME", 0);
        assertTrue(service.isEnableFPS());
        // Log level 4 goes to the core as param 39.
        assertEquals(List.of("param 39 = 4"), logged("param 39 "));
    }

    /** A string value is stored and clears the int; the IME status goes to key 300. */
    @Test
    public void adbStringValueAndImeStatus() {
        adb("71", "1.5");
        adb("IME_SHOW_STATUS", 1);
        // The string is stored as sent, and key 71's int is logged as 0.
        assertEquals("1.5", service.getNVRParamS(service.mNativeService, 71));
        assertEquals(List.of("param 71 = 0"), logged("param 71 "));
        // The IME status goes to the core under key 300.
        assertEquals(List.of("param 300 = 1"), logged("param 300 "));
    }

    /** After startVSync the display's frame callback hands its frame time to the core. */
    @Test
    public void vsyncFeedsFrameTimesToTheCore() {
        // Pausing the choreographer leaves only the posted doFrame to deliver a frame time.
        ShadowChoreographer.setPaused(true);
        service.startVSync();
        Looper looper = service.vsyncThread.getLooper();
        shadowOf(looper).idle();
        // Runs on the vsync thread's looper, with 16666667 ns as the frame time.
        new Handler(looper).post(() -> service.mVSync.doFrame(16666667L));
        shadowOf(looper).idle();
        assertEquals(List.of("vsync 16666667"), logged("vsync "));
        // Stops the thread so it does not outlive the test.
        service.stopVSync();
    }
}
