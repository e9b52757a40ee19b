package com.brisato.service;

import android.content.Context;

/**
 * Base class whose voice operations do nothing and whose getters return false.
 * BrisatoVoiceProService overrides them.
 */
public abstract class BrisatoVoiceService extends BrisatoBaseVerifyService {
    public static final int LANGUAGE_CHINESE = 1536;
    public static final int LANGUAGE_ENGLISH = 1736;
    
    public interface IBrisatoVoiceListener {
        void onVoiceBegin();

        void onVoiceCancel();

        void onVoiceEnd();

        void onVoiceFinishError(int errcode, String textcode);

        /**
         * Return true to claim the result. In BrisatoVoiceProService only the XENGINE_NAME
         * listener's return is honoured.
         */
        boolean onVoiceFinishResult(String text);

        void onVoiceVolume(int volume);
    }

    public BrisatoVoiceService(Context context) {
        super(context);
    }

    public void cancelRecognizer() {
    }

    public boolean getEnableVoice() {
        return false;
    }

    public boolean isMicrophoneVoice() {
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void registerBrisatoVoiceListener(BrisatoVoiceService.IBrisatoVoiceListener listener) {
    }

    public void setEnableVoice(boolean enable) {
    }

    public void setVoicePID(int pid) {
    }

    public void setVoicePROP(int prop) {
    }

    public void startRecording() {
    }

    public void stopRecording() {
    }

    public void unregisterBrisatoVoiceListener(BrisatoVoiceService.IBrisatoVoiceListener listener) {
    }
}
