package com.brisato.lib.vr.engine;

final class EyeState {

    public DistortionCoefficients projection = new DistortionCoefficients();

    public DistortionCoefficients view = new DistortionCoefficients();

    public DistortionCoefficients modelView = new DistortionCoefficients();

    public float				eyeOffset;

    /**
     * The meshes are not created here, so they stay null until assigned.
     */
    public DistortionMesh		distortionMesh;

    public DistortionMesh		distortionMeshAlt;
}
