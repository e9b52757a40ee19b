/*
 * Package-private steps of a distortion pass: begin, bind an eye and a frame, set a point depth,
 * and apply an NVRConfig.
 */
package com.brisato.lib.vr.engine;

import com.brisato.lib.vr.NVREye;
import com.brisato.vrconfig.NVRConfig;

/**
 * Draws eye frames through the lens distortion onto the screen.
 */
interface DistortionRenderer {
    void beginDistort();

    void bindEye(NVREye eye);

    void bindFrame(FrameData frame);

    void setPointZ(float z);

    void setConfig(NVRConfig config);
}
