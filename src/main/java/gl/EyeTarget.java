/*
 * Keeps an off-screen render target. resize creates the GL objects on first use and reallocates
 * the texture at the new size, bind and unbind switch drawing between it and the default frame
 * buffer, and release frees both. Every call needs the GL context to be current.
 */
package gl;

import android.opengl.GLES20;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

/**
 * A frame buffer with one colour texture to render an eye into.
 */
public class EyeTarget {
    public int texture;
    public int frameBuffer;
    private final int pixelFormat;

    /** pixelFormat is GL_RGB or GL_RGBA. */
    public EyeTarget(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    /** Creates the texture and frame buffer on first use and sizes the texture. */
    public void resize(int width, int height) {
        // A zero texture means nothing has been created yet, including after release, so the next
        // resize builds new objects.
        if (texture == 0) {
            texture = EglUtils.generateTexture(GLES20.GL_TEXTURE_2D);
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBuffer = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Null data allocates storage with undefined contents. OpenGL ES 2.0 needs the internal
        // and source formats to match, which is why pixelFormat is passed twice.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        bind();
        // The attachment applies to the currently bound frame buffer, which is why bind comes
        // before it.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        unbind();
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Deletes both; safe to call again. */
    public void release() {
        // GL ignores the name 0, so a repeated call deletes nothing.
        GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        frameBuffer = 0;
        texture = 0;
    }
}
