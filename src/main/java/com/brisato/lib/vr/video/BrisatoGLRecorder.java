/*
 * Feeds rendered frames to a video encoder from the GL thread. init stores the screen size and
 * mode, and startEncoder builds the video thread and an EGL window surface on its input surface.
 * onDrawCaptureFrame picks a source texture, draws it into the encoder surface and switches back
 * to the window surface. stopEncoder tears the surface and thread down. videoThread doubles as the
 * recording flag: frame and stop calls do nothing while it is null.
 */
package com.brisato.lib.vr.video;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.brisato.lib.vr.ScreenShotThread;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Records the rendered frames: each captured frame is drawn into the encoder's input surface
 * through an EGL surface sharing the GL context, and BrisatoVideoThread drains the encoder. In
 * screenshot mode the first captured frame is also read back and saved. Runs on the GL thread.
 */
public class BrisatoGLRecorder {

    /**
     * Package-visible; it supplies the offscreen texture, the screen copy and the quad that draws
     * into the encoder.
     */
    final BrisatoScreenRectangle screenRectangle;
    private int width;
    private int height;
    private EGLConfig config;
    private boolean isScreenShot;
    private boolean screenShotTaken;
    private int[] videoSize;
    private BrisatoVideoThread videoThread;
    private BrisatoWindowSurface windowSurface;

    public BrisatoGLRecorder(BrisatoScreenRectangle screenRectangle) {
        this.screenRectangle = screenRectangle;
    }

    /**
     * @param width  screen width, the size of a screenshot
     * @param height screen height
     */
    public void init(int width, int height, EGLConfig config, boolean isScreenShot) {
        this.width = width;
        this.height = height;
        this.config = config;
        this.isScreenShot = isScreenShot;
        // Reset on every init, so each session takes at most one screenshot.
        screenShotTaken = false;
    }

    /**
     * Starts the encoder at the video size chosen in BrisatoVideoCapture.
     */
    public void startEncoder(File mp4File, int bitRate) throws IOException {
        // The encoder is sized from BrisatoVideoCapture, not from width and height, which is why
        // each frame sets the viewport from videoSize.
        videoSize = BrisatoVideoCapture.getInstance().getVideoWidthHeight();
        BrisatoVideoThread thread = new BrisatoVideoThread("BrisatoVideo");
        thread.init(videoSize[0], videoSize[1], bitRate, mp4File);
        windowSurface = new BrisatoWindowSurface(config, thread.getInputSurface());
        // Assigned last, so if init or the window surface throws, videoThread stays null and
        // frames keep returning early.
        videoThread = thread;
    }

    /**
     * The frame comes from the offscreen texture in direct-render mode (not for Unity), else from
     * the SDK's colour buffer when it reports one (for Unity only with DTR), else from the screen.
     */
    public void onDrawCaptureFrame(boolean directRender, boolean isUnity, boolean unityDTR) {
        if (videoThread == null) {
            return;
        }
        // A non-positive id means the SDK reports no colour buffer, so that branch is skipped.
        int colorBufferId = BrisatoVideoCapture.getInstance().getColorBufferId();
        int textureId;
        if (directRender && !isUnity) {
            textureId = screenRectangle.getTextureId();
        } else if (colorBufferId > 0 && (!isUnity || unityDTR)) {
            textureId = colorBufferId;
        } else {
            textureId = screenRectangle.copyScreen();
        }

        // The flag is set before the read and cleared only by init, so only the first captured
        // frame after init is saved.
        if (isScreenShot && !screenShotTaken) {
            screenShotTaken = true;
            readScreenShot(textureId);
        }

        windowSurface.makeEncoderSurfaceCurrent();
        // The encoder surface has the video size, which can differ from the screen; the quad
        // stretches the texture to fill it.
        GLES20.glViewport(0, 0, videoSize[0], videoSize[1]);
        screenRectangle.drawTexture(textureId);
        windowSurface.swapEncoderSurfaceBuffer();
        // Rebinding the window surface returns the GL thread to normal rendering for the next
        // frame.
        windowSurface.makeWindowSurfaceCurrent();
        // Tells the video thread that a frame is on its way, so it drains the encoder.
        videoThread.frameAvailableSoon();
    }

    /**
     * Reads the texture back through a temporary framebuffer and saves it on a ScreenShotThread,
     * which also reports to the capture's screenshot listener.
     */
    private void readScreenShot(int textureId) {
        // One int per pixel, each holding that pixel's four RGBA bytes; width times height pixels
        // are read from the origin.
        int[] pixels = new int[width * height];
        int[] oldFrameBuffer = new int[1];
        // The current framebuffer binding is saved and restored, so the drawing that follows still
        // targets it.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFrameBuffer, 0);
        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        // Attaching the texture as the colour buffer makes glReadPixels read the texture instead
        // of the screen.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFrameBuffer[0]);
        GLES20.glDeleteFramebuffers(1, frameBuffers, 0);
        // Saving runs on its own thread, not on the GL thread.
        new ScreenShotThread(BrisatoVideoCapture.getInstance().getFilePath(), pixels, width, height).start();
    }

    /**
     * Releases the encoder surface and lets the video thread finish the file; the listener hears
     * onSuccess after that. Without a running encoder nothing is reported here (a failed start was
     * reported by BrisatoVideoCapture).
     */
    public void stopEncoder(final NVRVideoCaptureListener listener) {
        if (videoThread == null) {
            return;
        }
        windowSurface.releaseEncoderSurface();
        videoThread.stopRecording();
        // Both fields are cleared, so later frames and a second stop return early.
        windowSurface = null;
        videoThread = null;
        if (listener != null) {
            // Posted behind the stop message on the same looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }
}
