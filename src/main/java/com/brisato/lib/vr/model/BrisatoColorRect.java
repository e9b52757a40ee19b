/*
 * Empty class whose only member is a constructor that takes a Context.
 */
package com.brisato.lib.vr.model;

import android.content.Context;

/**
 * Coloured rectangle of the Cardboard path; it is built but nothing draws it.
 */
public class BrisatoColorRect {

    public BrisatoColorRect(Context context) {
    }
}
