/*
 * Runs a dedicated handler thread that owns the EGL context, a SurfaceTexture fed by a
 * DecoderThread, and the renderers that turn each decoded frame into eye textures for native code.
 * connect posts startWithConfig to that thread, which builds the textures, the renderer or frame
 * queue, and starts the decoder. Each frame-available callback on the main looper then posts
 * renderFrame back to the worker. renderFrame either renders straight into one VrRenderer and
 * hands its textures to native code, or offers the frame to the FrameQueue, from which native code
 * takes slots with renderNative and returns them with releaseTextureNative. close cancels
 * rendering and posts releaseResources, and quit stops the thread afterwards.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import vr.render.EyeParams;
import vr.render.VrRenderer;

import com.evvirex.cloudlarkxrkit.LogMessageBuilder;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.render.NativeFFR;
import com.evvirex.cloudlarkxrkit.render.NativeTexture;

import java.util.concurrent.TimeUnit;

public final class VrThread {
  public HandlerThread workerThread;
  public Handler workHandler;
  public DecoderThread decoderThread;
  public SurfaceTexture surfaceTexture;
  public Surface surface;
  public LoadingScreenRenderer timeWarpState;
  /**
   * Handle to the native receiver; 0 means none is registered, and both renderFrame and the
   * frame-available listener then do nothing.
   */
  public long nativeUdpPtr;
  public final FrameQueue frameQueue;

  public NativeFFR nativeFfr;

  public VrRenderer renderTargets;

  public NativeTexture oesTexture;
  public boolean multiView;

  /**
   * Used for pacing only when useFrameQueue is false; startWithConfig overwrites it once the
   * decoder has started.
   */
  public int targetFrameRate = 72;
  public boolean invertImage;
  public boolean useFrameQueue;

  /**
   * System.nanoTime of the last buffer swap; starting at 0 makes the first paced frame render
   * immediately.
   */
  public long lastRenderTime = 0;

  public VrThread() {
    oesTexture = null;
    nativeFfr = null;
    nativeUdpPtr = 0;
    renderTargets = null;
    oesTextureId = 0;
    frameQueue = new FrameQueue();
    timeWarpState = null;
    multiView = true;
    invertImage = false;
    useFrameQueue = true;

    // Two separate Runnable objects that run the same method, so removeCallbacks can cancel the
    // short retry without touching the 50 ms fallback render, and the other way round.
    retryRenderTask  = ()->renderFrame();
    renderTask =()-> renderFrame();

    init();
  }

  public static void attachDecoder(VrThread thread,DecoderThread decoderThread){
      thread.nativeOnDecdoerCreate(decoderThread);
  }

  /**
   * Forwards the decoder's texture kind and size to native code.
   */
  public final DecoderThread.DecoderListener decoderListener = new DecoderThread.DecoderListener() {
      @Override
      public void onTextureCreated(boolean isOesTexture, int width, int height) {
          nativeOnTextureCreated(isOesTexture, width, height);
      }
  };

  public Runnable retryRenderTask;

  public Runnable renderTask;

  public int oesTextureId = 0;

  /**
   * Runs on the worker thread, posted by close. The decoder is stopped before the surface it
   * writes into is released, and GL objects are deleted while the context still exists, with the
   * EGL context released last. Any exception stops the remaining steps and is only logged.
   */
  private void releaseResources() {
    try {
      // stop the decoder first
        if(decoderThread!=null) {
            Log.i("LarkXRThread", "LarkvrThread. close: Stopping DecoderThread.");
            nativeOnDecdoerRelease();
            decoderThread.stopAndWait();
            decoderThread = null;
            Log.i("LarkXRThread", "LarkvrThread. close: DecoderThread. stoped");
        }
      if (surfaceTexture != null) {
        // Latches any pending frame before the SurfaceTexture is released.
        surfaceTexture.updateTexImage();
        surfaceTexture.release();
        surfaceTexture = null;
          Log.i("LarkXRThread", "LarkvrThread. close: mSurfaceTexture. released");
      }
      if (surface != null) {
        surface.release();
        surface = null;
          Log.i("LarkXRThread", "LarkvrThread. close: mSurface. released");
      }
      if (oesTexture != null) {
        oesTexture.release();
        oesTexture = null;
          Log.i("LarkXRThread", "LarkvrThread. close: mOESTextureId. released");
      }
      if (nativeFfr != null) {
          nativeFfr.release();
          nativeFfr = null;
      }

      if (renderTargets != null) {
        renderTargets.release();
        renderTargets = null;

      }

      // Loading-screen textures use 0 for none, and each is reset to 0 so a second release skips
      // it.
      if (timeWarpState != null) {
        if (timeWarpState.bgTexture != 0) {
          EglUtils.releseTexture(timeWarpState.bgTexture);
          timeWarpState.bgTexture = 0;
        }
        if (timeWarpState.logoTexture != 0) {
          EglUtils.releseTexture(timeWarpState.logoTexture);
          timeWarpState.logoTexture = 0;
        }
        if (timeWarpState.footerTexture != 0) {
          EglUtils.releseTexture(timeWarpState.footerTexture);
          timeWarpState.footerTexture = 0;
        }
        timeWarpState.frameCount = 0;
      }

      // Cleared under the queue lock because renderNative and releaseTextureNative lock the same
      // object to move slots between its lists.
      synchronized (frameQueue) {
        frameQueue.reset();
        for (FrameQueue.FrameSlot slot : frameQueue.slots) {
          slot.frameIndex = -1L;
          slot.renderer.release();
        }
      }

      // Deleting the texture needs the EGL context, so it is done only while one exists.
      if (EglUtils.isContextInited()) {
        if (oesTextureId != 0) {
          EglUtils.releseTexture(oesTextureId);
            Log.i("LarkXRThread", LogMessageBuilder.start("release oes texture").append(oesTextureId).toString());
          oesTextureId = 0;
        }

        EglUtils.getEglBase().release();
      }
        Log.i("LarkXRThread", "release vr thread finished");
    } catch (Exception e) {
        Log.w("LarkXRThread", LogMessageBuilder.start("release vr thread failed. ").append(e.getMessage()).toString());
            e.printStackTrace();
    }
  }

  public static void destroyVrApi() {
      Log.i("LarkXRThread", "Destroying vrapi state.");
  }

  /**
   * Only the pending renderTask is removed here; a render that runs after releaseResources returns
   * at once because decoderThread is then null.
   */
  public void close() {
      Log.i("LarkXRThread", "LarkvrThread. close: Stopping worker threads.");

      // cancel the pending render
      workHandler.removeCallbacks(renderTask);

      workHandler.post(this::releaseResources);
  }

    /**
     * Parameters are reordered when forwarded, and useTexture becomes useNdkTexture. The four
     * floats for each eye are its left, right, top and bottom field-of-view values, l* for the
     * left eye and r* for the right.
     */
    public void connect(int frameRate,boolean lowLatency, int width, int height,
                 float lf, float lr, float lu, float ld, float rf, float rr, float ru, float rd,
                 boolean timeWarp, boolean multiView, boolean invertImage, boolean useTexture, boolean useFrameQueue, int maxFrame) {
        workHandler.post(() -> startWithConfig(width, height,
                timeWarp, invertImage, multiView, useFrameQueue, useTexture,
                lf, lr, lu, ld, rf, rr, ru, rd, maxFrame,lowLatency,frameRate));
    }

    public void init() {
        RenderConfig.enabled = false;


        Log.d("LarkXRThread", "init vr thread");

        // Every GL call in this class runs on this looper, since startWithConfig makes the EGL
        // context current on it.
        workerThread = new HandlerThread("larkvrThread");
        workerThread.start();
        this.workHandler = new Handler(workerThread.getLooper());
    }

  /**
   * Renders at most one decoded frame per call on the worker thread. It bails out when the decoder
   * or native pointer is gone, reschedules itself when it is too early or no queue slot is free,
   * and otherwise renders the frame and tells native code.
   */
  public final void renderFrame() {

      if (decoderThread == null) {
          return;
      }
    
      if (nativeUdpPtr == 0) {
          workHandler.removeCallbacks(renderTask);
          return;
      }

    // frame interval for the target rate, minus a 5 ms margin
    long now = System.nanoTime();
    // Frame interval less a 5 ms margin: at 72 fps, 1,000,000,000 / 72 = 13,888,888 ns, minus
    // 5,000,000 gives 8,888,888 ns. If 3 ms have passed since the last swap, delay is 5,888,888 ns
    // and delayMs truncates to 5.
    long interval = TimeUnit.SECONDS.toNanos(1) / targetFrameRate - TimeUnit.MILLISECONDS.toNanos(5);
    long delay = interval - (now - lastRenderTime);
    long delayMs = TimeUnit.NANOSECONDS.toMillis(delay);
    // Pacing applies only without the frame queue; because toMillis truncates, a delay under 1 ms
    // renders at once.
    if (!useFrameQueue && delayMs > 0) {
      // too early for the target frame rate, retry later
      workHandler.removeCallbacks(retryRenderTask);
      workHandler.postDelayed(retryRenderTask, delayMs);
      return;
    }

    if (useFrameQueue) {
        boolean available;
        synchronized (frameQueue) {
            available = !frameQueue.slots.isEmpty();
        }

      // no free frame slot, retry later
      if (!available) {
        workHandler.removeCallbacks(retryRenderTask);
        workHandler.postDelayed(retryRenderTask, 5);
        return;
      }
    }

    // A result of -1 means no decoded frame is waiting; the fallback render is then cancelled, and
    // the next frame-available callback restarts rendering.
    long decoderFrameIndex = decoderThread.clearAvailable(surfaceTexture);
    if (decoderFrameIndex == -1L) {
      workHandler.removeCallbacks(renderTask);
      return;
    }

    // feed tracking poses to the loading screen during the first 200 frames
    if(timeWarpState!=null && timeWarpState.frameCount<200) {
      TrackedPose trackedPose = new TrackedPose();
      nativeObtainTrackingFrameByFrameIndex(nativeUdpPtr, decoderFrameIndex, trackedPose);
      timeWarpState.updatePose(trackedPose);
    }

    if (useFrameQueue) {
      boolean changed;
      if (nativeFfr != null) {
          // The FFR output is an ordinary texture, so false is passed; the raw decoder texture
          // below is external OES, so true is passed.
          changed = frameQueue.offer(decoderFrameIndex, nativeFfr.texture(), false, multiView, invertImage, timeWarpState, nativeFfr);
      } else {
        changed = frameQueue.offer(decoderFrameIndex, oesTextureId, true, multiView, invertImage, timeWarpState, null);
      }

      // glFinish blocks until the GPU has completed the commands, so the slot's textures are
      // finished before nativeOnUpdate tells native code.
      if (changed) {
        EglUtils.getEglBase().swapBuffers();
        GLES20.glFlush();
        GLES20.glFinish();
        lastRenderTime = System.nanoTime();

        workHandler.removeCallbacks(renderTask);
        nativeOnUpdate(nativeUdpPtr);

      } else {
          Log.d("LarkXRThread", "onFrameAvaliable queue fulled. skip render");
        workHandler.removeCallbacks(retryRenderTask);
        workHandler.postDelayed(retryRenderTask, 5);
        return;
      }
    } else {
      // Direct path with a single renderer: renders into renderTargets, then passes either the one
      // multiview screen texture or the two per-eye textures to native code.
      if (nativeFfr != null) {
          nativeFfr.render();
          renderTargets.drawFrame(nativeFfr.texture(), false, multiView, invertImage, timeWarpState);
      } else {
          renderTargets.drawFrame(oesTextureId, true, multiView, invertImage, timeWarpState);
      }

      if (multiView) {
          nativeOnMultiviewFrame(nativeUdpPtr, decoderFrameIndex, renderTargets.screenTarget.texture);
      } else {
          nativeOnFrame(nativeUdpPtr, decoderFrameIndex,renderTargets.leftEyeRgb.texture,renderTargets.rightEyeRgb.texture);
      }
      EglUtils.getEglBase().swapBuffers();
      GLES20.glFlush();
      GLES20.glFinish();
      lastRenderTime = System.nanoTime();

      workHandler.removeCallbacks(renderTask);
      // Runs renderFrame again in 50 ms even without a new frame callback; if nothing is waiting
      // by then, it stops at the -1 check.
      workHandler.postDelayed(renderTask, 50);
    }
  }

  public void quit() {
    // quitSafely still runs messages that are already due, so a close() called earlier gets its
    // releaseResources run before the looper stops; delayed retries are dropped.
    workHandler.post(VrThread::destroyVrApi);
      workerThread.quitSafely();
  }

  public void registerNativeUdpPtr(long ptr) {
      Log.d("LarkXRThread", "regist native ptr");
      this.nativeUdpPtr = ptr;
  }

  /**
   * Called when native code is done with a slot from renderNative. It moves the slot at the head
   * of inUseSlots back to the free list, so releases are matched to acquisitions in order, not by
   * frame index, and it does nothing when no slot is in use.
   */
  public void releaseTextureNative() {
    synchronized (frameQueue) {
      FrameQueue.FrameSlot frame = frameQueue.inUseSlots.poll();
      if (frame != null) {
        frameQueue.slots.add(frame);
      }
    }
  }

  /**
   * Gives native code the next ready slot and marks it in use until releaseTextureNative; returns
   * null when no slot is ready. In multiview only the left fields are set, from the shared screen
   * target.
   */
  public StreamRenderTexture renderNative() {
    FrameQueue.FrameSlot slot;
    synchronized (frameQueue) {
        slot = frameQueue.readySlots.poll();
      if (slot == null) {
        return null;
      } else {
        frameQueue.inUseSlots.add(slot);
      }
    }

    StreamRenderTexture renderTexture = new StreamRenderTexture();
    renderTexture.frameIndex = slot.frameIndex;
    renderTexture.isMulitView = multiView;
    if (multiView) {
      renderTexture.leftTexture = slot.renderer.screenTarget.texture;
      renderTexture.leftFrameBuffer = slot.renderer.screenTarget.frameBuffer;
    } else {
      renderTexture.leftTexture = slot.renderer.leftEyeRgb.texture;
      renderTexture.rightTexture = slot.renderer.rightEyeRgb.texture;
      renderTexture.leftFrameBuffer = slot.renderer.leftEyeRgb.frameBuffer;
      renderTexture.rightFrameBuffer = slot.renderer.rightEyeRgb.frameBuffer;
    }
    return renderTexture;
  }

  public void unregisterNativeUdpPtr() {
      Log.d("LarkXRThread", "unregist native ptr");
      this.nativeUdpPtr = 0;
  }

  private native void nativeOnTextureCreated(boolean isOesTexture, int width, int height);
  private native void nativeOnFrame(long nativePtr, long frameIndex, long leftEyeTexture, long rightEyeTexture);

  private native void nativeOnMultiviewFrame(long nativePtr, long frameIndex, long screenTexture);

  private native void nativeOnUpdate(long nativePtr);

  private native void nativeOnDecdoerCreate(DecoderThread decoderThread);
  private native void nativeOnDecdoerRelease();
  private native void nativeObtainTrackingFrameByFrameIndex(long nativePtr,long frameIndex,TrackedPose outPose);

  /**
   * Runs on the worker thread. EGL is initialised once and made current here, which is why all
   * rendering must stay on this thread. If texture setup throws, it returns before any renderer or
   * decoder exists.
   */
  private void startWithConfig(int width, int height, boolean timeWarp, boolean invertImage,
                               boolean multiView, boolean useFrameQueue, boolean useNdkTexture,
                               float lf, float lr, float lu, float ld, float rf, float rr,
          float ru, float rd, int maxFrame, boolean lowLatency, int frameRate) {
        this.invertImage = invertImage;
        this.multiView = multiView;
        this.useFrameQueue = useFrameQueue;
        Log.i("LarkXRThread", "LarkvrThread started." + useNdkTexture);
        try {
            if (!EglUtils.isContextInited()) {
                EglUtils.init();
            }
            EglUtils.getEglBase().makeCurrent();
            // With NDK textures, the SurfaceTexture writes into a NativeTexture that NativeFFR
            // reads from. Otherwise it writes into a plain external OES texture that is drawn
            // directly.
            if (useNdkTexture) {
                oesTexture = new NativeTexture();
                oesTexture.init(true);
                surfaceTexture = new SurfaceTexture(oesTexture.texture(), false);

                nativeFfr = new NativeFFR();
          nativeFfr.init(oesTexture);
          nativeFfr.initDataNative();
                Log.d("LarkXRThread", "init oes texture " + oesTexture.texture());
            } else {
        oesTextureId = EglUtils.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTextureId, false);
        Log.d("LarkXRThread", "init oes texture " + oesTextureId);
      }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LarkXRThread", "init egl and gen texture failed." + e.getMessage());
            return;
        }

        EyeParams eyeParams = new EyeParams();
        eyeParams.width = width;
        eyeParams.height = height;
        eyeParams.leftFov.left = lf;
        eyeParams.leftFov.right = lr;
        eyeParams.leftFov.top = lu;
        eyeParams.leftFov.bottom = ld;
        eyeParams.rightFov.left = rf;
        eyeParams.rightFov.right = rr;
        eyeParams.rightFov.top = ru;
        eyeParams.rightFov.bottom = rd;

        if (timeWarp) {

            // An existing loading-screen renderer is reused and only its textures are rebuilt.
            if (timeWarpState != null) {
                timeWarpState.initTextures();
            } else {
                // The callback posts initTextures back to the worker thread that holds the EGL
                // context; the null check covers a later start without timeWarp, which clears
                // timeWarpState.
                timeWarpState = new LoadingScreenRenderer(invertImage, eyeParams, ()->{
                    workHandler.post(()->{


                        if(timeWarpState!=null) {
                            timeWarpState.initTextures();
                        }
                    });
                });
            }
        } else {
            timeWarpState = null;
        }

        // Old slot renderers are released, then exactly maxFrame new slots are built, because the
        // list was just cleared. For example, maxFrame 3 gives three slots, each sized to width
        // and height; with maxFrame 0 there are no slots and renderFrame keeps retrying every 5
        // ms.
        if (useFrameQueue) {
          frameQueue.reset();
          for (FrameQueue.FrameSlot slot : frameQueue.slots) {
            slot.renderer.release();
          }
          frameQueue.slots.clear();
          frameQueue.capacity = maxFrame;
          // if the real length of slots is smaller than capacity, add new slots to slots-list
          if (maxFrame > frameQueue.slots.size()) {
            int missing = frameQueue.capacity - frameQueue.slots.size();
            for(int i = 0; i < missing; i++) {
                frameQueue.slots.add(new FrameQueue.FrameSlot());
              }
            }
          for (FrameQueue.FrameSlot slot : frameQueue.slots) {
            slot.frameIndex = -1L;
            slot.renderer.setSize(width, height, eyeParams);
          }
        } else {
          renderTargets = new VrRenderer();
          renderTargets.setSize(width, height, eyeParams);
        }
        // Runs on the main looper. It ignores frames once the decoder or native pointer is gone;
        // otherwise it cancels both pending renders and posts one immediate render for the new
        // frame.
        surfaceTexture.setOnFrameAvailableListener((SurfaceTexture st) -> {
              if(decoderThread==null || nativeUdpPtr == 0) {
                  Log.w("LarkXRThread", "decoder has released.");
                  return;
              }

          decoderThread.onFrameAvailable();
          workHandler.removeCallbacks(renderTask);
          workHandler.removeCallbacks(retryRenderTask);
          workHandler.post(retryRenderTask);
        }, new Handler(Looper.getMainLooper()));
        surface = new Surface(surfaceTexture);
        surfaceTexture.updateTexImage();
        // The Surface is the decoder's output, so decoded frames land in the texture behind
        // surfaceTexture.
        decoderThread = new DecoderThread(surface, decoderListener, lowLatency);
        try {
            decoderThread.start();
            attachDecoder(this, decoderThread);
            this.targetFrameRate = frameRate;
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
          e.printStackTrace();
        }
        Log.d("LarkXRThread", "LarkvrThread.connect.");
  }
}
