/*
 * A single process-wide static flag, true until cleared, with no synchronization.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

/**
 * Render switch read by the native library; VrThread turns it off.
 */
public final class RenderConfig {
    public static boolean enabled = true;
}
