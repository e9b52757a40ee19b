/*
 * Carries one frame's index, a multiview flag, and left and right texture and framebuffer names.
 * MainActivity draws leftTexture and rightTexture, one per eye.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

/**
 * A drawn frame handed to native code; native code reads the fields by these names.
 */
public class StreamRenderTexture {
    public long frameIndex;
    public boolean isMulitView;
    public int leftTexture, rightTexture;
    public int leftFrameBuffer, rightFrameBuffer;
}
