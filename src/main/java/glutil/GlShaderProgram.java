/*
 * Exposes the custom vertex shader constructor publicly and adds a drawTexture that takes an MVP
 * matrix.
 */
package glutil;

import java.nio.FloatBuffer;

/**
 * gl.GlShaderProgram under this package's name, drawing 2D textures with the caller's vertex shader.
 */
public class GlShaderProgram extends gl.GlShaderProgram {

    public GlShaderProgram(String vertexShader) {
        super(vertexShader);
    }

    /**
     * This is an overload, not an override. The inherited drawTexture without mvp remains and
     * still draws with the identity.
     */
    public void drawTexture(int texture, float[] mvp, float[] texMatrix, float alpha, int frameWidth, int frameHeight,
                            int viewportX, int viewportY, int viewportWidth, int viewportHeight, FloatBuffer texCoords) {
        drawTexture2D(texture, mvp, texMatrix, alpha, frameWidth, frameHeight,
                viewportX, viewportY, viewportWidth, viewportHeight, texCoords);
    }
}
