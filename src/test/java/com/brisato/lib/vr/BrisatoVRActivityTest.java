/*
 * Runs MainActivity under Robolectric after installing VendorVRManager. It checks what the
 * BrisatoVR layer sends to the native core, how pausing prunes log files, how one service is
 * shared and how activities lacking the NVR category are refused. Parameters sent to the core are
 * read back from the log lines under the NativeCore tag.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;

import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
public class BrisatoVRActivityTest {
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        VendorVRManager.install(RuntimeEnvironment.getApplication());
        app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    /**
     * Keeps only the log lines for the given parameter key, each of the form "param key = value".
     */
    private List<String> sent(int key) {
        return ShadowLog.getLogsForTag("NativeCore").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("param " + key + " = ")).collect(Collectors.toList());
    }

    /** keys go to the service as action × 1000 + key code; life changes as 1 to 4. */
    @Test
    public void keysAndLifecycleReachTheService() {
        MainActivity activity = app.get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // KEYCODE_VOLUME_UP is 24, so ACTION_DOWN (0) gives 0 × 1000 + 24 = 24 and ACTION_UP (1)
        // gives 1 × 1000 + 24 = 1024.
        assertTrue(sent(42).contains("param 42 = 24"));
        assertTrue(sent(42).contains("param 42 = 1024"));

        Robolectric.buildActivity(Activity.class).create();
        app.pause();
        // The test expects all four values once a second activity has been created and
        // MainActivity has been paused.
        assertTrue(sent(63).containsAll(List.of("param 63 = 1", "param 63 = 2", "param 63 = 3", "param 63 = 4")));
    }

    /** pausing deletes SDK log files older than 7 days and keeps newer ones. */
    @Test
    public void pausePrunesOldLogFiles() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "BrisatoSDK.Log");
        dir.mkdirs();
        File old = new File(dir, "old.log");
        File recent = new File(dir, "recent.log");
        assertTrue(old.createNewFile() && recent.createNewFile());
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        long now = ShadowSystem.currentTimeMillis();
        // Eight days back is 691,200,000 ms, past the 7-day limit, so that file must be deleted,
        // while the one from six days back must be kept.
        old.setLastModified(now - 8L * 24 * 3600 * 1000);
        recent.setLastModified(now - 6L * 24 * 3600 * 1000);

        app.pause();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    /** one service for the activity and its view; settings read back through it. */
    @Test
    public void activityAndViewShareOneServiceAndItsSettings() {
        MainActivity activity = app.get();
        BrisatoVRService service = activity.getBrisatoVRService();
        assertNotNull(service);
        // The activity, BrisatoVR's lookup and the view must all return the same instance.
        assertSame(service, BrisatoVR.getBrisatoVRService(activity));
        assertSame(service, activity.getBrisatoVRView().getBrisatoVRService());

        activity.setEnableFPS(true);
        activity.setEnableDirectRender(true);
        // Settings made on the activity are read through the service, and direct render matches
        // between the two both ways.
        assertTrue(service.isEnableFPS());
        assertTrue(activity.isEnableDirectRender());
        activity.setEnableDirectRender(false);
        assertFalse(service.isEnableDirectRender());
    }

    /** an activity that does not declare the NVR category is refused. */
    @Test
    public void activityWithoutTheCategoryIsRefused() {
        // MainActivity declares the category, and a plain Activity does not.
        assertTrue(EngineMode.checkCategory(app.get()));
        Activity plain = Robolectric.buildActivity(Activity.class).create().get();
        assertFalse(EngineMode.checkCategory(plain));
        BrisatoVRService service = app.get().getBrisatoVRService();
        try {
            service.setActivity(plain);
            fail();
        } catch (IllegalArgumentException expected) {
            // The refusal names the missing category in its message.
            assertTrue(expected.getMessage().contains("com.brisato.intent.category.NVR"));
        }
        // The refused activity does not change which service BrisatoVR reports as in use.
        assertEquals(service, BrisatoVR.getUsingBrisatoVRServiceGL());
    }
}
