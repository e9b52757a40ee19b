/*
 * Holds a native texture object's pointer: init creates it, texture returns its GL name, and
 * release frees it. NativeFFR reads the pointer field directly from the same package, so the
 * texture must stay alive while the restore uses it.
 */
package com.evvirex.cloudlarkxrkit.render;

/**
 * A texture made and owned by the app's native library, in the current EGL context.
 */
public final class NativeTexture {
    /** Native object; 0 before init and after release. */
    long nativePtr;

    /**
     * Creates the texture, an external OES one when oes is set.
     */
    public void init(boolean oes) {
        nativePtr = nativeCreate(oes);
    }

    public int texture() {
        return nativeGetTexture(nativePtr);
    }

    public void release() {
        nativeRelease(nativePtr);
        nativePtr = 0;
    }

    private static native long nativeCreate(boolean oes);

    private static native int nativeGetTexture(long nativePtr);

    private static native void nativeRelease(long nativePtr);
}
