/*
 * Renders a side-by-side stereo frame, optionally with a loading screen overlay. setSize sets the
 * eye dimensions used by every draw call and resizes all render targets. In multiview mode,
 * drawFrame draws the whole source into screenTarget and, while the loading screen is visible,
 * composites per-eye RGBA overlays onto each half. Otherwise drawEye fills leftEyeRgb and
 * rightEyeRgb with the matching half of the source plus the overlay. release deletes the targets
 * and quadRenderer.
 */
package vr.render;

import gl.BufferUtils;
import gl.EyeTarget;
import gl.GlShaderProgram;
import gl.MatrixConverter;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLES30;
import com.evvirex.cloudlarkxrkit.vrcontexts.LoadingScreenRenderer;

import java.nio.FloatBuffer;

/**
 * Draws a side-by-side source texture either into one RGB target per eye or, in multiview, into
 * one full-screen target with the loading screen blended over each half.
 */
public class VrRenderer {

    // Texture coordinates of the left and right halves of a side-by-side frame.
    public static final FloatBuffer leftTexCoords = BufferUtils.toFloatBuffer(new float[]{0f, 0f, 0.5f, 0f, 0f, 1f, 0.5f, 1f});
    public static final FloatBuffer rightTexCoords = BufferUtils.toFloatBuffer(new float[]{0.5f, 0f, 1f, 0f, 0.5f, 1f, 1f, 1f});
    /**
     * Used when the image needs no flip and when compositing the overlays.
     */
    public final float[] identityMatrix;
    public final float[] flipMatrix;
    /**
     * The RGB pair receives per-eye output outside multiview; the RGBA pair holds the loading
     * screen drawn over transparent black, so its alpha survives for blending.
     */
    public final EyeTarget leftEyeRgb = new EyeTarget(GLES20.GL_RGB);
    public final EyeTarget rightEyeRgb = new EyeTarget(GLES20.GL_RGB);
    public final EyeTarget leftEyeRgba = new EyeTarget(GLES20.GL_RGBA);
    public final EyeTarget rightEyeRgba = new EyeTarget(GLES20.GL_RGBA);
    public final GlShaderProgram quadRenderer = new GlShaderProgram();
    public final EyeTarget screenTarget = new EyeTarget(GLES20.GL_RGB);

    /**
     * Defaults until setSize runs; eyeWidth stays half the screen width and eyeHeight the full
     * height.
     */
    public int screenWidth = 1920;
    public int screenHeight = 1080;
    public int eyeWidth = 960;
    public int eyeHeight = 1080;

    public VrRenderer() {
        Matrix m = new Matrix();
        m.reset();
        identityMatrix = MatrixConverter.fromMatrix(m);

        // Vertical flip around the center of the unit square.
        m.preTranslate(0.5f, 0.5f);
        m.preScale(1f, -1f);
        m.preTranslate(-0.5f, -0.5f);
        // Each pre call composes on the right, so a point is shifted by -0.5, mirrored in y, then
        // shifted back: y 0 goes to -0.5, 0.5, then 1, and y 1 goes to 0, while x is unchanged.
        flipMatrix = MatrixConverter.fromMatrix(m);
    }

    public final float[] buildProjectionMatrix(FovAngles angles) {
        // Angles are in degrees from the view axis; with the near plane at 1 the frustum edges
        // equal their tangents, so a 45 degree left angle gives left = -1 and a 30 degree top
        // angle gives top ≈ 0.577.
        float left = (float) (-Math.tan(Math.toRadians(angles.left)));
        float right = (float) (Math.tan(Math.toRadians(angles.right)));
        float top = (float) (Math.tan(Math.toRadians(angles.top)));
        float bottom = (float) (-Math.tan(Math.toRadians(angles.bottom)));

        float[] projection = new float[16];
        float near = 1F;
        float far = 10f;
        android.opengl.Matrix.frustumM(projection, 0, left, right, bottom, top, near, far);

        float[] eyeMatrix = new float[16];
        // The eye sits at z 1.001 looking at the origin with y up, so geometry at z 0 lies just
        // past the near plane at 1 and well inside the far plane at 10.
        android.opengl.Matrix.setLookAtM(eyeMatrix, 0, 0, 0, 1.001f, 0, 0, 0, 0, 1, 0);

        float[] projectionResult = new float[16];
        // Projection times view, so vertices pass through the look-at matrix first.
        android.opengl.Matrix.multiplyMM(projectionResult, 0, projection, 0, eyeMatrix, 0);

        return projectionResult;
    }

