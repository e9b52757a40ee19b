/*
 * Offers public reset, lock and unlock tracker methods, each with an empty body.
 */
package com.brisato.lib.vr.engine;

public class NVRNativeApi {
    public final void resetTracker() {
    }

    public final void lockTracker() {
    }

    public final void unlockTracker() {
    }

    private native void lockTracker(long handle);

    private native void unlockTracker(long handle);

    private native void resetTracker(long handle);
}
