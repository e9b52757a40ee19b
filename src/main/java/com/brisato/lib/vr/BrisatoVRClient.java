/*
 * Callbacks through which the config service reaches a client named by its package: tracker reset,
 * FPS display, power mode and loaded config.
 */
package com.brisato.lib.vr;

import com.brisato.vrconfig.NVRConfig;

/**
 * Client side of the remote config service.
 */
public interface BrisatoVRClient {
    String getClientPackageName();

    void onResetHeadTracker();

    void onFPSEnable(boolean enable);

    void onVRConfigLoaded(NVRConfig config);

    void onLowPowerMode(boolean enable);
}
