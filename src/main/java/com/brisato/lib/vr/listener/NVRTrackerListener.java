/*
 * Reports a reset trigger, with a flag telling whether it was intercepted.
 */
package com.brisato.lib.vr.listener;

public interface NVRTrackerListener {
    void onResetTrigger(boolean intercepted);
}
