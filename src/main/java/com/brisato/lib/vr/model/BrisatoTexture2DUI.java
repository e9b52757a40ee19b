/*
 * Draws a textured quad over the current viewport with OpenGL ES 2.0, either from an ordinary 2D
 * texture (drawTexture, drawOverlayUI) or from an external OES texture whose coordinates pass
 * through a caller-supplied texture matrix (the drawExtTexture family). The program, buffers and
 * projection are built lazily: the first draw that reaches initialization only sets things up and
 * returns without drawing, and whichever kind of call comes first fixes the shader type for later
 * calls. All draw methods share mvpMatrix, textureCoordBuffer and the static correction and flip
 * settings, so values left by one call carry into the next. unBind deletes the program so the next
 * draw rebuilds everything, and every method must run on the thread that owns the current GL
 * context.
 */
package com.brisato.lib.vr.model;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVRView;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draw a 2D texture to screen.
 */
public class BrisatoTexture2DUI
{
    /**
     * When set, drawExtTexture rebuilds mvpMatrix for each stereo eye (eye >= 0) from
     * correctionScale and correctionOffset; non-stereo draws ignore it.
     */
    public static boolean correctionPreViewTexture = false;
    /**
     * Per-eye offsets read by drawExtTexture: index 0 and 1 are the x shift for the left and right
     * eye, index 2 and 3 the y shift for the left and right eye.
     */
    public static float[] correctionOffset = new float[]{0f, 0f, 0f, 0f};
    /**
     * x and y scale applied to the quad before the per-eye offset; both eyes share it.
     */
    public static float[] correctionScale = new float[]{1f, 1f};
    /**
     * Forces the horizontally flipped coordinates in every drawExtTexture call, overriding the
     * caller's flipX.
     */
    public static boolean previewFlipX = false;


    /**
     * Passes each vertex through modelViewProjectionMatrix and hands its texture coordinate to the
     * fragment stage unchanged.
     */
    final String quadMeshVertexShader = " attribute vec4 vertexPosition; \n"
            + "  attribute vec2 vertexTexCoord; \n" + " varying vec2 texCoord; \n"
            + " uniform mat4 modelViewProjectionMatrix; \n"
            + " void main() \n"
            + " { gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
            + "  texCoord = vertexTexCoord; \n" + " }";
    final String quadFragmentShader = "precision mediump float; \n"
            + "varying vec2 texCoord; \n"
            + "uniform sampler2D texSampler2D; \n"
            + "void main() \n"
            + "{ \n"
            + "    gl_FragColor = texture2D(texSampler2D, texCoord); \n"
            + "}";

    /**
     * Like the plain vertex shader, but extends each coordinate to a vec4 with z and w of 1,
     * multiplies it by textureMatrix and keeps only x and y.
     */
    final String quadMeshVertexShader_EXT = " attribute vec4 vertexPosition; \n"
            + " attribute vec2 vertexTexCoord; \n" + " varying vec2 texCoord; \n"
            + " uniform mat4 modelViewProjectionMatrix; \n" + " uniform mat4 textureMatrix;\n"
            + "void main() \n"
            + " { gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
            + "  vec4 temp = vec4(vertexTexCoord.x, vertexTexCoord.y, 1, 1); \n"
            + " texCoord = (textureMatrix * temp).xy; \n" + " }";
    /**
     * samplerExternalOES needs the extension declared on the first line and samples only a texture
     * bound to GL_TEXTURE_EXTERNAL_OES.
     */
    final String quadFragmentShader_EXT = "#extension GL_OES_EGL_image_external : require \n"
            + "precision mediump float; \n"
            + "varying vec2 texCoord; \n"
            + "uniform samplerExternalOES texSampler2D; \n"
            + "void main() \n"
            + "{ \n"
            + "    gl_FragColor = texture2D(texSampler2D, texCoord); \n"
            + "}";

    /**
     * Four corners, each as x, y, z, w, in the order bottom-left, bottom-right, top-right,
     * top-left; the matrices then size and move the quad.
     */
    float[] orthoQuadVertices = new float[]
            {-1.0f, -1.0f, 0.0f, 1.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f, -1.0f, 1.0f,
                    0.0f, 1.0f};

    /**
     * Pairs with the vertex order: the bottom-left vertex gets v = 1 and the top-left gets v = 0,
     * so texture row v = 0 lands at the top of the quad.
     */
    float[] orthoQuadTexCoords = new float[]
            {0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f};

