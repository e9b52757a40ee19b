/*
 * Runs the VR render loop with most of the work done in native code. start sets up the native
 * environment for the surface and starts a DrawThread. That thread allocates both eyes' frame
 * buffers, starts an AtwThread that blocks in native handleATW, and then loops: lock and fetch a
 * pose, draw each eye natively, finish the frame and release the lock. Pausing parks the draw
 * thread on resumeLock and stops and joins the ATW thread; waking from the pause restarts it.
 * destoryRender and quit stop and join both threads before the native environment is torn down.
 */
package com.brisato.lib.vr.engine;

import android.view.Surface;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.tracker.BaseTracker;
import com.brisato.lib.vr.tracker.HeadInfo;

public class EngineNative extends BaseVrEngine {
    private DrawThread drawThread;
    private AtwThread atwThread;
    private SimpleDrawThread simpleDrawThread;

    HeadInfo mHeadInfo;

    public EngineNative(SurfaceRenderer renderer) {
        super(renderer);
    }

    /**
     * Builds one NVREye and one FrameBuffer per eye, sized from the config's per-eye resolution
     * truncated to int; the draw threads call this before drawing.
     */
    final void initFrameBuffers() {
        eyes = new NVREye[2];
        frameBuffers = new FrameBuffer[2];
        for (int eye = 0; eye < 2; eye++) {
            eyes[eye] = new NVREye(eye);
            eyes[eye].setConfig(mConfig);
            frameBuffers[eye] = new FrameBuffer((int) mConfig.eye_fb_res_x, (int) mConfig.eye_fb_res_y);
        }

    }

    final void startRenderThread() {
        // Without a surface, or once isRun is false, no ATW thread is started.
        if (mSurface == null || !isRun) {
            return;
        }
        // Only one ATW thread runs at a time; a live one is left as it is.
        if (atwThread == null || !atwThread.isAlive()) {
            NVRLog.v("start render thread");
            atwThread = new AtwThread();
            atwThread.start();
        }
    }

    /**
     * startPoint is handed to the DrawThread; a live draw thread is kept, so a repeat call only
     * sets isRun.
     */
    public void createRender(boolean startPoint) {
        if (mSurface == null) {
            return;
        }
        isRun = true;
        if (drawThread == null || !drawThread.isAlive()) {
            drawThread = new DrawThread(startPoint);
            drawThread.start();
        }
    }

