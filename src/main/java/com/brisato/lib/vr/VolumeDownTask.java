/*
 * Lowers the music stream volume by a fixed step when run on the UI thread by EventHandler; flags
 * 0 means no volume UI is shown.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.media.AudioManager;

/**
 * 减小媒体音量的任务
 */
final class VolumeDownTask implements Runnable {
    private BrisatoVRActivity activity;
    VolumeDownTask(BrisatoVRActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The step is 3 at or below 9 and 2 above, with a floor of 0: 10 becomes 8, 9 becomes 6,
        // and 2 becomes 0.
        if(curVolume <= 9){
            curVolume -= 3;
        }else
        curVolume -= 2;
        curVolume = curVolume < 0 ? 0 : curVolume;
        // 减小媒体音量
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
    }
}
