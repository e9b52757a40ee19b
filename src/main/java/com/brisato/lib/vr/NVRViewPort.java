/*
 * Public mutable holder for an origin and size; setViewport overwrites all four values together,
 * without validation.
 */
package com.brisato.lib.vr;

/**
 * A viewport rectangle in pixels.
 */
public class NVRViewPort {
    public int x;
    public int y;
    public int width;
    public int height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
