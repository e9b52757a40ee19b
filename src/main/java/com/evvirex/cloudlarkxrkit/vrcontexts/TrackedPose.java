/*
 * Each component is a separate public float; only rw has a nonzero default.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

/**
 * Head position and rotation quaternion of a frame, filled by native code; identity by default.
 */
public class TrackedPose {
    public float px, py, pz;
    public float rx, ry, rz, rw = 1f;
}
