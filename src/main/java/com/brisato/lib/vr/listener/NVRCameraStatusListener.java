/*
 * Two callbacks reporting the camera changing between busy and idle.
 */
package com.brisato.lib.vr.listener;

public interface NVRCameraStatusListener {
    void cameraBusy();

    void cameraIdle();
}
