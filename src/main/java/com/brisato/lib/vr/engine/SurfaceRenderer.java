/*
 * Serves as both the GLSurfaceView renderer and the SurfaceHolder callback; the GL callbacks do
 * nothing beyond logging a size. surfaceCreated clears quitting. surfaceChanged, unless quitting,
 * stores the holder's surface and starts a thread that briefly takes mConfigLock, but only when
 * the size is landscape. surfaceDestroyed stops the tracker, sets quitting and drops the surface,
 * so any surfaceChanged before the next surfaceCreated is ignored. BaseVrEngine reads activity,
 * platform and stereoRenderer directly.
 */
package com.brisato.lib.vr.engine;

import android.app.Activity;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.tracker.BaseTracker;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class SurfaceRenderer implements
        android.opengl.GLSurfaceView.Renderer, SurfaceHolder.Callback,
        VSyncListener {

    boolean quitting;

    Object mConfigLock = new Object();

    Surface mSurface;

    Activity activity;

    Platform platform;

    NVRStereoRenderer stereoRenderer;

    BaseTracker tracker;

    public final void onDrawFrame(GL10 gl) {
    }

    public final void onSurfaceChanged(GL10 gl, int w, int h) {
        Log.e("test", "######################## on surface changed: " + w
                + ", " + h);
    }

    public final void onSurfaceCreated(GL10 gl, EGLConfig eglconfig) {
    }

    public final void onVSync(long frameTimeNanos) {
    }

    public final void surfaceChanged(SurfaceHolder holder, int format, int w,
            int h) {
        if (quitting) {
            return;
        }

        Log.e("test", "===================== on surface changed: " + w + ", "
                + h);
        quitting = false;

        mSurface = holder.getSurface();

        // Only a landscape size starts this thread, which waits until mConfigLock is free.
        if (w > h) {
            new Thread() {
                public final void run() {

                    // Only acquires and releases the config lock.
                    synchronized (mConfigLock) {
                    }
                }
            }.start();
        }
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        quitting = false;
    }

    /**
     * tracker must be set before the surface is destroyed, or this throws.
     */
    public final void surfaceDestroyed(SurfaceHolder holder) {
        NVRLog.i("quit surface: " + null);
        tracker.onStop();

        quitting = true;
        NVRLog.v("start quit");
        Log.v("test", "start quit");

        mSurface = null;
    }
}
