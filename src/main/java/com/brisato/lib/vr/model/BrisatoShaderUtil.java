/*
 * Builds the GL inputs for the SDK's drawing code. It makes direct, native-order vertex and index
 * buffers from Java arrays. It also compiles two shaders through NVRUtils.loadGLShader and links
 * them into a program here, with 0 standing for any failure.
 */
package com.brisato.lib.vr.model;

import android.opengl.GLES20;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Buffers and shader programs for the SDK's GL drawing.
 */
public class BrisatoShaderUtil {

    /**
     * A direct, native-order buffer holding data, at position 0.
     */
    public static FloatBuffer createFloatBuffer(float[] data) {
        // Four bytes per float. Direct memory in native byte order is the layout GL entry points
        // read when given a Buffer.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data);
        // put leaves the position at data.length, and GL reads from the current position, so the
        // buffer is rewound.
        buffer.position(0);
        return buffer;
    }

    public static ShortBuffer createShortBuffer(short[] data) {
        // Two bytes per short, with the same direct native layout and rewind as createFloatBuffer.
        ShortBuffer buffer = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    /**
     * Compiles and links the two shaders; 0 when either fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = NVRUtils.loadGLShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = NVRUtils.loadGLShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // A 0 from either compile returns here, before any program object is created.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Shaders still attached to a program are only flagged for deletion; GL frees them with
        // the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link logs the info log and deletes the program, so callers only ever get 0 or a
        // linked program.
        if (linked[0] != GLES20.GL_TRUE) {
            NVRLog.e("Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
