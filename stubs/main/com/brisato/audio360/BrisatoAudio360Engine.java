/*
 * Stand-in for the spatial audio engine, which is not part of this project: it only reports
 * whether the engine is enabled. No engine runs here, so it is off.
 */
package com.brisato.audio360;

public class BrisatoAudio360Engine {
    public static boolean isFBEngineEnabled() {
        return false;
    }
}
