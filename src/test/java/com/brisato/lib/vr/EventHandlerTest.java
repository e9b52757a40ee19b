/*
 * Drives the event bus that MainActivity listens to. Events go out through the singleton
 * BrisatoEventManager, the handlers' work is posted to the main looper, and the test idles that
 * looper before reading the outcome. One test checks that volume events move the music stream by
 * fixed steps within its limits. The other checks that a permission request event asks only for
 * permissions not yet granted, and that the activity's result callback dispatches a reply event.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
public class EventHandlerTest {
    private MainActivity activity;
    private AudioManager audio;

    @Before
    public void setUp() {
        // Installed before the activity is built, so that the activity's creation already finds
        // it.
        VendorVRManager.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        audio = (AudioManager) activity.getSystemService(AudioManager.class);
    }

    /**
     * Sets the music volume to start, dispatches the event, and reads the volume only after the
     * main looper has run what was queued; without the idle the handler's change would not be
     * visible yet.
     */
    private int volumeAfter(String event, int start) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, start, 0);
        BrisatoEventManager.getInstance().dispatchEvent(new BrisatoEvent(event));
        shadowOf(Looper.getMainLooper()).idle();
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** e_vp and e_vd step the music volume, capped at 15 and floored at 0. */
    @Test
    public void volumeEventsStepTheMusicVolume() {
        // e_vp raises the volume by three (8 to 11) and e_vd lowers it by two (10 to 8); the other
        // two cases start close enough to a limit to be clamped there.
        assertEquals(11, volumeAfter("e_vp", 8));
        assertEquals(15, volumeAfter("e_vp", 14));
        assertEquals(8, volumeAfter("e_vd", 10));
        assertEquals(0, volumeAfter("e_vd", 2));
    }

    /** e_rps asks for the missing permissions; their result dispatches cc_prst. */
    @Test
    public void permissionRequestAndResult() {
        List<String> results = new ArrayList<>();
        BrisatoEventManager.getInstance().registerEventListener(new BrisatoEventListener() {
            @Override public String[] receivedEventTypes() { return new String[]{"cc_prst"}; }
            @Override public void handleEvent(BrisatoEvent event) { results.add(event.getEventType()); }
        });
        // CAMERA is granted and RECORD_AUDIO denied, so only RECORD_AUDIO may appear in the
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        BrisatoEvent request = new BrisatoEvent("e_rps");
        // The permissions to check travel in the event as its "names" object data.
        request.setObjData("names", new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        BrisatoEventManager.getInstance().dispatchEvent(request);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // The result is fed back by hand because Robolectric only records permission requests; the
        // request code and names are taken from the recorded request so the activity can match
        // them.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(results.contains("cc_prst"));
    }
}
