/*
 * Drives BrisatoVideoCapture through BrisatoRecordService on a MainActivity whose GL view is fed
 * frames by host.Display, while the Graphics shadows record each GL call as a string in
 * Graphics.calls. Each test passes the licence gate with licensed, starts a capture or a
 * screenshot, advances frames while idling the main looper, and then checks the listener calls,
 * the files written and the NativeCore log lines for parameter 58. Parameter 58 is set to 1 when a
 * capture starts and to 0 when it ends. The singleton capture is cleared before and after every
 * test, so no capture carries over into the next one.
 */
package com.brisato.lib.vr.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.brisato.lib.vr.BrisatoVRView;
import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;
import com.brisato.service.BrisatoRecordService;
import com.brisato.service.BrisatoService;
import com.evvirex.larkxr_app_nolo.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import host.Display;
import host.Graphics;
import host.VendorVRManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Graphics.class, Graphics.Encoder.class})
public class BrisatoVideoCaptureTest {
    private final File storage = Environment.getExternalStorageDirectory();
    // Listener calls are kept in order of arrival; done opens on the first success, and the
    // screenshot test waits on it.
    private final List<String> heard = new ArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);
    private BrisatoVRView view;
    private Display display;
    private BrisatoRecordService record;

    // One class serves both listener interfaces, so the same object can be passed to startCapture
    // and to startScreenShot.
    class Listener implements NVRVideoCaptureListener, NVRScreenShotListener {
        @Override public void onSuccess() { heard.add("success"); done.countDown(); }
        @Override public void onFailed() { heard.add("failed"); }
    }

    @Before
    public void setUp() throws Exception {
        // The capture is a singleton, so any state left by an earlier test is cleared first.
        BrisatoVideoCapture.clear();
        Application app = RuntimeEnvironment.getApplication();
        VendorVRManager.install(app);
        // The app declares the record plugin (id 6).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("BRISATO_PLUGIN_IDS", "6");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        view = activity.getBrisatoVRView();
        display = new Display(view, "glRenderer");
        // The surface starts at 320x160, which differs from the 1280x720 size the capture encodes
        // at, so the two sizes can be told apart in Graphics.calls.
        display.surface(320, 160);
        record = (BrisatoRecordService) BrisatoService.getBrisatoService(BrisatoService.TYPE.VIDEO_CAPTURE, activity);
        // Capture needs external storage to be mounted; the refusal test switches this to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        BrisatoVideoCapture.clear();
        // Idling after the clear runs any main-thread work still posted, so it cannot reach the
        // next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Behind the licence: the native verifier's success up-call, then the verify listener's call. */
    private void licensed() {
        // The native status 1 comes first, then the record service's verifyResult with 0; both
        // methods are private, so they are called by reflection.
        ReflectionHelpers.callInstanceMethod(view.getBrisatoVRService(), "notifySDKKeyVerifyStatusFromNative",
                ClassParameter.from(int.class, 1));
        ReflectionHelpers.callInstanceMethod(record, "verifyResult", ClassParameter.from(int.class, 0));
    }

    private void frames(int count) {
        // Idling after the frames delivers whatever they posted to the main thread, such as the
        // listener calls.
        display.frames(count);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> capturing() {
        // Keeps only the parameter 58 lines, in log order, so each start and each stop of a
        // capture shows up as one entry.
        return ShadowLog.getLogsForTag("NativeCore").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("param 58 = ")).collect(Collectors.toList());
    }

    /** Every other frame is drawn into the encoder at the video size; stop finishes mp4 and thumbnail. */
    @Test
    public void recordsFramesToAnMp4WithAThumbnail() throws Exception {
        licensed();
        // 1 is the frame rate: it must not limit the length (that runs until stopCapture).
        record.startCapture(new Listener(), null, 4_000_000, 1, false);
        // With a null path, the file goes into BrisatoCapture under external storage and is named
        // from eight digits, then six.
        File mp4 = new File(BrisatoVideoCapture.getInstance().getFilePath());
        assertEquals(new File(storage, "BrisatoCapture"), mp4.getParentFile());
        assertTrue(mp4.getName().matches("VIDEO_\\d{8}_\\d{6}\\.mp4"));
        // The decoder's first frame of the file: Robolectric's encoder and muxer write no video.
        ShadowMediaMetadataRetriever.addFrame(mp4.getPath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        Graphics.calls.clear();
        frames(70);
        // 70 frames halved gives 35; the viewport is 1280x720 even though the surface is 320x160.
        assertEquals(35, Collections.frequency(Graphics.calls, "viewport 1280x720"));
        record.stopCapture();
        // Stopping does not finish the file by itself: the two frames after it let the capture
        // close the mp4, write the thumbnail and call onSuccess.
        frames(2);
        assertEquals(List.of("success"), heard);
        assertTrue(mp4.exists());
        assertTrue(new File(mp4.getParent(), mp4.getName().replace(".mp4", "_thumb.png")).length() > 0);
        // One start and one stop mean the flag was raised once and lowered once.
        assertEquals(List.of("param 58 = 1", "param 58 = 0"), capturing());

        // A capture after a surface change copies the screen at the new size.
        display.surface(640, 320);
        // A null listener is accepted here, and this capture is not stopped within the test.
        record.startCapture(null, null, 4_000_000, 30, false);
        frames(4);
        // The copy uses the new 640x320 surface size, so the size is read again when a capture
        // starts, not kept from the first capture.
        assertTrue(Graphics.calls.contains("copy 640x320"));
    }

    /** A screenshot reads one frame back into a PNG; its temporary mp4 is removed. */
    @Test
    public void screenshotWritesAPng() throws Exception {
        licensed();
        File png = new File(storage, "shots/shot.png");
        record.startScreenShot(png.getPath(), new Listener());
        // The private mp4File is read now, while the screenshot's temporary video still exists, so
        // its removal can be checked at the end.
        File mp4 = ReflectionHelpers.getField(BrisatoVideoCapture.getInstance(), "mp4File");
        Graphics.calls.clear();
        frames(26);
        // Waits up to 10 seconds for onSuccess to open done; the loop after it is bounded at 500
        // tries of 10 ms each, about five seconds, so a capture that never stops fails the test
        // instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The saving thread then stops the capture; the next even frame ends it.
        for (int i = 0; i < 500 && BrisatoVideoCapture.getInstance().isStartCaptured(); i++) {
            Thread.sleep(10);
            frames(1);
        }
        // The read-back happens at the 320x160 surface size, not at the video size.
        assertTrue(Graphics.calls.contains("read 320x160"));
        assertTrue(png.length() > 0);
        assertFalse(mp4.exists());
    }

    /** An encoder that cannot start ends its capture (onFailed once). */
    @Test
    public void encoderThatCannotStartEndsTheCapture() {
        licensed();
        File taken = new File(storage, "taken.mp4");
        taken.mkdirs(); // a folder of that name: the file cannot be written
        // onFailed must come exactly once, and afterwards the capture must be off.
        record.startCapture(new Listener(), taken.getPath(), 4_000_000, 30, false);
        frames(4);
        assertEquals(List.of("failed"), heard);
        assertFalse(BrisatoVideoCapture.getInstance().isStartCaptured());
        // The flag was still raised and then lowered, so this failure comes after the start,
        // unlike the refusals in the next test.
        assertEquals(List.of("param 58 = 1", "param 58 = 0"), capturing());
    }

    /** Capture is refused (onFailed) without the licence and without an SD card. */
    @Test
    public void captureIsRefusedWithoutLicenceOrSdCard() {
        // There is no licence yet, so this request is refused.
        record.startCapture(new Listener(), null, 4_000_000, 30, false);
        // Going straight to BrisatoVideoCapture, bypassing the record service, is refused as well
        // before the licence.
        BrisatoVideoCapture.getInstance().startCapture(new Listener(), record);
        licensed();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Licensed now, but with storage removed, so the capture is refused a third time.
        record.startCapture(new Listener(), null, 4_000_000, 30, false);
        frames(4);
        assertEquals(List.of("failed", "failed", "failed"), heard);
        // None of the refusals raised the flag or created the capture folder.
        assertEquals(List.of(), capturing());
        assertFalse(new File(storage, "BrisatoCapture").exists());
    }
}
