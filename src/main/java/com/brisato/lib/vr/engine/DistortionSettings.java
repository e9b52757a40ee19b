/*
 * Supplies the distortion renderer with its config and the distortion, point and timewarp switches
 * it reads each draw.
 */
package com.brisato.lib.vr.engine;

import com.brisato.vrconfig.NVRConfig;

public interface DistortionSettings {
    boolean isEnableDistort();
    boolean isEnablePoint();
    boolean isUseTimewarp();
    NVRConfig getConfig();
}
