/*
 * Keeps a Choreographer frame callback alive while isRun is true and passes each vsync timestamp
 * to the listener. start queues the callback, and each doFrame queues it again until quit clears
 * isRun and removes it under the same lock.
 */
package com.brisato.lib.vr.engine;

import android.view.Choreographer;

public final class VSyncChoreographer implements Choreographer.FrameCallback {

    private final Object lock = new Object();

    private Choreographer choreographer;

    boolean isRun = false;

    private long lastVsyncTime = 0, prevVsyncTime = 0, time = 0;

    private VSyncListener vsyncListener;

    private long frameTimeNanos = 0;

    public VSyncChoreographer(VSyncListener vsyncListener) {
        // Choreographer.getInstance needs the calling thread to have a Looper, or it throws
        // IllegalStateException.
        choreographer = Choreographer.getInstance();
        this.vsyncListener = vsyncListener;
    }

    public final void doFrame(long frameTimeNanos) {

        // The listener is called before isRun is checked, so a frame already in progress when quit
        // runs is still reported.
        if (vsyncListener != null)
            vsyncListener.onVSync(frameTimeNanos);

        this.frameTimeNanos = frameTimeNanos;

        time = System.currentTimeMillis();

        synchronized (lock) {
            if (!isRun) {
                return;
            }

            // Removing first keeps at most one pending callback, even if start also posted one.
            choreographer.removeFrameCallback(this);
            choreographer.postFrameCallback(this);
        }
    }

    public final void quit() {
        synchronized (lock) {
            // isRun is cleared under the lock, so a doFrame already running does not repost.
            isRun = false;
            choreographer.removeFrameCallback(this);
            lock.notifyAll();
        }
    }

    public final void start() {
        isRun = true;
        choreographer.removeFrameCallback(this);
        choreographer.postFrameCallback(this);
    }

}
