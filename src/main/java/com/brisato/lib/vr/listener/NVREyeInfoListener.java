/*
 * Per-eye updates of projection, view and frustum arrays, with the eye given as an int index.
 */
package com.brisato.lib.vr.listener;

public interface NVREyeInfoListener {
    void onProjectionUpdate(int eye, float[] projection);

    void onViewUpdate(int eye, float[] view);

    void onFurstumUpdate(int eye, float[] frustum);
}
