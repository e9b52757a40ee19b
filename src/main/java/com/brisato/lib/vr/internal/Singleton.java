/*
 * Holds one instance created when the class loads; getInstance returns it.
 */
package com.brisato.lib.vr.internal;

public final class Singleton {
    private static Singleton instance = new Singleton();

    private Singleton() {
    }

    public static Singleton getInstance() {
        return instance;
    }
}
