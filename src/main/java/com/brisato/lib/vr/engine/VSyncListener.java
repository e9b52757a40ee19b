/*
 * Single callback; VSyncStarter passes its timestamp on to the service's notifyVSync.
 */
package com.brisato.lib.vr.engine;

/**
 * Receives the frame time of each display vsync.
 */
public interface VSyncListener {
    void onVSync(long frameTimeNanos);
}
