/*
 * Wraps a native restore object held by its pointer. init creates it from a NativeTexture's native
 * object, initDataNative prepares its GL data, render runs it, texture reports the output, and
 * release frees it. The input texture must be initialised first, and the GL steps need the same
 * EGL context current.
 */
package com.evvirex.cloudlarkxrkit.render;

/**
 * Foveated-frame restore in the app's native library: renders a foveated decoder frame from a
 * NativeTexture back to a full-resolution ordinary 2D texture.
 */
public final class NativeFFR {
    private long nativePtr;

    public void init(NativeTexture input) {
        // Reads input.nativePtr directly, so input.init must have run before this.
        nativePtr = nativeCreate(input.nativePtr);
    }

    /**
     * Sets up the native restore data (shaders, meshes, output texture) in the current EGL context.
     */
    public void initDataNative() {
        nativeInitData(nativePtr);
    }

    public void render() {
        nativeRender(nativePtr);
    }

    /** The restored output texture. */
    public int texture() {
        return nativeGetTexture(nativePtr);
    }

    public void release() {
        nativeRelease(nativePtr);
        // Zeroed so the field no longer points at the freed object.
        nativePtr = 0;
    }

    private static native long nativeCreate(long inputPtr);

    private static native void nativeInitData(long nativePtr);

    private static native void nativeRender(long nativePtr);

    private static native int nativeGetTexture(long nativePtr);

    private static native void nativeRelease(long nativePtr);
}
