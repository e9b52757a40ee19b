/*
 * Adds a callback that receives an array of NVREye objects in one call.
 */
package com.brisato.lib.vr;

/**
 * Renderer that draws both eyes in one multiview call.
 */
public interface NVRStereoRenderer2 extends NVRStereoRenderer {
    void onDrawMultiView(NVREye[] eyes);
}
