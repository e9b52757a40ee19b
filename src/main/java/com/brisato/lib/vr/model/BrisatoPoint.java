/*
 * Compiles one shader program when constructed. Each draw builds an MVP from the shared
 * BrisatoMatrixState matrices, sizes the point from the current viewport height and draws a single
 * vertex. The colour lives in fields and is uploaded on every draw, so setColor takes effect on
 * the next one. draw leaves no program bound and the position array disabled.
 */
package com.brisato.lib.vr.model;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Gaze reticle drawn as one GL point at the origin of the current BrisatoMatrixState model matrix.
 * Needs a current GL context when built and drawn.
 */
public class BrisatoPoint {

    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix; uniform float uSize; attribute vec3 aPosition;"
            + " void main() { gl_Position = uMVPMatrix * vec4(aPosition, 1); gl_PointSize = uSize; }";
    private static final String FRAGMENT_SHADER = "precision mediump float; uniform vec3 uColor;"
            + " void main() { gl_FragColor = vec4(uColor, 1); }";

    /**
     * Holds one vertex of three floats, so the stride below is 12 bytes.
     */
    private final FloatBuffer vertexBuffer = BrisatoShaderUtil.createFloatBuffer(new float[]{0f, 0f, 0f});
    private final int program;
    private final int positionHandle;
    private final int mvpMatrixHandle;
    private final int sizeHandle;
    private final int colorHandle;
    private final int[] viewport = new int[4];
    private float r = 1f, g = 1f, b = 1f;

    public BrisatoPoint() {
        program = BrisatoShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        sizeHandle = GLES20.glGetUniformLocation(program, "uSize");
        colorHandle = GLES20.glGetUniformLocation(program, "uColor");
    }

    public void setColor(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /**
     * @param size point diameter as a fraction of the viewport height.
     */
    public void draw(float size) {
        // Reads the viewport on every draw so the size follows per-eye viewports; size 0.02 with a
        // height of 1080 gives a 21.6-pixel point.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glUseProgram(program);
        // false leaves out the head matrix, so the point follows only projection, view and model.
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, BrisatoMatrixState.getFinalMatrix(false), 0);
        // The GL implementation clamps gl_PointSize to its supported range, so very large sizes
        // stop growing.
        GLES20.glUniform1f(sizeHandle, size * viewport[3]);
        GLES20.glUniform3f(colorHandle, r, g, b);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        // Disabling the array and unbinding the program keeps this draw's state from carrying into
        // later rendering.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glUseProgram(0);
    }
}
