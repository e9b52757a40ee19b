/*
 * Keeps one linked program per sampler type, 2D and external OES. Both use the same vertex shader,
 * with fragment shaders that differ only in the sampler declaration. Each public draw method picks
 * its program, building it lazily, and hands the shared draw step the program, texture target and
 * matrices. draw sets the uniforms, binds the texture to unit 0, feeds the quad and its
 * coordinates as attributes 0 and 1, and then undoes its bindings.
 */
package gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a texture on a quad that fills the viewport: the corners go through an MVP matrix, the
 * texture coordinates through a texture matrix, and the colour is scaled by alpha. The programs
 * are built on first use, in the current GL context. The frame size arguments are not needed by
 * this drawer. Also reached as glutil.GlShaderProgram.
 */
public class GlShaderProgram {
    /**
     * in_tc is fed two floats per vertex, so z and w take their defaults of 0 and 1, and the
     * translation column of the texture matrix applies.
     */
    private static final String VERTEX_SHADER =
            "varying vec2 tc;\n" +
            "attribute vec4 in_pos;\n" +
            "attribute vec4 in_tc;\n" +
            "uniform mat4 tex_mat;\n" +
            "uniform mat4 proj_mat;\n" +
            "void main() {\n" +
            "  gl_Position = proj_mat * in_pos;\n" +
            "  tc = (tex_mat * in_tc).xy;\n" +
            "}\n";
    private static final String FRAGMENT_HEAD = "precision mediump float;\nvarying vec2 tc;\nuniform float alpha;\n";
    /**
     * All four channels, alpha included, are scaled, so an alpha of 0.5 halves both colour and
     * opacity.
     */
    private static final String FRAGMENT_MAIN = "void main() {\n  gl_FragColor = texture2D(tex, tc) * alpha;\n}\n";
    private static final String FRAGMENT_2D = FRAGMENT_HEAD + "uniform sampler2D tex;\n" + FRAGMENT_MAIN;
    /**
     * The #extension line must come before all other code in the shader, so it leads the source.
     */
    private static final String FRAGMENT_OES = "#extension GL_OES_EGL_image_external : require\n"
            + FRAGMENT_HEAD + "uniform samplerExternalOES tex;\n" + FRAGMENT_MAIN;
    /**
     * Attribute slots are fixed with glBindAttribLocation before linking, so draw needs no lookup.
     */
    private static final int POS = 0;
    private static final int TC = 1;
    /**
     * Corners are in triangle-strip order: bottom-left, bottom-right, top-left, top-right. This
     * gives two triangles that cover clip space from -1 to 1.
     */
    private static final FloatBuffer QUAD = BufferUtils.toFloatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * Same order as QUAD, mapping each corner to the matching texture corner from 0 to 1.
     */
    private static final FloatBuffer FULL_TEX_COORDS = BufferUtils.toFloatBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
    /**
     * Column-major 4x4 identity.
     */
    private static final float[] IDENTITY = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};

    private final String vertexShader;
    /**
     * Zero until built. release sets it back to 0 so the next draw rebuilds it.
     */
    private int program2d;
    private int programOes;

    public GlShaderProgram() {
        this(VERTEX_SHADER);
    }

    /** The vertex shader must use in_pos, in_tc, proj_mat, tex_mat and pass tc on. */
    protected GlShaderProgram(String vertexShader) {
        this.vertexShader = vertexShader;
    }

    /** Draws a 2D texture with an identity MVP. texCoords null covers the whole texture. */
    public void drawTexture(int texture, float[] texMatrix, float alpha, int frameWidth, int frameHeight,
                            int viewportX, int viewportY, int viewportWidth, int viewportHeight, FloatBuffer texCoords) {
        // texMatrix still applies; only the MVP is fixed.
        drawTexture2D(texture, IDENTITY, texMatrix, alpha, frameWidth, frameHeight,
                viewportX, viewportY, viewportWidth, viewportHeight, texCoords);
    }

    /** Draws an external OES texture, such as decoder output. */
    public void drawTextureOes(int texture, float[] mvp, float[] texMatrix, float alpha, int frameWidth, int frameHeight,
                               int viewportX, int viewportY, int viewportWidth, int viewportHeight, FloatBuffer texCoords) {
        if (programOes == 0) {
            programOes = createProgram(FRAGMENT_OES);
        }
        draw(programOes, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture, mvp, texMatrix, alpha,
                viewportX, viewportY, viewportWidth, viewportHeight, texCoords);
    }

    /** Draws a 2D texture. */
    public void drawTexture2D(int texture, float[] mvp, float[] texMatrix, float alpha, int frameWidth, int frameHeight,
                              int viewportX, int viewportY, int viewportWidth, int viewportHeight, FloatBuffer texCoords) {
        if (program2d == 0) {
            program2d = createProgram(FRAGMENT_2D);
        }
        draw(program2d, GLES20.GL_TEXTURE_2D, texture, mvp, texMatrix, alpha,
                viewportX, viewportY, viewportWidth, viewportHeight, texCoords);
    }

    /** Deletes the programs; drawing again builds new ones. */
    public void release() {
        GLES20.glDeleteProgram(program2d);
        GLES20.glDeleteProgram(programOes);
        program2d = 0;
        programOes = 0;
    }

    private void draw(int program, int target, int texture, float[] mvp, float[] texMatrix, float alpha,
                      int viewportX, int viewportY, int viewportWidth, int viewportHeight, FloatBuffer texCoords) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "proj_mat"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "tex_mat"), 1, false, texMatrix, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "alpha"), alpha);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The sampler uniform is never set, so it keeps its default of unit 0, which is why the
        // texture is bound on GL_TEXTURE0.
        GLES20.glBindTexture(target, texture);
        GLES20.glEnableVertexAttribArray(POS);
        GLES20.glVertexAttribPointer(POS, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glEnableVertexAttribArray(TC);
        // Caller coordinates must hold eight floats in QUAD's corner order.
        GLES20.glVertexAttribPointer(TC, 2, GLES20.GL_FLOAT, false, 0, texCoords != null ? texCoords : FULL_TEX_COORDS);
        // The viewport stays as set here after the draw.
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays and unbinding restores state, so later GL code does not read this
        // drawer's client-side buffers.
        GLES20.glDisableVertexAttribArray(POS);
        GLES20.glDisableVertexAttribArray(TC);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    private int createProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        // Attribute locations take effect at link time, so they are bound before glLinkProgram.
        GLES20.glBindAttribLocation(program, POS, "in_pos");
        GLES20.glBindAttribLocation(program, TC, "in_tc");
        GLES20.glLinkProgram(program);
        // Attached shaders are only marked for deletion and are freed together with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A shader that failed to compile makes linking fail, so its error also surfaces here.
        if (linked[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("Shader program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
