/*
 * Stand-in for the Cardboard SDK's Viewport: a rectangle in pixels.
 */
package com.google.vrtoolkit.cardboard;

public class Viewport {
    public int x;
    public int y;
    public int width;
    public int height;
}
