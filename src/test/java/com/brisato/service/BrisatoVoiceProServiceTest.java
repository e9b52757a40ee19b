/*
 * Checks the voice Pro service against an installed VoiceDriverService. The test calls the
 * service, then reads the driver's pid, prop and recording fields. ControlManager listeners log
 * each callback to their heard lists.
 */
package com.brisato.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brisato.lib.vr.BrisatoVR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.VoiceDriverService;
import x.core.manager.ControlManager;

@RunWith(RobolectricTestRunner.class)
public class BrisatoVoiceProServiceTest {
    /**
     * Behind the gate, recording reaches the driver and its ASR callbacks the app; PID/PROP are
     * replayed on ready and on resume.
     */
    @Test
    public void recordingAndRecognitionReachTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BrisatoVR.clearBeforeInit();
        VoiceDriverService driver = VoiceDriverService.install(context);
        BrisatoVoiceProService service = BrisatoService.getBrisatoService(BrisatoService.TYPE.VOICE, context);
        assertFalse(service.isServiceAvailable());
        // PID and PROP are held by the service and reach the driver only after readyToInit's work
        // on the main looper has run.
        service.setVoicePID(1536);
        service.setVoicePROP(2);
        service.readyToInit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1536, 2), List.of(driver.pid, driver.prop));
        // Zeroing the driver fields proves that onResume sends the stored values again.
        driver.pid = driver.prop = 0;
        service.onResume();
        assertEquals(List.of(1536, 2), List.of(driver.pid, driver.prop));

        // The plain ControlManager is the privileged listener; the anonymous subclass is an
        // ordinary one.
        ControlManager manager = new ControlManager();
        ControlManager app = new ControlManager() { };
        service.registerBrisatoVoiceListener(manager);
        service.registerBrisatoVoiceListener(app);
        // consume makes the privileged listener handle the final result, so the ordinary listener
        // never gets "open the menu".
        manager.consume = true;
        service.startRecording();
        assertTrue(driver.recording);
        // One utterance at volume 40 gives begin, volume 40 and end at both listeners, and the
        // text only at the privileged one.
        driver.hear("open the menu", 40);
        service.stopRecording();
        assertFalse(driver.recording);
        // A second session with nothing heard ends in error 7 at both listeners.
        service.startRecording();
        service.stopRecording();
        // The privileged listener hears all first; a result it handles is kept from the others.
        assertEquals(List.of("begin", "volume 40", "end", "open the menu", "begin", "end", "error 7"), manager.heard);
        assertEquals(List.of("begin", "volume 40", "end", "begin", "end", "error 7"), app.heard);
    }

    /** A listener may unregister itself while a result is delivered; the others still hear it. */
    @Test
    public void listenerLeavesFromItsOwnCallback() {
        BrisatoVR.clearBeforeInit();
        // The service is never made ready here; results are fed straight into onAsrFinalResult.
        BrisatoVoiceProService service = BrisatoService.getBrisatoService(BrisatoService.TYPE.VOICE, RuntimeEnvironment.getApplication());
        ControlManager stays = new ControlManager() { };
        ControlManager leaves = new ControlManager() {
            @Override public boolean onVoiceFinishResult(String text) {
                // Unregistering in the middle of dispatch must not disturb delivery to stays, and
                // leaves gets no later results.
                service.unregisterBrisatoVoiceListener(this);
                return super.onVoiceFinishResult(text);
            }
        };
        service.registerBrisatoVoiceListener(stays);
        service.registerBrisatoVoiceListener(leaves);
        service.onAsrFinalResult("hello");
        service.onAsrFinalResult("again");
        assertEquals(List.of("hello", "again"), stays.heard);
        assertEquals(List.of("hello"), leaves.heard);
    }
}
