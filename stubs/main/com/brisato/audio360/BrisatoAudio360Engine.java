/*
 * Stand-in for the spatial audio engine, which is not part of this project: it only reports
 * whether the engine is enabled. No engine runs here, so it is off unless a test turns it on.
 */
package com.brisato.audio360;

public class BrisatoAudio360Engine {
    private static boolean fbEngineEnabled = false;

    public static boolean isFBEngineEnabled() {
        return fbEngineEnabled;
    }

    public static void setFBEngineEnabled(boolean enabled) {
        fbEngineEnabled = enabled;
    }
}
