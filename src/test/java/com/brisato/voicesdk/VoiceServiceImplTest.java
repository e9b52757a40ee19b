/*
 * Installs a host voice driver and starts the SDK's voice service twice before the main looper
 * runs, so the first bind is still pending. It then checks that the listener still gets the ready
 * signal and, once the driver records, the ASR begin event.
 */
package com.brisato.voicesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.VoiceDriverService;

@RunWith(RobolectricTestRunner.class)
public class VoiceServiceImplTest {
    /**
     * A start while the first bind is pending drops that bind and binds again with the same context
     * and listener.
     */
    @Test
    public void secondStartRebinds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VoiceDriverService driver = VoiceDriverService.install(context);
        IVoiceSdkService voice = VoiceSdk.getVoiceSdkService(context);
        List<String> heard = new ArrayList<>();
        voice.setOnVoiceServiceListener(new OnVoiceServiceListener() {
            @Override public void onAsrBegin() { heard.add("begin"); }
            @Override public void onAsrCancel() { }
            @Override public void onAsrEnd() { }
            @Override public void onAsrFinalResult(String text) { }
            @Override public void onAsrFinishError(int errcode, String textcode) { }
            @Override public void onAsrVolume(int volume) { }
            @Override public void onServiceReady(boolean ready) { heard.add("ready " + ready); }
        });
        voice.onStart();
        voice.onStart();
        // Service connections are delivered only when the main looper runs, so both starts are
        // issued before either bind completes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(voice.isMicrophoneVoice());
        // The driver starting to record is what produces onAsrBegin on the listener.
        driver.startRecording();
        // The host also connects the dropped bind, so each may be heard twice.
        assertTrue(heard.contains("ready true") && heard.contains("begin"));
    }
}
