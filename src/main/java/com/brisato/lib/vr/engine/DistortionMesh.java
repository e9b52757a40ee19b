/*
 * An immutable 2-D point; both coordinates are fixed at construction.
 */
package com.brisato.lib.vr.engine;

/**
 * A 2-D point of a distortion mesh.
 */
final class DistortionMesh {
    final float x;
    final float y;

    DistortionMesh(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
