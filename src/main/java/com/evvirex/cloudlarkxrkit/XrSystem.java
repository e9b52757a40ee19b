/*
 * Holds loading-screen settings in static fields. The host assigns them directly and the kit reads
 * them through the getters; they are shared across the process, with no synchronization.
 */
package com.evvirex.cloudlarkxrkit;

import android.graphics.Bitmap;

/**
 * Streaming kit settings set by the host.
 */
public final class XrSystem {
    /** Loading screen background; null draws none. */
    public static Bitmap bgBitmap;
    /** 0 lies outside the loading screen's accepted ranges, so it then uses its own scales. */
    public static float loadingCenterScale;
    public static float loadingFooterScale;

    public static Bitmap getBgBitmap() {
        return bgBitmap;
    }

    public static float getLoadingCenterScale() {
        return loadingCenterScale;
    }

    public static float getLoadingFooterScale() {
        return loadingFooterScale;
    }
}
