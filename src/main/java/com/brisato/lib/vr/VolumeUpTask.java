/*
 * Raises the music stream volume by a fixed step when run on the UI thread by EventHandler; flags
 * 0 means no volume UI is shown.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.media.AudioManager;

/**
 * 增大媒体音量的任务
 */
final class VolumeUpTask implements Runnable{
    private BrisatoVRActivity activity;
    VolumeUpTask(BrisatoVRActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The step is 3 below 9 and 2 from 9 up, capped at 15: 8 becomes 11, 9 becomes 11, and 14
        // becomes 15.
        if(curVolume < 9){
            curVolume = curVolume + 3;
        }else
            curVolume = curVolume + 2;
        curVolume = curVolume > 15 ? 15 : curVolume;
        // 增大媒体音量
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
    }
}
