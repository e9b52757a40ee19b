/*
 * Single callback that passes x and y coordinates with an int action code.
 */
package com.brisato.lib.vr.listener;

public interface NVRSyncFrameCoordListener {
    void onMotionEvent(float x, float y, int action);
}
