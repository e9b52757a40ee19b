/*
 * Stand-in for the voice driver (package com.brisato.voicedriver, action ralvaren.voice.service),
 * a speech recogniser: keeps its listeners, PID, PROP, enable switch and recording state, and
 * tells the listeners of ASR begin, volume, end, cancel and the final result, or an error when
 * nothing was heard. install(context) registers it for the SDK's bind intent.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.SpeechRecognizer;

import com.brisato.voice.VoiceListener;
import com.brisato.voice.VoiceService;
import com.brisato.voicesdk.VoiceSdk;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public class VoiceDriverService extends VoiceService.VoiceServiceStub {
    public final List<VoiceListener> listeners = new ArrayList<>();
    public boolean recording, enabled = true;
    public int pid, prop;
    private String heard = "";

    public static VoiceDriverService install(Context context) {
        VoiceDriverService service = new VoiceDriverService();
        String pkg = VoiceSdk.PACKAGE_NAAME;
        Intent intent = new Intent(VoiceSdk.SERVICE_NAAME).setPackage(pkg);
        ComponentName name = new ComponentName(pkg, pkg + ".VoiceService");
        Shadows.shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(intent, name, service);
        return service;
    }

    @Override public IBinder asBinder() { return this; }
    @Override public void registerListener(VoiceListener l) { listeners.add(l); }
    @Override public void unregisterListener(VoiceListener l) { listeners.remove(l); }
    @Override public void setPID(int pID) { pid = pID; }
    @Override public void setPROP(int state) { prop = state; }
    @Override public boolean isMicrophoneVoice() { return true; }
    @Override public void setEnableVoice(boolean enable) { enabled = enable; }
    @Override public boolean getEnableVoice() { return enabled; }

    @Override
    public void startRecording() throws RemoteException {
        recording = true;
        heard = "";
        for (VoiceListener l : listeners) {
            l.onAsrBegin();
        }
    }

    /** Speech reaching the microphone: while recording, its volume goes to the listeners. */
    public void hear(String words, int volume) throws RemoteException {
        for (int i = 0; recording && i < listeners.size(); i++) {
            listeners.get(i).onAsrVolume(volume);
        }
        heard += recording ? words : "";
    }

    @Override
    public void stopRecording() throws RemoteException {
        recording = false;
        for (VoiceListener l : listeners) {
            l.onAsrEnd();
            if (heard.isEmpty()) {
                l.onAsrFinishError(SpeechRecognizer.ERROR_NO_MATCH, "no match");
            } else {
                l.onAsrFinalResult(heard);
            }
        }
    }

    @Override
    public void cancelRecognizer() throws RemoteException {
        recording = false;
        heard = "";
        for (VoiceListener l : listeners) {
            l.onAsrCancel();
        }
    }
}
