/*
 * Stub basis service whose verify plugin id is the basis plugin id; readyToInit returns false so
 * preInit leaves it unavailable, and the QR scanning and lifecycle calls do nothing.
 */
package com.brisato.service;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

public class BrisatoBasisFreeService extends BrisatoBasisService {

    public BrisatoBasisFreeService(Context context) {
        super(context);
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getBasisPluginId();
    }

    @Override
    void readyToExit() {

    }

    @Override
    boolean readyToInit() {
        return false;
    }

    @Override
    public void setScanQRPreviewSize(int width, int height) {
    }

    @Override
    public void scanQR(SurfaceTexture surface, int facing) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

}
