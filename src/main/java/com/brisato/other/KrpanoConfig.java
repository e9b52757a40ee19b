/*
 * Holds a set of public display settings as plain fields, and print writes each one as a labelled
 * line to the debug log.
 */
package com.brisato.other;

import com.brisato.lib.vr.BrisatoVR;

public class KrpanoConfig {
    public float screenSize;
    public float ipd;
    public float fov;
    public float distortion;
    public String distortion2;
    public float caCorrection;
    public int vignette;
    public int overlap;

    public void print(){
        // One line per field in declaration order; a null distortion2 is written as the text null.
        StringBuffer sb = new StringBuffer("KrpanoConfig :\n");
        sb.append("screen size ").append(screenSize).append("\n");
        sb.append("ipd ").append(ipd).append("\n");
        sb.append("fov ").append(fov).append("\n");
        sb.append("distortion ").append(distortion).append("\n");
        sb.append("distortion2 ").append(distortion2).append("\n");
        sb.append("caCorrection ").append(caCorrection).append("\n");
        sb.append("vignette ").append(vignette).append("\n");
        sb.append("overlap ").append(overlap).append("\n");

        BrisatoVR.logDebug(sb.toString());
    }
}
