/*
 * Marker service with no recognition: readyToInit reports failure, each control call does nothing,
 * the matrix getters return zero-length arrays and getParameters returns null.
 */
package com.brisato.service;

import android.content.Context;

public class BrisatoMarkerFreeService extends BrisatoMarkerService {

    public BrisatoMarkerFreeService(Context context) {
        super(context);
    }

    @Override
    void readyToExit() {
    }

    @Override
    boolean readyToInit() {
        return false;
    }

    @Override
    public void getRotAndPosMatrix(float[] rot, float[] pos) {
    }

    @Override
    public float[] getMarkerViewMatrix() {
        // A zero-length array rather than null, so callers must check its length before indexing.
        return new float[]{};
    }

    @Override
    public float[] getMarkerViewMatrix(int viewId) {
        return new float[]{};
    }

    @Override
    public float[] getProjection() {
        return new float[]{};
    }

    @Override
    public float[] getProjection(int viewId) {
        return new float[]{};
    }

    @Override
    public void setBrisatoMarkerListener(IBrisatoMarkerListener listener) {
    }

    @Override
    public void startMarkerRecognize() {
    }

    @Override
    public void stopMarkerRecognize() {
    }

    @Override
    public void setParameters(String key, String value) {
    }

    @Override
    public String getParameters(String key) {
        // Null for every key.
        return null;
    }

}
