/*
 * Stand-in for the Cardboard SDK's CardboardViewApi: the view implementation's interface.
 */
package com.google.vrtoolkit.cardboard;

import android.opengl.GLSurfaceView;

public interface CardboardViewApi {
    GLSurfaceView.Renderer setRenderer(CardboardView.StereoRenderer renderer);

    void resetHeadTracker();

    CardboardDeviceParams getCardboardDeviceParams();

    void updateCardboardDeviceParams(CardboardDeviceParams params);

    void setElectronicDisplayStabilizationEnabled(boolean enabled);

    void setGyroBiasEstimationEnabled(boolean enabled);

    void setNeckModelEnabled(boolean enabled);

    void setChromaticAberrationCorrectionEnabled(boolean enabled);

    void setLowLatencyModeEnabled(boolean enabled);

    void setDistortionCorrectionEnabled(boolean enabled);

    boolean getDistortionCorrectionEnabled();

    void setAlignmentMarkerEnabled(boolean enabled);

    boolean getAlignmentMarkerEnabled();

    void setSettingsButtonEnabled(boolean enabled);

    void setRestoreGLStateEnabled(boolean enabled);

    void setVRModeEnabled(boolean enabled);

    boolean getVRMode();

    void onPause();

    void onResume();

    void onDetachedFromWindow();
}
