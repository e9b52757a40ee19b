/*
 * Declares the screen-recording and screenshot contract that concrete services implement, with the
 * shared defaults they read. Callers set the bit rate, camera and video size first, then call one
 * of the startCapture or startScreenShot overloads, and end with stopCapture. Camera and size
 * choices go straight to BrisatoVideoCapture, not into fields here. The overloads differ only in
 * which of listener, file path, size, frame rate and audio flag the caller supplies.
 */
package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;
import com.brisato.lib.vr.video.BrisatoVideoCapture;

/**
 * 录屏服务
 *
 * @see BrisatoService
 */
public abstract class BrisatoRecordService extends BrisatoBaseVerifyService {

    /**
     * Default for bitRate: 4,000,000, written with an underscore separator.
     */
    public static final int BIT_RATE = 4000_000;

    /**
     * Protected so subclasses can read it when they start a capture; setBitRate replaces it, and
     * nothing here checks the range.
     */
    protected int bitRate = BIT_RATE;

    /**
     * Video size codes callers pass to setVideoSize and the startCapture overloads.
     */
    public static final int VIDEO_SIZE_480P = 1;
    public static final int VIDEO_SIZE_720P = 2;
    public static final int VIDEO_SIZE_1080P = 3;

    /**
     * Camera ids meant for setCameraId.
     */
    public static final int CAMERA_ID_BACK = 0;
    public static final int CAMERA_ID_FRONT = 1;

    public BrisatoRecordService(Context context) {
        super(context);
    }

    /**
     * Returns false here, so a subclass must override it to report support.
     */
    public boolean isRecordSupport() {
        return false;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * This writes a static field, so the choice applies to every BrisatoVideoCapture user, not only
     * this service.
     */
    public void setCameraId(int cameraId) {
        BrisatoVideoCapture.CAMERA_ID = cameraId;
    }

    /**
     * Passes the code to the shared BrisatoVideoCapture instance, so the size applies to that
     * singleton rather than to this service alone.
     */
    public void setVideoSize(int videoSize) {
        BrisatoVideoCapture.getInstance().setVideoSize(videoSize);
    }

    /**
     * 开始录屏
     *
     * @param filePath      文件存放路径
     * @param videoSize     视频大小
     * @param isRecordAudio 是否录制音频
     */
    abstract public void startCapture(NVRVideoCaptureListener listener, String filePath, int videoSize, boolean isRecordAudio);

    /**
     * Same as the overload above, with a frame rate added.
     */
    abstract public void startCapture(NVRVideoCaptureListener listener, String filePath, int videoSize, int fps, boolean isRecordAudio);

    /**
     * 开始录屏
     *
     * @param filePath  文件存放路径
     * @param videoSize 视频大小
     */
    abstract public void startCapture(NVRVideoCaptureListener listener, String filePath, int videoSize);

    /**
     * Listener variant with a frame rate but no audio flag.
     */
    abstract public void startCapture(NVRVideoCaptureListener listener, String filePath, int videoSize, int fps);


    /**
     * 开始录屏
     *
     * @param videoSize     视频大小
     * @param isRecordAudio 是否录制音频
     */
    abstract public void startCapture(String Path, int videoSize, boolean isRecordAudio);

    /**
     * Path-only variant with both frame rate and audio flag.
     */
    abstract public void startCapture(String Path, int videoSize, int fps, boolean isRecordAudio);

    /**
     * 开始录屏
     *
     * @param videoSize 视频大小
     */
    abstract public void startCapture(String Path, int videoSize);

    /**
     * Path-only variant with a frame rate and no audio flag.
     */
    abstract public void startCapture(String Path, int videoSize, int fps);

    /**
     * 开始录屏
     */
    abstract public void startCapture(String Path);

    /**
     * Path plus audio flag, with no size or frame rate.
     */
    abstract public void startCapture(String Path, boolean isRecordAudio);

    /**
     * 开始截屏
     *
     * @param filePath 文件存放路径
     */
    public abstract void startScreenShot(String filePath);

    /**
     * 开始截屏
     */
    public abstract void startScreenShot(String Path, NVRScreenShotListener listener);

    /**
     * getGLImage selects, per its name, whether the shot is taken from the GL image.
     */
    public abstract void startScreenShot(String Path, NVRScreenShotListener listener, boolean getGLImage);

    /**
     * Ends a capture started by any startCapture overload.
     */
    public abstract void stopCapture();


}
