/*
 * Keeps one global set of matrices that all callers share without locking, so use it from one GL
 * thread. All arrays start zero-filled, so every product stays all zeros until setInitStack,
 * setCamera and setProjectFrustum have run. Per object, callers push, translate or scale, fetch
 * the final matrix for the draw, then pop. getFinalMatrix can swap in a separate view and an
 * optional head matrix, while getFinalMatrixOrigin always uses the camera.
 */
package com.brisato.lib.vr.model;

import android.opengl.Matrix;

/**
 * Static matrix stack for the SDK's own GL drawing: MVP = projection × view × (head) × model.
 */
public class BrisatoMatrixState {

    private static final float[] projMatrix = new float[16];
    private static final float[] cameraMatrix = new float[16];
    private static final float[] viewMatrix = new float[16];
    private static final float[] headMatrix = new float[16];
    private static final float[] currMatrix = new float[16];
    private static final float[] mvpMatrix = new float[16];
    private static final float[] tempMatrix = new float[16];
    /**
     * Holds at most 10 saved model matrices; an 11th push, or a pop with nothing pushed, throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final float[][] stack = new float[10][16];
    /**
     * -1 means empty; otherwise it indexes the most recently pushed slot.
     */
    private static int stackTop = -1;

    /**
     * Resets the model matrix, the head matrix and the stack.
     */
    public static void setInitStack() {
        // Must run before translate or scale, because a zero-filled currMatrix would stay zero.
        Matrix.setIdentityM(currMatrix, 0);
        Matrix.setIdentityM(headMatrix, 0);
        stackTop = -1;
    }

    /**
     * Sets the camera (eye, center, up); it is also the view until copyMVMatrix replaces it.
     */
    public static void setCamera(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                                 float upX, float upY, float upZ) {
        Matrix.setLookAtM(cameraMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
        // Overwrites any view copied in earlier, so when both are used, call copyMVMatrix after
        // setCamera.
        System.arraycopy(cameraMatrix, 0, viewMatrix, 0, 16);
    }

    public static float[] getCamera() {
        // Returns the live array: writing to it changes the camera used by getFinalMatrixOrigin
        // but not the view already copied.
        return cameraMatrix;
    }

    public static void setProjectFrustum(float[] proj) {
        // Copies 16 floats from index 0, so proj needs at least 16 elements.
        System.arraycopy(proj, 0, projMatrix, 0, 16);
    }

    /**
     * Replaces the view matrix.
     */
    public static void copyMVMatrix(float[] view) {
        System.arraycopy(view, 0, viewMatrix, 0, 16);
    }

    public static void setHeadTrackerMatrix(float[] head) {
        System.arraycopy(head, 0, headMatrix, 0, 16);
    }

    public static void pushMatrix() {
        // Increments first, then copies, so the first push fills slot 0.
        System.arraycopy(currMatrix, 0, stack[++stackTop], 0, 16);
    }

    public static void popMatrix() {
        // Copies first, then decrements, restoring the most recent push.
        System.arraycopy(stack[stackTop--], 0, currMatrix, 0, 16);
    }

    public static void translate(float x, float y, float z) {
        // Post-multiplies, so transforms act in object space: translate followed by scale scales
        // the object before moving it.
        Matrix.translateM(currMatrix, 0, x, y, z);
    }

    public static void scale(float x, float y, float z) {
        Matrix.scaleM(currMatrix, 0, x, y, z);
    }

    /**
     * Projection × view × (head matrix if followHead) × model. The array is reused by every call.
     */
    public static float[] getFinalMatrix(boolean followHead) {
        // tempMatrix now holds P×V; with followHead it becomes P×V×H before the model matrix is
        // applied.
        Matrix.multiplyMM(tempMatrix, 0, projMatrix, 0, viewMatrix, 0);
        if (followHead) {
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, headMatrix, 0);
            // multiplyMM's result must not overlap its inputs, so the product goes through
            // mvpMatrix and is copied back.
            System.arraycopy(mvpMatrix, 0, tempMatrix, 0, 16);
        }
        Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, currMatrix, 0);
        return mvpMatrix;
    }

    /**
     * Projection × camera × model, ignoring the view set by copyMVMatrix.
     */
    public static float[] getFinalMatrixOrigin() {
        // Computes P × (C × M), the same shape as getFinalMatrix without the head matrix.
        Matrix.multiplyMM(tempMatrix, 0, cameraMatrix, 0, currMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, tempMatrix, 0);
        return mvpMatrix;
    }
}
