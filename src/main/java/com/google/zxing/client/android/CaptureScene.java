/*
 * Runs a camera preview into a caller-supplied texture and feeds its frames to a QR reader on a
 * dedicated decode thread. onCreate builds the thread and its handler before it opens the camera,
 * so a frame never arrives with nowhere to decode it. onPause and onResume only release and reopen
 * the camera, while onDestroy also quits the thread and nulls the handler. The decoding flag is
 * the handoff between the camera callback and the decode thread. It is set when a frame is posted
 * and cleared only when that frame held no code.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans QR codes with a camera that previews into a SurfaceTexture. Preview frames (NV21) are
 * decoded one at a time on a worker thread; the first code found is reported once to the
 * DecodeSuccessListener, on that thread, and each frame without a code before it with onMessage.
 */
public class CaptureScene implements Camera.PreviewCallback {

    private final SurfaceTexture surfaceTexture;
    private final int facing;
    private int previewWidth;
    private int previewHeight;
    private Camera camera;
    private HandlerThread decodeThread;
    /**
     * Read once into a local by onPreviewFrame, because onDestroy may null it from another thread
     * between the check and the post.
     */
    private volatile Handler decodeHandler;
    /**
     * Set by onPreviewFrame and cleared by decode only after a miss. After a success it stays
     * true, so no later frame is decoded, even after onPause and onResume.
     */
    private volatile boolean decoding;
    private volatile DecodeSuccessListener decodeSuccessListener;
    private final QRCodeReader reader = new QRCodeReader();

    public CaptureScene(SurfaceTexture surfaceTexture, Context context, int facing) {
        this.surfaceTexture = surfaceTexture;
        this.facing = facing;
    }

    /**
     * Preview size asked of the camera when it opens; without it the camera's default is kept.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setDecodeSuccessListener(DecodeSuccessListener listener) {
        decodeSuccessListener = listener;
    }

    /**
     * Opens the camera, starts the preview and starts scanning.
     */
    public void onCreate() {
        decodeThread = new HandlerThread("qr_decode");
        decodeThread.start();
        // getLooper waits until the started thread has a looper, so the handler is bound to the
        // decode thread.
        decodeHandler = new Handler(decodeThread.getLooper());
        openCamera();
    }

    /**
     * Reopens the camera released by onPause, unless the scene was destroyed.
     */
    public void onResume() {
        if (camera == null && decodeHandler != null) {
            openCamera();
        }
    }

    public void onPause() {
        releaseCamera();
    }

    public void onDestroy() {
        releaseCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
    }

    private void openCamera() {
        try {
            camera = Camera.open(facing);
            Camera.Parameters parameters = camera.getParameters();
            // A width or height of zero or less, which is the initial state, keeps the camera's
            // own preview size.
            if (previewWidth > 0 && previewHeight > 0) {
                parameters.setPreviewSize(previewWidth, previewHeight);
            }
            // Continuous focus is asked for only when the camera lists it, since setParameters
            // rejects values it does not support.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            camera.setPreviewTexture(surfaceTexture);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("ccc", "CaptureScene open camera " + facing + " failed, " + e.getLocalizedMessage());
            // Releasing on failure leaves camera null, so a later onResume tries to open it again.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so that no frame reaches onPreviewFrame for a camera
            // that is about to be released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Frames that come while one is being decoded, or after a code was found, are dropped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        Handler handler = decodeHandler;
        if (decoding || handler == null) {
            return;
        }
        decoding = true;
        // The size is read from the camera's current parameters, so it describes the frame
        // actually delivered even if the requested size was not applied.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // In NV21 the first width*height bytes are the luminance plane, which is all the
                // source reads. For example, 640x480 uses the first 307200 bytes, and the crop
                // 0,0,640,480 covers the whole frame without mirroring.
                decode(data, size.width, size.height);
            }
        });
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            // No code in this frame.
        }
        // The listener is read once so that a concurrent setDecodeSuccessListener cannot change it
        // between the null check and the call.
        DecodeSuccessListener listener = decodeSuccessListener;
        if (result != null && listener != null) {
            listener.onDecodeSuccess(result);
        } else {
            // A miss, or a hit with no listener set, reopens the gate for the next frame. A hit
            // without a listener also sends no onMessage.
            decoding = false;
            if (result == null && listener != null) {
                listener.onMessage();
            }
        }
    }

    public interface DecodeSuccessListener {
        void onDecodeSuccess(Result result);

        /** A frame held no code. */
        void onMessage();
    }
}
