package com.brisato.lib.vr.engine;

/**
 * One vertex of a distortion mesh: its screen position and a texture coordinate per colour channel.
 */
public final class DistortionBuffers {

    DistortionMesh	position;
    DistortionMesh	uvRed;

    /**
     * Texture coordinates of the green and blue channels.
     */
    DistortionMesh	uvGreen;
    DistortionMesh	uvBlue;
}