    /**
     * Returns at once unless rendering is running, so a second call does nothing.
     */
    public void destoryRender() {
        if (!isRun) {
            return;
        }
        isRun = false;
        // paused is cleared before the notify below, so the draw loop, which runs while isRun or
        // paused holds, ends instead of waiting again.
        paused = false;


        // Native ATW is stopped first, then the vsync, half-vsync and video-frame hooks are called
        // with zero time before the threads are joined.
        stopATW();
        onVSync(0);
        onHalfVSync(0);
        onVideoFrameReady();
        if (drawThread != null && drawThread.isAlive()) {
            // A paused draw thread waits on resumeLock and cannot finish, so join would not return
            // without this wake-up.
            synchronized (resumeLock) {
                resumeLock.notifyAll();
            }
            try {
                drawThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        drawThread = null;

        if (atwThread != null && atwThread.isAlive()) {
            try {
                atwThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        atwThread = null;

        // Only the reference is dropped; no SimpleDrawThread is joined here.
        simpleDrawThread = null;
    }

    @Override
    public void onVSync(long presentationTime) {
        // Base bookkeeping runs first, then the same time is passed to native code.
        super.onVSync(presentationTime);
        onVSyncNative(presentationTime);
    }

    @Override
    public void onPause() {
        super.onPause();
        NVRLog.e("start pause thread");
        // Asks native code to end handleATW, then waits for the ATW thread so it is gone before
        // the pause completes; the draw thread starts a new one on resume.
        stopATW();
        if (atwThread != null && atwThread.isAlive()) {
            try {
                atwThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        NVRLog.e("render thread stopped");
        atwThread = null;
    }

    @Override
    public void onHalfVSync(long presentationTime) {
        super.onHalfVSync(presentationTime);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int[] getColorBufList() {
        return null;
    }

    @Override
    public void setDTRMode(int mode) {
    }

    final class AtwThread extends Thread {
        private EngineNative engine;

        public AtwThread() {
            super("thread-screen");
            this.engine = EngineNative.this;
            // The ATW loop runs at the highest Java thread priority.
            this.setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public final void run() {
            NVRLog.v("thread atw start");
            // Blocks for the thread's whole life and returns after stopATW.
            this.engine.handleATW();
            NVRLog.v("thread atw end");
        }
    }

    @Override
    public void start(Surface surface) {
        super.start(surface);
        // The native environment is created from the surface and config data before any render
        // thread starts, since those threads call into it.
        initEnv(mSurface, mConfig.getNativeData());
        createRender(true);
    }

    @Override
    public void quit() {
        // Threads are joined before super.quit and destoryEnv, so no render thread is still in
        // native code when the environment goes.
        destoryRender();
        super.quit();
        destoryEnv();
    }


    @Override
    public void setEnableTimewarp(boolean enable) {
        // Each toggle updates the base state, then mirrors it to native code.
        super.setEnableTimewarp(enable);
        setEnableTimewarpNative(enable);
    }

    @Override
    public void setEnableDistortion(boolean enable) {
        super.setEnableDistortion(enable);
        setEnableDistortionNative(enable);
    }

    @Override
    public void setEnablePoint(boolean enable) {
        super.setEnablePoint(enable);
        setEnablePointNative(enable);
    }

    public native void setPointOffset(float y);

    // native methods
    native void initEnv(Surface surface, float args[]);

    native void destoryEnv();

    native void startDraw(int eye);

    native void endDraw(int eye);

    native void requestScreenRender(int eye);

    native void stopATW();

    native int handleATW();

    native void onVSyncNative(long presentationTime);

    native void setEnableTimewarpNative(boolean enable);

    native void setEnablePointNative(boolean enable);

    native void setEnableDistortionNative(boolean enable);

    native void startDistortion();

    native void onDrawThreadStart();

    native void onDrawThreadEnd();

    native void onScreenRenderStart();

    native void onSimpleThreadStart();

    native void onSimpleThreadEnd();

    native float[] requestDrawLock();

    native void releaseDrawLock();

    final class DrawThread extends Thread {
        private EngineNative engine;
        private boolean needPoint = false;

        public DrawThread(boolean startPoint) {
            super("thread-draw");
            this.engine = EngineNative.this;
            needPoint = startPoint;
        }

        @Override
        public final void run() {
            // Ends at once if the surface was cleared before the thread ran.
            if (mSurface == null) return;

            engine.initFrameBuffers();
            engine.onDrawThreadStart();

            BaseTracker tracker = engine.mRenderer.tracker;
            // The tracker is reset once each time a draw thread starts.
            tracker.reset();
            engine.startRenderThread();
            // Keeps looping while paused, so a paused thread waits below rather than ending.
            while (engine.isRun || engine.paused) {
                while (engine.paused) {
                    NVRLog.v("draw thread pause");
                    synchronized (engine.resumeLock) {
                        try {
                            // Sleeps until resumeLock is notified; destoryRender notifies it.
                            engine.resumeLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // On a real resume the ATW thread stopped by onPause is restarted,
                        // followed by a 16 ms sleep before drawing.
                        if (engine.isRun) {
                            engine.startRenderThread();

                            try {
                                sleep(16);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

                engine.onFrameState(0);
                // Null means native code gave no pose: the frame is skipped, nothing is released,
                // and the loop tries again.
                float pose[] = engine.requestDrawLock();
                if(pose != null) {
                    if(engine.mHeadInfo == null) {
                        engine.mHeadInfo = new HeadInfo();
                    }
                    // The shared HeadInfo is created on first use and refreshed from the pose;
                    // both eyes then take their head view from the one HeadInfo built from it.
                    engine.mHeadInfo.updateTrackerInfoM(pose);
                    HeadInfo head = new HeadInfo(engine.mHeadInfo);
                    for (int eye = 0; eye < 2; eye++) {
                        engine.eyes[eye].setHeadTransform(head.getHeadView());
                        engine.startDraw(eye);
                        engine.endDraw(eye);
                        NVRUtils.checkGLError("draw " + eye);
                    }
                    // onFinishFrame runs while the draw lock is still held; releaseDrawLock
                    // follows, then frame state 1 marks the frame's end.
                    engine.onFinishFrame(engine.viewport);
                    engine.releaseDrawLock();
                    engine.onFrameState(1);
                } else {
                    NVRLog.d("request return null, break draw thread");
                }

            }
            engine.onDrawThreadEnd();
            NVRLog.v("draw thread endded");
        }
    }

    final class SimpleDrawThread extends Thread {
        private EngineNative engine = EngineNative.this;

        @Override
        public final void run() {

            engine.initFrameBuffers();
            engine.onSimpleThreadStart();
            while (engine.isRun) {
                while (engine.paused) {
                    synchronized (engine.resumeLock) {
                        try {
                            engine.resumeLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // After a wake-up, a stopped engine leaves the loop rather than drawing.
                if (!engine.isRun) {
                    NVRLog.v("draw pause run false");
                    break;
                }

                engine.onFrameState(0);
                float pose[] = engine.requestDrawLock();
                NVRUtils.checkGLError("request lock");
                if(engine.mHeadInfo == null) {
                    engine.mHeadInfo = new HeadInfo();
                }
                engine.mHeadInfo.updateTrackerInfoM(pose);
                HeadInfo head = new HeadInfo(engine.mHeadInfo);

                NVRUtils.checkGLError("on pre frame");
                // Draws eye 1 before eye 0, checking isRun before each eye so a stop request ends
                // the frame early.
                for (int eye = 1; eye >= 0; eye--) {
                    if (!engine.isRun) {
                        NVRLog.e("is run false, stop thread");
                        break;
                    }

                    engine.eyes[eye].setHeadTransform(head.getHeadView());
                    engine.startDraw(eye);
                    NVRUtils.checkGLError("start draw");
                    engine.endDraw(eye);

                    NVRUtils.checkGLError("draw " + eye);
                }

                engine.onFinishFrame(engine.viewport);
                engine.releaseDrawLock();
                engine.onFrameState(1);

                if (!engine.isRun) {
                    NVRLog.e("is run false, stop thread");
                    break;
                }
                // After each finished frame, distortion is started natively unless the engine was
                // stopped meanwhile.
                engine.startDistortion();
            }
            engine.onSimpleThreadEnd();
            NVRLog.i("draw thread endded");
        }
    }
}
