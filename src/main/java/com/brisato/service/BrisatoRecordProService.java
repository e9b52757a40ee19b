/*
 * Forwards video capture and screenshot requests to the BrisatoVideoCapture singleton, passing
 * itself as the service. Both paths refuse to run unless the inherited available flag is set.
 * After the base verifyResult runs, a set flag marks the service connected and reports
 * VIDEO_CAPTURE ready to every listener. stopService also stops any running capture.
 */
package com.brisato.service;

import android.content.Context;
import android.util.Log;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.lib.vr.video.BrisatoVideoCapture;

/**
 * Every capture overload ends in the five-argument startCapture. When bitRate is not given, the
 * inherited bitRate field is used. frameRate and withAudio are not used: the capture has a fixed
 * frame rate, no audio and runs until stopCapture.
 */
public class BrisatoRecordProService extends BrisatoRecordService {
    public BrisatoRecordProService(Context context) {
        super(context);
    }

    @Override
    public boolean isRecordSupport() {
        return true;
    }

    @Override
    public void startCapture(String path, boolean withAudio) {
        // withAudio is carried through the three-argument overload down to the five-argument one.
        startCapture(path, -1, withAudio);
    }

    @Override
    public void startCapture(String path) {
        // startCapture(path) walks (path, -1), (path, bitRate, -1), (null, path, bitRate, -1) and
        // (null, path, bitRate, -1, true) before the five-argument overload runs.
        startCapture(path, -1);
    }

    @Override
    public void startCapture(String path, int frameRate) {
        startCapture(path, bitRate, frameRate);
    }

    @Override
    public void startCapture(String path, int bitRate, int frameRate) {
        startCapture(null, path, bitRate, frameRate);
    }

    @Override
    public void startCapture(String path, int bitRate, int frameRate, boolean withAudio) {
        startCapture(null, path, bitRate, frameRate, withAudio);
    }

    @Override
    public void startCapture(NVRVideoCaptureListener captureListener, String path, int frameRate) {
        startCapture(captureListener, path, bitRate, frameRate);
    }

    @Override
    public void startCapture(NVRVideoCaptureListener captureListener, String path, int bitRate, int frameRate) {
        // Overloads without withAudio pass true.
        startCapture(captureListener, path, bitRate, frameRate, true);
    }

    @Override
    public void startCapture(NVRVideoCaptureListener captureListener, String path, int frameRate, boolean withAudio) {
        startCapture(captureListener, path, bitRate, frameRate, withAudio);
    }

    @Override
    public void startCapture(NVRVideoCaptureListener captureListener, String path, int bitRate, int frameRate, boolean withAudio) {
        // Without verification a given listener gets onFailed and no capture starts; the
        // screenshot path below only logs.
        if (!available) {
            Log.e("ccc", "startCapture failed, because verify failed !!!");
            if (captureListener != null) {
                captureListener.onFailed();
            }
            return ;
        }
        // The listener may be null here when a path-only overload was used, and the last argument
        // passed on is always -1.
        BrisatoVideoCapture.getInstance().startCapture(captureListener, this, path, bitRate, -1);
    }

    @Override
    public void startCapture(String path, int frameRate, boolean withAudio) {
        startCapture(path, bitRate, frameRate, withAudio);
    }

    @Override
    public void stopCapture() {
        BrisatoVideoCapture.getInstance().stopCapture();
    }

    @Override
    public void startScreenShot(String desFilePath) {
        startScreenShot(desFilePath, null);
    }

    @Override
    public void startScreenShot(String desFilePath, NVRScreenShotListener listener) {
        // Screenshots default to usingInputBitmap false.
        startScreenShot(desFilePath, listener, false);
    }

    @Override
    public void startScreenShot(String desFilePath, NVRScreenShotListener listener, boolean usingInputBitmap) {
        // An unverified screenshot request never reaches the listener.
        if (!available) {
            Log.e("ccc", "startScreenShot failed, because verify failed !!!!");
            return ;
        }

        BrisatoVideoCapture.getInstance().startScreenShot(this, desFilePath, listener, usingInputBitmap);
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getRecordPluginId();
    }

    @Override
    void readyToExit() {

    }

    @Override
    boolean readyToInit() {
        return true;
    }

    @Override
    void verifyResult(int resultCode) {
        // The ready report is sent only when available is set after verification; a failed verify
        // sends nothing from here.
        super.verifyResult(resultCode);

        if (available) {
            serviceConnected = true;
            onServiceReady = 1;
            if (mServiceErrorListener != null) {
                for (int i = 0; i < mServiceErrorListener.size(); ++i) {
                    mServiceErrorListener.get(i).onServiceReady(BrisatoService.TYPE.VIDEO_CAPTURE, true);
                }
            }
        }
    }

    @Override
    protected void stopService() {
        // Base teardown runs first, then any running capture is stopped.
        super.stopService();
        BrisatoVideoCapture.getInstance().stopCapture();
    }
}
