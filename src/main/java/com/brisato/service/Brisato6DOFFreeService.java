/*
 * A Brisato6DOFService that reports the ValsaTra plugin id for verification and does nothing else:
 * readyToInit returns false and the lifecycle and result methods have empty bodies.
 */
package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

public class Brisato6DOFFreeService extends Brisato6DOFService {
    public Brisato6DOFFreeService(Context context) {
        super(context);
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getValsaTraPluginId();
    }

    @Override
    boolean readyToInit() {
        return false;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    void readyToExit() {

    }

    @Override
    void verifyResult(int result) {

    }

    @Override
    public void reset() {

    }
}