    /**
     * v is reversed relative to orthoQuadTexCoords, so row v = 0 lands at the bottom; drawTexture
     * picks it when flipVertical is true.
     */
    float[] orthoQuadTexCoords_FLIP_Y =
            new float[]{0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f};

    // External texture coordinates; they are multiplied by textureMatrix in shader code.
    float[] orthoQuadTexCoords_EXT = new float[]{0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f};
    // Horizontally flipped orthoQuadTexCoords_EXT; also multiplied by textureMatrix in shader code.
    float[] orthoQuadTexCoords_EXT_FLIP_X = new float[]{1f, 0f, 0f, 0f, 0f, 1f, 1f, 1f};


    /**
     * Two triangles, 0-1-2 and 2-3-0, cover the quad; the capacity of 6 is the element count
     * passed to glDrawElements.
     */
    short[] orthoQuadIndices = new short[]{0, 1, 2, 2, 3, 0};

    /**
     * Built in initShader; the FLIP_Y buffer exists only after a 2D init, FLIP_X only after an
     * external init, and the Left/Right ones only when entire was true, otherwise they stay null.
     */
    FloatBuffer vetexBuffer,textureCoordBuffer,textureCoordBuffer_FLIP_Y,textureCoordBufferLeft,textureCoordBufferRight;
    FloatBuffer textureCoordBufferLeft_FLIP_Y,textureCoordBufferRight_FLIP_Y,textureCoordBuffer_FLIP_X;
    ShortBuffer indexBuffer;

    /**
     * -1 means not initialized; each draw method checks it to decide whether to run initShader
     * instead of drawing.
     */
    int program = -1;
    int vertexHandle = 0;
    int textureCoordHandle = 0;
    int mvpMatrixHandle = 0;
    /**
     * Only looked up for the external shader; with the 2D program it stays 0.
     */
    int textureMatrixHandle = 0;

    /**
     * Final matrix uploaded as modelViewProjectionMatrix; it persists between calls, and
     * drawTexture uploads whatever the last build left in it.
     */
    float[] mvpMatrix = new float[16];
    float[] scaleMatrix = new float[16];
    float[] translateMatrix = new float[16];
    float[] translateIPDMatrix = new float[16];
    float[] viewMatrix = new float[16];

    /**
     * Bounds start as the square -1..1; drawTexture and drawOverlayUI widen one axis to the
     * viewport's aspect before initShader builds viewMatrix from them.
     */
    float mOrthoLeft = -1f;
    float mOrthoRight = 1f;
    float mOrthoBottom = -1f;
    float mOrthoTop = 1f;


    private BrisatoVRView brisatoVRView;

    public BrisatoTexture2DUI(BrisatoVRView brisatoVRViewImpl)
    {
        this.brisatoVRView = brisatoVRViewImpl;
    }

    /**
     * Creates the buffers, compiles the program for the chosen texture kind, looks up its
     * locations, and sets mvpMatrix to the bare ortho projection. With the default bounds that
     * projection keeps x and y unchanged and only negates z.
     */
    private void initShader(boolean ext, boolean entire)
    {
        vetexBuffer = BrisatoShaderUtil.createFloatBuffer(orthoQuadVertices);
        textureCoordBuffer = BrisatoShaderUtil.createFloatBuffer(
                ext ? orthoQuadTexCoords_EXT : orthoQuadTexCoords);
        if (!ext)
            textureCoordBuffer_FLIP_Y =
                    BrisatoShaderUtil.createFloatBuffer(orthoQuadTexCoords_FLIP_Y);
        if (ext)
            textureCoordBuffer_FLIP_X =
                   BrisatoShaderUtil.createFloatBuffer(orthoQuadTexCoords_EXT_FLIP_X);

        if (entire)
        {
            textureCoordBufferLeft = BrisatoShaderUtil.createFloatBuffer(
                   new float[]{0f, 0f, 0.5f, 0f, 0.5f, 1f, 0f, 1f});
            textureCoordBufferRight = BrisatoShaderUtil.createFloatBuffer(
                   new float[]{0.5f, 0f, 1f, 0f, 1f, 1f, 0.5f, 1f});
            textureCoordBufferLeft_FLIP_Y = BrisatoShaderUtil.createFloatBuffer(
                    new float[]{0f, 1f, 0.5f, 1f, 0.5f, 0f, 0f, 0f});
            textureCoordBufferRight_FLIP_Y = BrisatoShaderUtil.createFloatBuffer(
                   new float[]{0.5f, 1f, 1f, 1f, 1f, 0f, 0.5f, 0f});
        }

        indexBuffer = BrisatoShaderUtil.createShortBuffer(orthoQuadIndices);

        program = BrisatoShaderUtil.createProgram(
                ext ? quadMeshVertexShader_EXT : quadMeshVertexShader,
                ext ? quadFragmentShader_EXT : quadFragmentShader
        );
        // The program is bound only while its locations are queried and is unbound again below.
        GLES20.glUseProgram(program);

        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "modelViewProjectionMatrix");
        vertexHandle = GLES20.glGetAttribLocation(program, "vertexPosition");
        textureCoordHandle = GLES20.glGetAttribLocation(program, "vertexTexCoord");

