/*
 * Reports whether a video capture succeeded or failed; no data is attached.
 */
package com.brisato.lib.vr.listener;

public interface NVRVideoCaptureListener {
    void onSuccess();

    void onFailed();
}
