package com.brisato.lib.vr;

/**
 * This interface is used to draw vr overlay
 */
public interface NVRStereoRenderer5 extends NVRStereoRenderer2 {


    /**
     * Extends the stereo renderer with a callback for drawing overlay UI.
     */
    void onDrawOverlayUI();

}