        if (ext)
        {
            textureMatrixHandle = GLES20.glGetUniformLocation(program, "textureMatrix");
        }
        GLES20.glUseProgram(0);

        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.setIdentityM(translateMatrix, 0);
        Matrix.setIdentityM(translateIPDMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);

        // Scaling by 1 and translating by 0 leave both matrices as identity, so mvpMatrix ends up
        // equal to viewMatrix.
        Matrix.scaleM(scaleMatrix, 0, 1f, 1f, 1f);
        Matrix.translateM(translateMatrix, 0, 0, 0, 0);
        Matrix.orthoM(viewMatrix, 0, mOrthoLeft, mOrthoRight, mOrthoBottom, mOrthoTop, -1f, 1f);

        Matrix.multiplyMM(mvpMatrix, 0, translateMatrix, 0, scaleMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, mvpMatrix, 0);
    }

    public void drawExtTexture(int eye , int textureId, float[] textureMatrix)
    {
        drawExtTexture(eye,textureId, textureMatrix,false,false);
    }

    public void drawExtTexture(int eye , int textureId, float[] textureMatrix,boolean flipX)
    {
        drawExtTexture(eye,textureId, textureMatrix, flipX,false);
    }

    /**
     * @param eye 			Left=0. Right=1. Non-stereo: negative.
     * @param textureId 	The id of the external texture.
     * @param textureMatrix Matrix applied to the texture coordinates in the shader.
     * @param flipX 		Draw the texture flipped horizontally.
     * @param entire 		Create the left and right half-texture coordinates when the shader is initialized.
     */
    public void drawExtTexture(int eye , int textureId, float[] textureMatrix,
                               boolean flipX,boolean entire)
    {
        // The first call only logs the viewport and builds the external program, even when
        // textureId is 0; it keeps the square -1..1 bounds, and nothing is drawn this frame.
        if (program == -1) {
            int[] viewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            Log.d("ccc",
                    String.format("drawExtTexture.Viewport Size : %d,%d,%d,%d", viewport[0],viewport[1], viewport[2],viewport[3]));

            initShader(true,entire);
            return;
        } else if (textureId == 0)
        {
            // Texture name 0 means no texture, so nothing is drawn.
            return;
        }
        if (previewFlipX)
            flipX = true;

        GLES20.glUseProgram(program);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        GLES20.glEnableVertexAttribArray(vertexHandle);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);

        GLES20.glVertexAttribPointer(vertexHandle, 4, GLES20.GL_FLOAT, false, 0, vetexBuffer);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0,
               flipX?textureCoordBuffer_FLIP_X: textureCoordBuffer);
        // Rebuilds mvpMatrix as viewMatrix × translate × scale. Example with the default bounds:
        // correctionScale {0.5, 1} and correctionOffset {-0.5, 0.5, 0, 0} put the left eye's quad
        // at x -1..0 and the right eye's at x 0..1. Otherwise the matrix already held is reused.
        if (correctionPreViewTexture && eye >= 0)
        {
            Matrix.setIdentityM(mvpMatrix, 0);
            Matrix.setIdentityM(scaleMatrix, 0);
            Matrix.setIdentityM(translateMatrix, 0);
			
            Matrix.scaleM(scaleMatrix, 0, correctionScale[0], correctionScale[1], 1f);
            Matrix.translateM(translateMatrix, 0
                    , eye == 0?correctionOffset[0]:correctionOffset[1]
                    , eye == 0?correctionOffset[2]:correctionOffset[3]
                    , 0);

            Matrix.multiplyMM(mvpMatrix, 0, translateMatrix, 0, scaleMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, mvpMatrix, 0);
        }
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix,0);
        // textureMatrix must hold 16 floats from index 0, in the column-major order GL expects.
        GLES20.glUniformMatrix4fv(textureMatrixHandle, 1, false, textureMatrix,0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // texSampler2D is never set, so it reads unit 0, which is why GL_TEXTURE0 is made active
        // first.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT,indexBuffer);

        GLES20.glDisableVertexAttribArray(vertexHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);

        // Depth testing is switched on whatever its state before the call; the program and texture
        // stay bound afterwards.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }
    /**
     * Left and Right use the same texture: left draws its left half, right draws its right half.
     * @param eye 0=left, any other value=right.
     * @param textureId The id of texture.
     * @param textureMatrix Matrix applied to the texture coordinates in the shader.
     * @param flipY Draw the texture flipped vertically.
     */
    public void drawExtTextureEntire(int eye , int textureId, float[] textureMatrix,boolean flipY)
    {
        // The chosen half-width buffer replaces textureCoordBuffer itself and stays there for
        // later unflipped drawExtTexture calls. On the very first call the half buffers are still
        // null, but initShader then overwrites textureCoordBuffer and nothing is drawn.
        textureCoordBuffer = eye == 0 ? (flipY?textureCoordBufferLeft_FLIP_Y:textureCoordBufferLeft):
                (flipY?textureCoordBufferRight_FLIP_Y:textureCoordBufferRight);
        // flipX is false here, yet previewFlipX can still force the full-width flipped buffer in
        // place of the half selection.
        drawExtTexture(eye,textureId, textureMatrix,false,true);
    }

    public void drawExtTextureFlipY(int eye , int textureId, float[] textureMatrix)
    {
        // The half-width flipped buffers exist only if the first draw passed entire = true, as
        // this one does.
        textureCoordBuffer = eye == 0 ? textureCoordBufferLeft_FLIP_Y:textureCoordBufferRight_FLIP_Y;
        // As in drawExtTextureEntire, the replacement stays in place after this call.
        drawExtTexture(eye,textureId, textureMatrix,false,true);
    }

    /**
     * Draw overlay view layer.
     * @param eye : Left=0, Right=1, negative for non-stereo.
     * @param zInter : The distance value between the left and right screen.
     * @param textureId : The texture id of overlay view.
     */
    public void drawOverlayUI(int eye, float zInter, int textureId)
    {
        // Without an overlay or with texture 0 nothing happens, not even initialization.
        if (brisatoVRView == null || brisatoVRView.getOverlayUI() == null)
            return;
        if (textureId == 0)
            return;

        if (program == -1)
        {
            int[] viewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            // Example: a 1920×1080 viewport gives left -1.78, right 1.78, top 1, bottom -1, so a
            // quad of equal width and height stays square. Under float division a zero dimension
            // yields infinite or NaN bounds rather than an exception.
            if (viewport[2] > viewport[3])
            {
                mOrthoTop = 1f;
                mOrthoBottom = -1f;
                mOrthoLeft = -1f * viewport[2] / viewport[3];
                mOrthoRight = -1f * mOrthoLeft;
            }
            else
            {
                mOrthoLeft = -1f;
                mOrthoRight = 1f;
                // Portrait example: 1080×1920 gives top 1.78 and bottom -1.78, with x kept at
                // -1..1.
                mOrthoTop = viewport[3] * 1f / viewport[2];
                mOrthoBottom = -1f * mOrthoTop;
            }
            Log.d("ccc",
                    String.format("Ortho Size : %f,%f,%f,%f", mOrthoLeft, mOrthoRight, mOrthoTop, mOrthoBottom));

            // The overlay never uses the half-width coordinates.
            initShader(false,false);
            return;
        }
        
        // The matrix is rebuilt for each stereo eye, as each has its own offset. A non-stereo draw
        // rebuilds it only when the overlay reports a change and otherwise reuses the previous
        // mvpMatrix. The flag is cleared before the values are read.
        if (brisatoVRView.getOverlayUI().isPropertyChanged() || eye >= 0)
        {
            Matrix.setIdentityM(scaleMatrix, 0);
            Matrix.setIdentityM(translateMatrix, 0);
			Matrix.setIdentityM(translateIPDMatrix, 0);
            Matrix.setIdentityM(this.mvpMatrix, 0);

			brisatoVRView.getOverlayUI().setPropertyChanged(false);

            float x = brisatoVRView.getOverlayUI().getPositionX();
            float y = brisatoVRView.getOverlayUI().getPositionY();
            float width = brisatoVRView.getOverlayUI().getWidth();
            float height = brisatoVRView.getOverlayUI().getHeight();

            Matrix.scaleM(scaleMatrix, 0, width, height, 1f);
            Matrix.translateM(translateMatrix, 0, x, y, 0);
			// The result is viewMatrix × translate × eyeShift × scale; the left eye moves by
			// +zInter/2 and the right by -zInter/2. Example: width 0.5, x 0.2, zInter 0.1, left
			// eye moves the right edge from 0.5 to 0.55 to 0.75, and the 1920×1080 bounds map that
			// to about 0.42.
			if (eye >= 0)
            {	
				Matrix.translateM(translateIPDMatrix, 0
				, eye == 0 ? zInter  / 2 :  - zInter  / 2
				, 0, 0);
				Matrix.multiplyMM(mvpMatrix, 0, translateIPDMatrix, 0, scaleMatrix, 0);
				Matrix.multiplyMM(this.mvpMatrix, 0, translateMatrix, 0, this.mvpMatrix, 0);
			}
            else
            {
                // Non-stereo: viewMatrix × translate × scale, with no eye shift.
                Matrix.multiplyMM(this.mvpMatrix, 0, translateMatrix, 0, scaleMatrix, 0);
            }
            Matrix.multiplyMM(this.mvpMatrix, 0, viewMatrix, 0, mvpMatrix, 0);
        }

        GLES20.glUseProgram(program);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // Alpha blending lets transparent overlay pixels show what is already in the framebuffer;
        // it is switched off again at the end.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glVertexAttribPointer(vertexHandle, 4, GLES20.GL_FLOAT, false, 0, vetexBuffer);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(vertexHandle);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Binds to GL_TEXTURE_2D, so textureId must be an ordinary 2D texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT,indexBuffer);
        GLES20.glDisableVertexAttribArray(vertexHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);

        // Unlike drawExtTexture, this path unbinds the program and texture and disables blending,
        // and it leaves depth testing enabled.
        GLES20.glUseProgram(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    public void drawTexture(int textureId, boolean flipVertical)
    {
        drawTexture(textureId, flipVertical,false);
    }
    /**
     * Same lazy initialization and aspect-based bounds as drawOverlayUI, but it never rebuilds
     * mvpMatrix, so the quad is placed by whatever the last initialization or overlay draw left.
     * entire only decides whether the half-width buffers are created; this method never selects
     * them.
     */
    public void drawTexture(int textureId, boolean flipVertical,boolean entire)
    {
        if (program == -1) {
            int[] viewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            if (viewport[2] > viewport[3])
            {
                mOrthoTop = 1f;
                mOrthoBottom = -1f;
                mOrthoLeft = -1f * viewport[2] / viewport[3];
                mOrthoRight = -1f * mOrthoLeft;
            }
            else
            {
                mOrthoLeft = -1f;
                mOrthoRight = 1f;
                mOrthoTop = viewport[3] * 1f / viewport[2];
                mOrthoBottom = -1f * mOrthoTop;
            }
            Log.d("ccc",
                    String.format("Ortho Size : %f,%f,%f,%f", mOrthoLeft, mOrthoRight, mOrthoTop, mOrthoBottom));

            initShader(false,entire);
            return;
        }
        
        GLES20.glUseProgram(program);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glVertexAttribPointer(vertexHandle, 4, GLES20.GL_FLOAT, false, 0, vetexBuffer);
        // flipVertical selects the reversed-v buffer, which initShader creates only for the 2D
        // program.
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0,
                flipVertical ? textureCoordBuffer_FLIP_Y : textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(vertexHandle);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT,indexBuffer);
        GLES20.glDisableVertexAttribArray(vertexHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);

        GLES20.glUseProgram(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * Deleting the program and resetting it to -1 makes the next draw recreate buffers and program
     * and skip drawing that frame; a program value of 0 is left unchanged.
     */
    public void unBind()
    {
        if (program > 0)
        {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }
}
