/*
 * Holds one immutable piece of controller-model config text; the two constants name which model
 * kind was requested.
 */
package com.brisato.api;

/**
 * Controller-model config text read from the core library for one model kind.
 */
public class ControllerConfig {
    public static final int CONFIG_TYPE_STUDIO = 1;
    public static final int CONFIG_TYPE_UNITY = 2;

    public final String data;

    public ControllerConfig(String data) {
        this.data = data;
    }
}
