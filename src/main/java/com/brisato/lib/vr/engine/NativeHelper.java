/*
 * Declares JNI entry points into a native rendering service. initNativeService takes a Surface, a
 * float config array and an int camera array, and returns a long handle. Every other native method
 * here takes that handle as its first argument, so it must be obtained first, and
 * shutdownNativeService receives it at the end. All members are private, so Java callers reach
 * them only from inside this class.
 */
package com.brisato.lib.vr.engine;

import android.view.Surface;

final class NativeHelper {
    /**
     * Returns the handle that every other native method in this class takes as nativePtr.
     */
    private native long initNativeService(Surface surface, float[] config, int[] camera);

    private native void shutdownNativeService(long nativePtr);

    /**
     * Switches such as enable are passed as ints rather than booleans.
     */
    private native void enableFPSNative(long nativePtr, int enable);

    private native void onPauseNative(long nativePtr);

    private native void onResumeNative(long nativePtr);

    private native void setGPUPerformanceLevelNative(long nativePtr, int level);

    private native void setCPUPerformanceLevelNative(long nativePtr, int level);

    private native int[] getColorBufferList(long nativePtr);

    private native int startDrawEye(long nativePtr, int type);

    private native void stopDrawEye(long nativePtr, int type);

    private native void finishDraw(long nativePtr);

    private native void waitDrawSignal(long nativePtr);

    private native String getDAT(long nativePtr);

    private native void initChecker(long nativePtr);

    private native void checkEyeState(long nativePtr, int type);

    private native void swapBuffer(long nativePtr);

    private native void updateConfig(long nativePtr, float[] values);

    /**
     * Takes separate left and right values in a single call.
     */
    private native void setPointZNative(long nativePtr, float leftZ, float rightZ);

    private native void setEnablePointNative(long nativePtr, int enable);

    private native void initFBORendering(long nativePtr);

    private native void initDTRRendering(long nativePtr, byte[] bytes);

    /**
     * Returns 0 without calling any native code.
     */
    private int initEnv() {
        return 0;
    }

    private native float[] startDTR(long nativePtr);

    private native void stopDTR(long nativePtr);

    private native void waitDTRHSignal(long nativePtr, long timeout);

    private native int doDTR(long nativePtr);

    private native void setDTRLevel(long nativePtr, int level);

    private native void setDTRRenderMode(long nativePtr, int mode);

    private native void updateDTRRotation(long nativePtr, float[] rotation);

    private native void setProjection(long nativePtr, float[] leftProjection, float[] rightProjection);

    private native int waitDTR(long nativePtr);

    private native void waitDTRSignal(long nativePtr);

    private native int preDraw(long nativePtr, float[] eye);

    private native void setEnableDistortion(long nativePtr, int enable);
}
