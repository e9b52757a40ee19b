/*
 * Renders a VR frame loop on one Java thread with OpenGL ES 2.0 calls and no native code. Each
 * pass of SimpleRenderThread makes a new FrameInfo, fetches a head pose, takes a slot in each
 * eye's FrameBuffer, prepares GL state and eye transforms, and runs onFinishFrame. It then marks
 * the slots ready and claims the closest slot per eye for the distortion renderer. Pausing or
 * quitting stops and joins the thread, resuming starts a new one, and the frame buffers are
 * deleted when the loop ends.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.view.Surface;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.tracker.BaseTracker;
import com.brisato.lib.vr.tracker.HeadInfo;

public class EngineSimple extends BaseVrEngine {

    /**
     * The render thread moves the current frame here at the start of each pass.
     */
    FrameInfo previousFrame;
    FrameInfo currentFrame;

    private SimpleRenderThread renderThread;

    public EngineSimple(SurfaceRenderer renderer) {
        super(renderer);
    }

    /**
     * Needs a surface; a live render thread is reused.
     */
    public void createRender() {
        if (mSurface == null) {
            return;
        }
        isRun = true;
        if (renderThread == null || !renderThread.isAlive()) {
            renderThread = new SimpleRenderThread();
            renderThread.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause stops the thread outright rather than parking it, so resume rebuilds the eyes,
        // distortion renderer and tracker state.
        destoryRender();
    }

    @Override
    public void onResume() {
        super.onResume();
        createRender();
    }

    public void destoryRender() {
        if (!isRun) {
            return;
        }
        isRun = false;
        // These hooks are called with zero time after isRun is cleared and before the join.
        onVSync(0);
        onHalfVSync(0);
        onVideoFrameReady();
        if (renderThread != null && renderThread.isAlive()) {
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        renderThread = null;
    }

    @Override
    public void start(Surface surface) {
        super.start(surface);
        createRender();
    }

    @Override
    public void quit() {
        destoryRender();
        super.quit();
    }

    @Override
    public int[] getColorBufList() {
        return null;
    }

    @Override
    public void setDTRMode(int mode) {

    }

    final class SimpleRenderThread extends Thread {
        private EngineSimple engine;

        public SimpleRenderThread() {
            super("thread-render-simple");
            this.engine = EngineSimple.this;
        }

        @Override
        public final void run() {
            engine.initEye();

            // A new distortion renderer is created each time the thread starts.
            engine.pointRenderer = new GLDistortionRenderer(engine);

            BaseTracker tracker = engine.mRenderer.tracker;
            tracker.reset();

            // Reused every pass to hold the slot taken from each eye's buffer.
            FrameData[] frames = new FrameData[2];

            NVRLog.i("draw thread started: " + engine.isRun);
            while (engine.isRun) {
                engine.previousFrame = engine.currentFrame;
                engine.currentFrame = FrameInfo.create();
                engine.onFrameState(0);
                HeadInfo head = tracker.getHeadInfo(48000000L);
                engine.currentFrame.timeWarpFloats = head.getHeadView();
                System.nanoTime();

                for (int eye = 0; eye < 2; eye++) {
                    // Both slots are keyed by the new frame's id and share the same head pose.
                    frames[eye] = engine.frameBuffers[eye].acquireSlot(engine.currentFrame.frameId, head);
                }
                // If either eye has no slot, the whole frame is skipped and frame state 1 is not
                // reported.
                if (frames[0] == null || frames[1] == null) {
                    NVRLog.e("======================= null draw wframe");
                } else {
                    NVRUtils.checkGLError("pre frame");
                    for (int eye = 0; eye < 2; eye++) {
                        // Depth and clear state is set per eye, right before that eye's
                        // framebuffer is bound and its viewport sized.
                        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
                        GLES20.glDepthMask(true);
                        GLES20.glDepthRangef(0, 1);
                        GLES20.glClearDepthf(1.0f);
                        GLES20.glClearColor(0, 0, 0, 1);

                        engine.currentFrame.eyeReady[eye] = false;
                        engine.currentFrame.eyeDrawn[eye] = false;

                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, engine.frameBuffers[eye].fboId);
                        GLES20.glViewport(0, 0, engine.frameBuffers[eye].mWidth, engine.frameBuffers[eye].mHeight);

                        // Both eyes get the head view from the one pose fetched for this frame.
                        engine.eyes[eye].setHeadTransform(head.getHeadView());

                        NVRUtils.checkGLError("draw " + eye);
                    }

                    // Runs once per frame after both eyes are prepared, with eye 1's framebuffer
                    // still bound.
                    engine.onFinishFrame(engine.viewport);
                    for (int eye = 0; eye < 2; eye++) {
                        FrameBuffer buffer = engine.frameBuffers[eye];
                        FrameData frame = frames[eye];
                        if (frame != null) {
                            // The flags change under the buffer's monitor, which the distort stage
                            // also uses. Clearing enabled and setting ready happen together.
                            synchronized (buffer) {
                                frame.enabled = false;
                                frame.ready = true;
                            }
                        }
                        engine.currentFrame.eyeReady[eye] = true;
                        engine.currentFrame.eyeDrawn[eye] = false;
                    }
                    HeadInfo pose = new HeadInfo(tracker.getHeadInfo());
                    FrameData[] dframes = new FrameData[2];

                    engine.pointRenderer.beginDistort();
                    for (int eye = 0; eye < 2; eye++) {
                        // Each eye's distortion input is the slot closest to this frame's id; an
                        // eye with none is skipped.
                        dframes[eye] = engine.frameBuffers[eye].claimClosestSlot(engine.currentFrame.frameId);
                        if (dframes[eye] == null) {
                            continue;
                        }
                        engine.pointRenderer.bindEye(engine.eyes[eye]);
                        engine.pointRenderer.bindFrame(dframes[eye]);
                        FrameBuffer buffer = engine.frameBuffers[eye];
                        // Disabled under the buffer's monitor, like the ready flag above.
                        synchronized (buffer) {
                            dframes[eye].enabled = false;
                        }
                    }
                    engine.onFrameState(1);
                }

                if (!engine.isRun) {
                    NVRLog.e("is run false, stop thread");
                    break;
                }
            }

            // The buffers are freed on the render thread itself, after its last frame.
            engine.deleteFrameBuffers();
            NVRLog.i("draw thread endded");
        }
    }
}
