/*
 * Gesture service variant with no gesture engine: readyToInit reports failure and the exit and
 * verify hooks do nothing, so the inherited defaults (version -1, disabled, no listeners) stay in
 * effect.
 */
package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

/**
 * 
 * <b>概述</b><br>
 * BrisatoGestureFreeService 免费版手势服务<br>
 * <b>功能</b><br>
 * 不提供手势功能<br>
 */
public class BrisatoGestureFreeService extends BrisatoGestureService {
    public BrisatoGestureFreeService(Context context) {
        super(context);
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getGesturePluginId();
    }

    @Override
    void readyToExit() {
        
    }

    @Override
    boolean readyToInit() {
        return false;
    }

    @Override
    void verifyResult(int resultCode) {
        
    }

}
