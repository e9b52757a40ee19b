package com.brisato.lib.vr.engine;

/**
 * Holds a set of distortion meshes.
 */
public final class DistortionBuffers {

    DistortionMesh	leftMesh;
    DistortionMesh	rightMesh;

    /**
     * The timewarp meshes are kept apart from the plain per-eye meshes.
     */
    DistortionMesh	leftMeshTimewarp;
    DistortionMesh	rightMeshTimewarp;
}
