/*
 * Reordering the constants would change the values passed to native code.
 */
package com.brisato.lib.vr;

/**
 * Tracker lock state; the order gives the native values 0, 1 and 2.
 */
public enum TRACKER_LOCK_STATE {
    LOCK_NONE, LOCK_FRONT, LOCK_CURRENT
}
