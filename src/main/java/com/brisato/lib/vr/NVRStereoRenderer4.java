/*
 * Adds two callbacks, each receiving the GL10 handle, alongside the per-eye draw of the stereo
 * renderer.
 */
package com.brisato.lib.vr;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that also gets the raw frame when rendering directly to the screen.
 */
public interface NVRStereoRenderer4 extends NVRStereoRenderer {
    void onDrawFrame(GL10 gl);

    void onGL10(GL10 gl);
}
