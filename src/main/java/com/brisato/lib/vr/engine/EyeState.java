package com.brisato.lib.vr.engine;

final class EyeState {

    public DistortionCoefficients red = new DistortionCoefficients();

    public DistortionCoefficients green = new DistortionCoefficients();

    public DistortionCoefficients blue = new DistortionCoefficients();

    public float				meshScale;

    /**
     * These points are not created here, so they stay null until assigned.
     */
    public DistortionMesh		lensCenter;

    public DistortionMesh		screenOffset;
}
