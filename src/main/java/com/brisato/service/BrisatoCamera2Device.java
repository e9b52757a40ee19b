/*
 * Wraps one opened camera2 CameraDevice for preview capture. startPreview starts a background
 * handler thread, sets up the optional SurfaceTexture and optional ImageReader as outputs and
 * creates a capture session. Once the session is configured, it gets a repeating preview request
 * with the chosen auto focus mode and a fixed frame rate, and each new ImageReader image goes to
 * the service's onCameraFrameRev on the background thread. setAFMode and setPreviewFps are read
 * only at configuration, so they must be called before the session comes up. stopPreview ends the
 * thread and session, and close also releases the device and reader and re-enables gestures.
 */
package com.brisato.service;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.view.Surface;

import com.brisato.lib.vr.BrisatoVR;

import java.util.ArrayList;
import java.util.List;

public class BrisatoCamera2Device {

    public enum CAMERA_TYPE {
        HMD,
        CONTROLLER
    }

    public enum CAMERA_ID {
        DEFAULT_SINGLE,
        DUAL_LEFT,
        DUAL_RIGHT
    }

    public enum AF_MODE {
        AF_MODE_CONTINUOUS_PICTURE,
        AF_MODE_OFF
    }

    /**
     * Read in onConfigured; continuous picture focus is the default.
     */
    AF_MODE mAFMode = AF_MODE.AF_MODE_CONTINUOUS_PICTURE;

    private int mPreviewWidth;
    private int mPreviewHeight;

    CAMERA_ID mCameraId;
    CameraDevice mCameraDevice;
    ImageReader mImageReader;
    Surface mPreviewSurface;
    CaptureRequest.Builder mPreviewRequestBuilder;
    CaptureRequest mPreviewRequest;
    CameraCaptureSession mCaptureSession;
    Handler mCameraHandler;
    /**
     * Receives each new ImageReader frame and supplies the context used in close.
     */
    BrisatoCamera2Service brisatoCamera2Service;

    /**
     * A {@link CameraCaptureSession.CaptureCallback} for the repeating preview request; it ignores all events.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
        }
    };
    HandlerThread mBackgroundThread;

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private void startBackgroundThread() {
        // The thread is named from the camera id, for example CB_DUAL_LEFT.
        mBackgroundThread = new HandlerThread("CB_" + mCameraId);
        mBackgroundThread.start();
        mCameraHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    private void stopBackgroundThread() {
        // quitSafely lets messages already due finish before join returns. If the join is
        // interrupted, the fields keep the old thread and handler. Without startPreview there is none.
        if (mBackgroundThread == null) {
            return;
        }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mCameraHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public ImageReader getImageReader() {
        return mImageReader;
    }

    /**
     * The device must already be open; the constructor only stores it.
     */
    public BrisatoCamera2Device(CAMERA_ID id, BrisatoCamera2Service service, CameraDevice cameraDevice) {
        this.mCameraDevice = cameraDevice;
        this.brisatoCamera2Service = service;
        this.mCameraId = id;
    }

    public void startPreview(SurfaceTexture surfaceTexture, int width, int height,
                             int imageReaderFormat, boolean needImageReader) {

        // The thread starts and the size is recorded before the device null check, so even a null
        // device leaves a thread running until stopPreview.
        startBackgroundThread();
        this.mPreviewWidth = width;
        this.mPreviewHeight = height;
        if (mCameraDevice == null) {
            return;
        }
        // Wrap the texture in a Surface for the preview output.
        if (surfaceTexture != null) {
            mPreviewSurface = new Surface(surfaceTexture);
            // The texture's buffers are sized to the preview, so the camera writes frames of width
            // by height into it.
            surfaceTexture.setDefaultBufferSize(width, height);
        }

        // Frames are delivered to the service through an ImageReader of the preview size.
        if (needImageReader) {
            // The reader can hold at most three acquired images at once, and its listener runs on
            // the background handler.
            mImageReader = ImageReader.newInstance(width, height,
                    imageReaderFormat, /*maxImages*/3);

            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    brisatoCamera2Service.onCameraFrameRev(BrisatoCamera2Device.this, reader);
                }
            }, mCameraHandler);
        }

        try {
            // Each output that is present becomes both a request target and a session surface, so
            // the request targets only surfaces the session was configured with.
            mPreviewRequestBuilder
                    = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            List<Surface> surfaceList = new ArrayList<>();
            if (mPreviewSurface != null) {
                mPreviewRequestBuilder.addTarget(mPreviewSurface);
                surfaceList.add(mPreviewSurface);
            }

            if (mImageReader != null) {
                mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
                surfaceList.add(mImageReader.getSurface());
            }

            // A null handler makes the session state callbacks run on the calling thread's looper.
            mCameraDevice.createCaptureSession(surfaceList,
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // The camera is already closed
                            if (null == mCameraDevice) {
                                return;
                            }

                            // When the session is ready, we start displaying the preview.
                            mCaptureSession = cameraCaptureSession;
                            try {

                                // Auto focus mode as selected by setAFMode.
                                if (mAFMode == AF_MODE.AF_MODE_CONTINUOUS_PICTURE) {
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                } else if(mAFMode == AF_MODE.AF_MODE_OFF) {
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                            CaptureRequest.CONTROL_AF_MODE_OFF);
                                }
                                // 设置帧率
                                Range<Integer> fpsRange = new Range<>(mPreviewFps, mPreviewFps);
                                // Using the same value for both ends locks auto exposure to one
                                // rate, for example 30 to 30 with the default mPreviewFps.
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                                // Finally, we start displaying the camera preview.
                                mPreviewRequest = mPreviewRequestBuilder.build();
                                // The repeating request runs until the session is closed, and its
                                // results go to the no-op callback on the background handler.
                                mCaptureSession.setRepeatingRequest(mPreviewRequest,
                                        mCaptureCallback, mCameraHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                                BrisatoVR.logError("onConfigured failed : " + e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            BrisatoVR.logError("startPreview.onConfigureFailed.");
                        }
                    }, null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
            BrisatoVR.logError("CameraAccessException " + e.getMessage());
        }
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public CAMERA_ID getCameraId() {
        return mCameraId;
    }

    public void stopPreview() {

        stopBackgroundThread();
        if (null != mCaptureSession) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    public void close() {
        stopPreview();
        // The device is closed after the session, and the ImageReader only after the device.
        if (null != mCameraDevice) {
            mCameraDevice.close();
        }

        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // Closing the camera turns gestures back on when the gesture service reports itself
        // enabled.
        BrisatoGestureService service = BrisatoService.getBrisatoService(BrisatoService.TYPE.GESTURE, brisatoCamera2Service.getContext());
        if(service.isEnable()) {
            service.setEnableGesture(true);
        }
    }

    /**
     * Within this class, only frame delivery calls back, through the service's onCameraFrameRev.
     */
    public interface StateCallback {
        void onCameraOpened(BrisatoCamera2Device device);
        void onCameraClosed(BrisatoCamera2Device device);
        void onCameraError(BrisatoCamera2Device device, int error);
        void onCameraFrameRev(BrisatoCamera2Device device, ImageReader imageReader);
    }
    /**
     * Default preview rate of 30 frames per second, applied as a fixed range in onConfigured.
     */
    private int mPreviewFps = 30;

    /**
     * Takes effect only for a session configured after the call.
     */
    public void setPreviewFps(int fps) {
        this.mPreviewFps = fps;
    }

    public void setAFMode(AF_MODE mode) {
        mAFMode = mode;
    }
}
