/*
 * Owns the GL objects for capture: a program that samples a 2D texture onto a quad spanning clip
 * space, and a texture of the screen size. In direct-render mode it also owns a depth renderbuffer
 * and a framebuffer around that texture. initGLInfo must run on the GL thread before any draw or
 * copy, and clearInGLThread undoes it. BrisatoGLRecorder uses getTextureId, copyScreen and
 * drawTexture.
 */
package com.brisato.lib.vr.video;

import android.opengl.GLES20;

import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.model.BrisatoShaderUtil;

import java.nio.FloatBuffer;

/**
 * Full-screen quad that draws a frame texture into the current viewport, plus a texture of the
 * screen's size. In direct-render mode the frame is rendered into that texture through an
 * offscreen framebuffer and drawn back to the screen afterwards. Its GL calls need the GL thread.
 */
public class BrisatoScreenRectangle {

    /**
     * Positions are passed through as clip coordinates, so the quad covers whatever viewport is
     * set.
     */
    private static final String VERTEX_SHADER = "attribute vec2 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord;"
            + " void main() { gl_Position = vec4(aPosition, 0, 1); vTexCoord = aTexCoord; }";
    private static final String FRAGMENT_SHADER = "precision mediump float; varying vec2 vTexCoord; uniform sampler2D sTexture;"
            + " void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }";

    /**
     * x, y, s, t per corner, as a triangle strip.
     */
    private final FloatBuffer quadBuffer = BrisatoShaderUtil.createFloatBuffer(new float[]{
            -1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f});

    private final int width;
    private final int height;
    private boolean initedGLInfo = false;
    /**
     * Fixed at initGLInfo; it decides whether the framebuffer exists and whether begin and end do
     * anything.
     */
    private boolean directRender = false;
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int textureId;
    /**
     * Zero unless directRender was true at init.
     */
    private int depthBufferId;
    private int frameBufferId;

    /**
     * @param hasCamera whether the device has a camera; nothing composites a camera picture yet.
     */
    public BrisatoScreenRectangle(boolean hasCamera, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isInitedGLInfo() {
        return initedGLInfo;
    }

    public void initGLInfo(boolean directRender) {
        this.directRender = directRender;
        program = BrisatoShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Sized to the screen from the constructor; copyScreen and endOffScreenTextureDraw use the
        // same size.
        textureId = NVRUtils.createTextureID(width, height);
        if (directRender) {
            // A depth renderbuffer, so the scene drawn offscreen keeps its depth testing.
            depthBufferId = NVRUtils.createRenderBuffer(width, height);
            frameBufferId = NVRUtils.createFrameBuffer(textureId, depthBufferId);
        }
        initedGLInfo = true;
    }

    /**
     * Sends the frame drawn from here on into the texture (direct-render mode only).
     */
    public void beginOffScreenTextureDraw() {
        if (directRender) {
            // Every draw until endOffScreenTextureDraw lands in textureId instead of the screen.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        }
    }

    /**
     * Draws the texture back onto the screen (direct-render mode only).
     */
    public void endOffScreenTextureDraw() {
        if (directRender) {
            // Returns to the default framebuffer and the full screen before the texture is drawn
            // over it.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, width, height);
            drawTexture(textureId);
        }
    }

    int getTextureId() {
        return textureId;
    }

    /**
     * Copies the bound framebuffer into the texture and returns the texture.
     */
    int copyScreen() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Copies the width by height region at the origin of the bound framebuffer into level 0 of
        // the texture.
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureId;
    }

    /**
     * Draws the 2D texture over the current viewport, without depth test or blending.
     */
    void drawTexture(int texture) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(program);
        quadBuffer.position(0);
        // The 16-byte stride is four floats per corner. Position 0 feeds x, y and position 2 feeds
        // s, t; for example, the second corner is (1, -1) with texture coordinates (1, 0).
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, quadBuffer);
        quadBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, quadBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Four strip vertices (bottom-left, bottom-right, top-left, top-right) make two triangles
        // covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        // Depth test is switched back on for the rendering that follows; blending is left off.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * Deletes the GL objects; the next capture initializes them again.
     */
    public void clearInGLThread() {
        // Guarded, so a second call, or a call before init, deletes nothing.
        if (initedGLInfo) {
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            if (directRender) {
                GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
                GLES20.glDeleteRenderbuffers(1, new int[]{depthBufferId}, 0);
            }
            initedGLInfo = false;
        }
    }
}
