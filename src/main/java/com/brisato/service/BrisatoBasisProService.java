/*
 * QR scanning basis service built on a CaptureScene. scanQR creates a scene with the stored
 * preview size and registers this object for decode results, which onDecodeSuccess and onMessage
 * pass to the registered QR listeners as SUCC or FAIL. Scene lifecycle calls run on the UI thread
 * when the context is an Activity, and on the caller's thread otherwise. readyToInit returns true,
 * so passing the preInit checks makes the service available. A later verify that keeps it
 * available marks it connected and reports it ready.
 */
package com.brisato.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureScene;
import com.brisato.lib.vr.verify.BrisatoPluginManager;

import java.util.ArrayList;

public class BrisatoBasisProService extends BrisatoBasisService implements CaptureScene.DecodeSuccessListener {

    private CaptureScene captureScene;

    /**
     * Zero means no size was set; scanQR applies the size only when both values are positive.
     */
    private int scanQRWidth = 0;
    private int scanQRHeight = 0;

    public BrisatoBasisProService(Context context) {
        super(context);
    }

    @Override
    void readyToExit() {

    }

    @Override
    public void destroy() {
        // The base class clears the QR listeners before the scene is torn down.
        super.destroy();

        // With an Activity context the destroy is posted to the UI thread, so it may run after
        // this method returns.
        if(mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(captureScene != null) {
                        captureScene.onDestroy();
                    }
                }
            });
        } else {
            if(captureScene != null) {
                captureScene.onDestroy();
            }
        }
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getBasisPluginId();
    }

    @Override
    boolean readyToInit() {
        return true;
    }

    @Override
    void verifyResult(int failedReason) {
        super.verifyResult(failedReason);
        // Only a verify that leaves the service available sets the ready flag to 1 and notifies
        // listeners. A failed verify stops the service without any onServiceReady call.
        if(available) {
            this.serviceConnected = true;
            onServiceReady = 1;
            if(mServiceErrorListener != null) {
                for(int i = 0; i < mServiceErrorListener.size(); i++) {
                    mServiceErrorListener.get(i).onServiceReady(TYPE.BASIS, true);
                }
            }
        }
    }

    @Override
    public void setScanQRPreviewSize(int width, int height) {
        this.scanQRWidth = width;
        this.scanQRHeight = height;
    }

    @Override
    public void scanQR(SurfaceTexture surface, int facing) {

        // Each call builds a new scene, and the one before is destroyed ahead of its onCreate so
        // its camera is free. setScanQRPreviewSize must come first for its size to apply.
        final CaptureScene lastScene = captureScene;
        captureScene = new CaptureScene(surface, mContext, facing);
        if(scanQRWidth > 0  && scanQRHeight > 0) {
            captureScene.setPreviewSize(scanQRWidth, scanQRHeight);
        }
        if(mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(lastScene != null) {
                        lastScene.onDestroy();
                    }
                    captureScene.onCreate();
                    captureScene.setDecodeSuccessListener(BrisatoBasisProService.this);
                }
            });
        } else {
            if(lastScene != null) {
                lastScene.onDestroy();
            }
            captureScene.onCreate();
            captureScene.setDecodeSuccessListener(BrisatoBasisProService.this);
        }
    }

    public void onDecodeSuccess(Result result) {
        if(mIQRCodeListener.size() == 0) {
            return;
        }

        // Listeners are iterated over a copy, so one can unregister itself during the callback
        // without breaking the loop.
        ArrayList<IQRCodeListener> iQrCodeListeners = new ArrayList<>(mIQRCodeListener);
        for(IQRCodeListener iQrCodeListener : iQrCodeListeners) {
            iQrCodeListener.onQRCode(SUCC, result.toString());
        }
    }

    public void onMessage() {
        if(mIQRCodeListener.size() == 0) {
            return;
        }

        ArrayList<IQRCodeListener> iQrCodeListeners = new ArrayList<>(mIQRCodeListener);
        for(IQRCodeListener iQrCodeListener : iQrCodeListeners) {
            // Failure carries an empty string, which the listener contract lets callers ignore.
            iQrCodeListener.onQRCode(FAIL, "");
        }
    }

    @Override
    public void onPause() {
        // Pausing before any scanQR call is a no-op because no scene exists yet.
        if(mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(captureScene != null) {
                        captureScene.onPause();
                    }
                }
            });
        } else {
            if(captureScene != null) {
                captureScene.onPause();
            }
        }

    }

    @Override
    public void onResume() {
        if(mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(captureScene != null) {
                        captureScene.onResume();
                    }
                }
            });
        } else {
            if(captureScene != null) {
                captureScene.onResume();
            }
        }
    }
}
