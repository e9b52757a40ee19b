/*
 * Three named choices; EngineMode.trackerType defaults to NVR.
 */
package com.brisato.lib.vr;

/**
 * Head tracker used in Cardboard mode: the native tracker, the Cardboard SDK's own tracker, or the
 * external data provider.
 */
public enum TRACKER {
    NVR, ORIGIN, ALDERO
}
