/*
 * Satisfies the BrisatoRecordService API while performing no capture, and checks against the same
 * record plugin id as BrisatoRecordProService.
 */
package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;
import com.brisato.lib.vr.verify.BrisatoPluginManager;

/**
 * Record service whose capture and screenshot calls do nothing. readyToInit returns false. Unlike
 * BrisatoRecordProService, verifyResult neither calls the base implementation nor sets the ready
 * flags or notifies listeners.
 */
public class BrisatoRecordFreeService extends BrisatoRecordService {
    public BrisatoRecordFreeService(Context context) {
        super(context);
    }

    /**
     * None of the capture overloads forward to each other or start anything, and no
     * NVRVideoCaptureListener passed in is ever called, so a caller waiting for success or failure
     * hears nothing.
     */
    @Override
    public void startCapture(String path, boolean withAudio) {

    }

    @Override
    public void startCapture(String path) {

    }

    @Override
    public void startCapture(String path, int frameRate) {

    }

    @Override
    public void startCapture(String path, int bitRate, int frameRate) {

    }

    @Override
    public void startCapture(String path, int bitRate, int frameRate, boolean withAudio) {

    }

    @Override
    public void startCapture(NVRVideoCaptureListener captureListener, String path, int frameRate) {

    }

    @Override
    public void startCapture(NVRVideoCaptureListener captureListener, String path, int bitRate, int frameRate) {

    }

    @Override
    public void startCapture(NVRVideoCaptureListener captureListener, String path, int frameRate, boolean withAudio) {

    }

    @Override
    public void startCapture(NVRVideoCaptureListener captureListener, String path, int bitRate, int frameRate, boolean withAudio) {

    }

    @Override
    public void startCapture(String path, int frameRate, boolean withAudio) {

    }

    @Override
    public void stopCapture() {

    }

    /**
     * Screenshot requests are likewise dropped and the NVRScreenShotListener is never invoked.
     */
    @Override
    public void startScreenShot(String path) {

    }

    @Override
    public void startScreenShot(String desFilePath, NVRScreenShotListener listener) {

    }

    @Override
    public void startScreenShot(String desFilePath, NVRScreenShotListener listener, boolean doNow) {

    }

    /**
     * Same plugin id as BrisatoRecordProService, so both services verify against one plugin.
     */
    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getRecordPluginId();
    }

    /**
     * Nothing is ever started here, so exit has nothing to release.
     */
    @Override
    void readyToExit() {

    }

    @Override
    boolean readyToInit() {
        return false;
    }

    @Override
    void verifyResult(int resultCode){

    }
}
