/*
 * Each mode carries an explicit int code, 0 or 1, read through getValue and independent of
 * declaration order.
 */
package com.brisato.lib.vr;

/**
 * Tracking with rotation only (3DOF) or with position (6DOF).
 */
public enum TrackerMode {
    ROTATION(0), POSITION(1);

    private final int value;

    TrackerMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