    public void setSize(int screenWidth, int screenHeight, EyeParams eyeParams) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Integer division: a width of 1920 gives 960 per eye, and an odd width such as 1921 also
        // gives 960.
        eyeWidth = screenWidth / 2;
        eyeHeight = screenHeight;
        float[] leftProjectionMatrix = buildProjectionMatrix(eyeParams.leftFov);
        float[] rightProjectionMatrix = buildProjectionMatrix(eyeParams.rightFov);
        // Eye targets get half the width and the full height; only screenTarget spans the whole
        // surface, for multiview.
        leftEyeRgb.resize(eyeWidth, this.screenHeight);
        rightEyeRgb.resize(eyeWidth, this.screenHeight);
        leftEyeRgba.resize(eyeWidth, this.screenHeight);
        rightEyeRgba.resize(eyeWidth, this.screenHeight);
        screenTarget.resize(this.screenWidth, this.screenHeight);
    }

    /**
     * Deletes every eye target and the shader programs.
     */
    public void release() {
        leftEyeRgb.release();
        rightEyeRgb.release();
        leftEyeRgba.release();
        rightEyeRgba.release();
        screenTarget.release();
        quadRenderer.release();
    }

    public final void renderToTarget(final EyeTarget target, final boolean isLeft, final LoadingScreenRenderer loadingScreenRenderer) {
        target.bind();
        // Uses screenHeight, which setSize keeps equal to eyeHeight.
        GLES20.glViewport(0, 0, eyeWidth, screenHeight);
        // Clearing to alpha 0 keeps everything outside the loading screen transparent, so the
        // later composite changes only the pixels the loading screen drew.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (loadingScreenRenderer != null) {
            loadingScreenRenderer.drawFrame(isLeft);
        }
        target.unbind();
    }

    public final void drawEye(final EyeTarget eyeTarget, final int texture, final boolean isLeft, final boolean isOes, final float[] matrix, final LoadingScreenRenderer loadingScreenRenderer) {
        eyeTarget.bind();
        // Sends output only to the first color attachment of the bound target.
        GLES30.glDrawBuffers(1, new int[]{GLES30.GL_COLOR_ATTACHMENT0}, 0);
        GLES20.glViewport(0, 0, eyeWidth, screenHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // External OES textures and regular 2D textures take separate draw paths; in both, the
        // per-eye texture coordinates sample only the left or right half of the source.
        if (isOes) {
            quadRenderer.drawTextureOes(texture, MatrixConverter.fromMatrix(new Matrix()), matrix, 1f, eyeWidth, screenHeight, 0, 0, eyeWidth, screenHeight, isLeft ? leftTexCoords : rightTexCoords);
        } else {
            quadRenderer.drawTexture(texture, matrix, 1f, eyeWidth, screenHeight, 0, 0, eyeWidth, screenHeight, isLeft ? leftTexCoords : rightTexCoords);
        }

        // Drawn after the eye image so it lands on top, blended with the state drawFrame set.
        if (loadingScreenRenderer != null) {
            loadingScreenRenderer.drawFrame(isLeft);
        }
        eyeTarget.unbind();
    }

    public void drawFrame(final int texture, final boolean isOes, final boolean multiView, final boolean invertImage, final LoadingScreenRenderer loadingScreenRenderer) {
        // The multiview overlay appears only while frameCount is below 200, but the non-multiview
        // path passes loadingScreenRenderer to drawEye whenever it is non-null.
        boolean loadingScreenVisible = loadingScreenRenderer != null && loadingScreenRenderer.frameCount < 200;

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        GLES20.glEnable(GLES20.GL_BLEND);
        // With source-alpha blending, the fade alpha given to the overlay draws sets how much of
        // the loading screen covers the image.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // An inverted image gets the vertical flip; all other frames use the identity matrix.
        float[] sbsMatrix = invertImage ? flipMatrix : identityMatrix;

        if (multiView) {
            if (loadingScreenVisible) {
                // Both RGBA overlays are rendered first because each renderToTarget binds and
                // unbinds its own target, which would break drawing into screenTarget.
                renderToTarget(leftEyeRgba, true, loadingScreenRenderer);
                renderToTarget(rightEyeRgba, false, loadingScreenRenderer);

                screenTarget.bind();
                GLES20.glViewport(0, 0, screenWidth, screenHeight);
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                if (isOes) {
                    // A single draw fills screenTarget with the full side-by-side source, both
                    // halves already in place.
                    quadRenderer.drawTextureOes(texture, MatrixConverter.fromMatrix(new Matrix()), sbsMatrix, 1f, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight, null);
                } else {
                    quadRenderer.drawTexture2D(texture, MatrixConverter.fromMatrix(new Matrix()), sbsMatrix, 1f, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight, null);
                }
                // Blend the loading screen over each half of the frame.
                quadRenderer.drawTexture(leftEyeRgba.texture, identityMatrix, loadingScreenRenderer.getFadeAlpha(), eyeWidth, eyeHeight, 0, 0, eyeWidth, eyeHeight, null);
                // The right overlay starts at x = eyeWidth, for example 960 on a 1920-wide screen,
                // covering the right half with the same fade alpha as the left.
                quadRenderer.drawTexture(rightEyeRgba.texture, identityMatrix, loadingScreenRenderer.getFadeAlpha(), eyeWidth, eyeHeight, eyeWidth, 0, eyeWidth, eyeHeight, null);
                screenTarget.unbind();
            } else {
                // With no visible loading screen, only the source is drawn into screenTarget.
                screenTarget.bind();
                GLES20.glClearColor(0F, 0F, 0F, 1F);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                if (isOes) {
                    quadRenderer.drawTextureOes(texture, MatrixConverter.fromMatrix(new Matrix()), sbsMatrix, 1f, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight, null);
                } else {
                    quadRenderer.drawTexture2D(texture, MatrixConverter.fromMatrix(new Matrix()), sbsMatrix, 1f, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight, null);
                }
                screenTarget.unbind();
            }
        } else {
            // Without multiview, each eye fills its own target, and drawEye draws the
            // loading screen on top.
            drawEye(leftEyeRgb, texture, true, isOes, sbsMatrix, loadingScreenRenderer);
            drawEye(rightEyeRgb, texture, false, isOes, sbsMatrix, loadingScreenRenderer);
        }

    }
}
