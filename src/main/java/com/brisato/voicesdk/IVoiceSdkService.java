/*
 * Voice SDK operations: start and stop, listener hookup, PID and PROP settings, recognition
 * control and status queries.
 */
package com.brisato.voicesdk;

public  interface IVoiceSdkService  {
    void cancelRecognizer();
    boolean getEnableVoice();
    boolean isMicrophoneVoice();

    void onStart();
    void onStop();

    void setEnableVoice(boolean enable);
    void setOnVoiceServiceListener(OnVoiceServiceListener listener);

    void setPID(int PID);
    void setPROP(int PROP);

    void startRecording();
    void stopRecording();
}
