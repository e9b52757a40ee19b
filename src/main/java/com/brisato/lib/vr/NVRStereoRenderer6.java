package com.brisato.lib.vr;

/**
 * Renderer that supplies the pose submitted with each frame.
 */
public interface NVRStereoRenderer6 extends NVRStereoRenderer5{

    /**
     * @return the pose matrix submitted with the frame
     */
    public float[] onSubmitFramePose();
}
