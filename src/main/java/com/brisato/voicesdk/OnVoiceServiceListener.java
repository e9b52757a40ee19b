/*
 * Callbacks for recognition events and for whether the remote voice service became ready.
 */
package com.brisato.voicesdk;

public interface OnVoiceServiceListener {
    void onAsrBegin();

    void onAsrCancel();

    void onAsrEnd();

    void onAsrFinalResult(String text);

    void onAsrFinishError(int errcode, String textcode);

    void onAsrVolume(int volume);

    void onServiceReady(boolean ready);
}
