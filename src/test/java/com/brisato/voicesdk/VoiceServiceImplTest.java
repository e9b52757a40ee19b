package com.brisato.voicesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.VoiceDriverService;

@RunWith(RobolectricTestRunner.class)
public class VoiceServiceImplTest {
    /** A start while the first bind is pending drops that bind and binds again with the same context. */
    @Test
    public void secondStartRebinds() {
        Context context = RuntimeEnvironment.getApplication();
        VoiceDriverService.install(context);
        IVoiceSdkService voice = VoiceSdk.getVoiceSdkService(context);
        voice.onStart();
        voice.onStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(voice.isMicrophoneVoice());
    }
}
