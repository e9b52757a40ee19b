/*
 * Adds to the base renderer callbacks one draw callback that receives an NVREye.
 */
package com.brisato.lib.vr;

/**
 * Renderer that draws each eye.
 */
public interface NVRStereoRenderer extends NVRRenderer {
    void onDrawEye(NVREye eye);
}
