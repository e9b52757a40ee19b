/*
 * Draws a fading stereo loading screen: a logo and a footer image placed as textured quads in 3D
 * space in front of the viewer, drawn once per eye. The constructor builds per-eye projections
 * from the field of view, fixed eye offsets, the first view matrices and a texture-coordinate
 * matrix. It then starts two asynchronous bitmap loads whose callbacks store the bitmap and notify
 * the listener. After a bitmap arrives, initTextures has to run with the GL context current to
 * upload it and compute its model transform, while updatePose refreshes the shared
 * leftView/rightView fields from head tracking. drawFrame combines projection, view and model per
 * eye, fades in over 100 counted frames and out over the next 100, then returns false.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import glutil.BufferUtils;
import glutil.GlShaderProgram;
import glutil.MatrixConverter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.evvirex.cloudlarkxrkit.XrSystem;

import java.util.Arrays;

import vr.render.EyeParams;
import vr.render.FovAngles;

public class LoadingScreenRenderer {

  public interface LoadedListener  {
    void onLoaded();
  }

  /**
   * Vertex stage only: positions are multiplied by proj_mat, and texture coordinates by tex_mat,
   * which is where texMatrix can flip the image vertically.
   */
  public final GlShaderProgram shaderProgram = new GlShaderProgram(
          "varying vec2 tc;\n" +
          "attribute vec4 in_pos;\n" +
          "attribute vec4 in_tc;\n" +
          "uniform mat4 tex_mat;\n" +
          "uniform mat4 proj_mat;\n" +
          "void main() {\n" +
          "  gl_Position = proj_mat * in_pos;\n" +
          "  tc = (tex_mat * in_tc).xy;\n" +
          "}\n");

  /**
   * Width of one eye's viewport; the constructor sets it to half the eye buffer width.
   */
  public int viewWidth = 960;
  public int viewHeight = 1080;
  public int bgTexture = 0;

  /**
   * Assigned in the constructor before either load starts, because both load callbacks call it.
   */
  public LoadedListener listener = null;

  //logo
  public Bitmap logoBitmap = null;
  public int logoTexture = 0;

  //footer
  public Bitmap footerBitmap = null;
  public int footerTexture = 0;

  public int logoX = 0, logoY = 0, logoWidth = 0, logoHeight = 0;
  public int footerX = 0, footerY = 0, footerWidth = 0, footerHeight = 0;

  /**
   * Counts left-eye draws only; it drives getFadeAlpha and ends drawing at 200.
   */
  public int frameCount = 0;

  // Matrices
  public float[] leftProjection = new float[16];
  public float[] rightProjection = new float[16];
  public float[] leftView = new float[16]; // Headpose and IPD
  public float[] rightView = new float[16]; // Headpose and IPD
  public float[] leftInvOffset = new float[16]; // IPD
  public float[] rightInvOffset = new float[16]; // IPD
  public float[] logoTransform = new float[16];
  public float[] leftLogoMvp = new float[16]; // Headpose and IPD
  public float[] rightLogoMvp = new float[16]; // Headpose and IPD

  public float[] footerTransform = new float[16];
  public float[] leftFooterMvp = new float[16];
  public float[] rightFooterMvp = new float[16];

  /**
   * Column-major GL form of the texture-coordinate transform, fixed at construction.
   */
  public final float[] texMatrix;

  public LoadingScreenRenderer(boolean flipY, EyeParams eyeParams, LoadedListener listener)
  {
    viewWidth = eyeParams.width/2;
    viewHeight = eyeParams.height;

    // Create projections.
    leftProjection = buildProjection(eyeParams.leftFov);
    rightProjection = buildProjection(eyeParams.rightFov);

    // Create eye matrices.
    float[] leftEye = new float[16];
    Matrix.setIdentityM(leftEye, 0);
    // Eyes sit 0.032 units either side of the head centre, 0.064 apart.
    Matrix.translateM(leftEye, 0, -0.032f, 0, 0);

    float[] rightEye = new float[16];
    Matrix.setIdentityM(rightEye, 0);
    Matrix.translateM(rightEye, 0, 0.032f, 0, 0);

    Matrix.setIdentityM(leftInvOffset, 0);
    // The inverse shifts the scene the opposite way, so the left view moves points by +0.032 in x.
    Matrix.invertM(leftInvOffset, 0, leftEye, 0);

    Matrix.setIdentityM(rightInvOffset, 0);
    Matrix.invertM(rightInvOffset, 0, rightEye, 0);

    // Initialize left/right view matrices
    updatePose(new TrackedPose());

    Log.d(TAG, "loading render fov " + eyeParams);

    final android.graphics.Matrix texMatrix = new android.graphics.Matrix();
    texMatrix.reset();
    // Pre-operations apply to points in reverse order: shift by -0.5, negate, shift back, so v=0
    // maps to 1 and v=1 maps to 0 while u stays the same.
    if (flipY) {
      texMatrix.preTranslate(0.5f, 0.5f);
      texMatrix.preScale(1.f, -1.f);
      texMatrix.preTranslate(-0.5f, -0.5f);
    }
    this.texMatrix = MatrixConverter.toGlMatrix(texMatrix);

    this.listener = listener;

    BitmapLoader logoLoader = new BitmapLoader(BitmapLoader.LOGO_SOURCE);
    logoLoader.load(new BitmapLoader.BitmapCallback(){

      @Override
      public void onFailed(String result) {
        Log.w(TAG, "get logo failed. " + result);
      }

      @Override
      public void onLoaded(Bitmap bmp) {
        logoBitmap = bmp;
        LoadingScreenRenderer.this.listener.onLoaded();
      }
    });

    BitmapLoader footerLoader = new BitmapLoader(BitmapLoader.FOOTER_SOURCE);
    footerLoader.load(new BitmapLoader.BitmapCallback() {
      @Override
      public void onFailed(String result) {
        Log.w(TAG, "get footer failed" + result);
      }

      @Override
      public void onLoaded(Bitmap bmp) {
        footerBitmap = bmp;
        LoadingScreenRenderer.this.listener.onLoaded();
      }
    });
  }

  /**
   * With the near plane at 1, each tangent is directly the plane's extent there; for 45 degrees on
   * every side, tan gives 1 and the frustum spans -1..1, a 90-degree view. Left and bottom are
   * negated, so all four angles are read as positive magnitudes.
   */
  public final float[] buildProjection(FovAngles angle) {
    float left = (float) Math.tan(Math.toRadians(angle.left));
    float right = (float) Math.tan(Math.toRadians(angle.right));
    float top = (float) Math.tan(Math.toRadians(angle.top));
    float bottom = (float) Math.tan(Math.toRadians(angle.bottom));

    float[] m = new float[16];
    Matrix.frustumM(m, 0, -left, right, -bottom, top, 1, 10);
    Log.v(TAG, "project matrix " + left + " " + right + " " + bottom + " " + top);
    Log.v(TAG, "project matrix " + Arrays.toString(m));
    return m;
  }

  /**
   * Each texture is created at most once, guarded by ZERO, and only after its bitmap exists, so
   * this can be called repeatedly until both loads finish.
   */
  public void initTextures() {
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    GLES20.glEnable(GLES20.GL_CULL_FACE);
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    if(XrSystem.getBgBitmap() != null && this.bgTexture == ZERO) {
      Log.d(TAG, "init bg bit map");
      this.bgTexture = BufferUtils.createTexture(XrSystem.getBgBitmap(), GLES20.GL_TEXTURE_2D);
    }

    if(this.logoBitmap != null && this.logoTexture == ZERO) {
      Log.d(TAG, "ini logo bitmap " + this.logoBitmap.getWidth() + " " + this.logoBitmap.getHeight());
      this.logoWidth = this.logoBitmap.getWidth();
      this.logoHeight = this.logoBitmap.getHeight();
      // Pixel position that centres the logo in one eye's view, for example 960x1080 with a
      // 400x200 logo gives 280, 440.
      this.logoX = (this.viewWidth / 2) - (this.logoWidth / 2);
      this.logoY = (this.viewHeight / 2) - (this.logoHeight / 2);

      this.logoTexture = BufferUtils.createTexture(this.logoBitmap, GLES20.GL_TEXTURE_2D);
      Log.d(TAG, "ini logo texture finished "+this.logoTexture+" "+this.logoWidth+" "+this.logoHeight+" "+this.logoX+" "+this.logoY);
      // Scales outside the open range 0.1 to 2.0 fall back to 0.4.
      float scale = XrSystem.getLoadingCenterScale() > 0.1f &&
              XrSystem.getLoadingCenterScale() < 2.0f ? XrSystem.getLoadingCenterScale() :
              0.4f;
      // Keeps the bitmap's aspect ratio on the quad; a 400x200 logo at scale 0.4 gives 0.8 by 0.4
      // units. The float cast avoids integer division.
      float sx = (float)this.logoWidth/this.logoHeight*scale;
      float sy = scale;

      Matrix.setIdentityM(logoTransform, 0);
      // scaleM post-multiplies, so vertices are scaled first, then moved 6 units ahead and 1.5
      // below the head origin.
      Matrix.translateM(logoTransform, 0, 0, -1.5f, -6f);
      Matrix.scaleM(logoTransform, 0, sx, sy, 1f);

      Log.v(TAG, "transform matrix " + Arrays.toString(logoTransform));
    }

    if(this.footerBitmap != null && this.footerTexture == ZERO) {
      Log.d(TAG, "init footer bitmap w "+this.footerBitmap.getWidth()+" h "+this.footerBitmap.getHeight());
      this.footerWidth = this.footerBitmap.getWidth();
      this.footerHeight = this.footerBitmap.getHeight();
      this.footerX = this.viewWidth - this.footerWidth - 220;
      this.footerY = (this.viewHeight / 2) + 170;
      this.footerTexture = BufferUtils.createTexture(this.footerBitmap, GLES20.GL_TEXTURE_2D);

      // Scales outside the open range 0.45 to 2.0 fall back to 1.0.
      float scale = XrSystem.getLoadingFooterScale() > 0.45f &&
              XrSystem.getLoadingFooterScale() < 2.0f ? XrSystem.getLoadingFooterScale() :
              1.0f;

      Matrix.setIdentityM(footerTransform, 0);
      Matrix.translateM(footerTransform, 0, 1.5f, -0.3f, -6f);
      // Base height is 0.12 units, with width from the aspect ratio; a 300x100 footer at scale 1
      // becomes 0.36 by 0.12, placed right of centre at x 1.5.
      Matrix.scaleM(footerTransform, 0, 0.12f*((float)this.footerWidth/this.footerHeight)*scale, 0.12f*scale, 1f);
      Log.v(TAG, "transform matrix " + Arrays.toString(footerTransform));
      Log.d(TAG, "init footer texture finised "+this.footerTexture+" "+this.footerWidth+" "+this.footerHeight+" "+this.footerX+" "+this.footerY+" "+this.footerTexture);
    }
  }

  /**
   * Returns lhs * (rhs * rhsLast) in fresh arrays, because Matrix.multiplyMM gives undefined
   * results when the output overlaps an input; the inputs are left unchanged.
   */
  public final float[] multiplyMatrices(float[] lhs, float[] rhs, float[] rhsLast) {
    float[] rhsCombined = new float[16];
    Matrix.multiplyMM(rhsCombined, 0, rhs, 0, rhsLast, 0);

    float[] combined = new float[16];
    Matrix.multiplyMM(combined, 0, lhs, 0, rhsCombined, 0);

    return combined;
  }

  /**
   * Writes into the existing leftView and rightView arrays, which drawFrame reads on its next
   * call.
   */
  public void updatePose(TrackedPose pose) {
    // Translation from the pose position.
    float[] translation = new float[16];
    Matrix.setIdentityM(translation, 0);
    // x and z are negated but y is not, matching the sign flip of ry below.
    Matrix.translateM(translation, 0, -pose.px, pose.py, -pose.pz);

    // Rotation matrix from the pose quaternion.
    float mx = pose.rx;
    float my = -pose.ry;
    float mz = pose.rz;
    float mw = pose.rw;

    // Doubling each component once lets every entry below use the 2ab products of the standard
    // quaternion-to-matrix formula.
    float rx2 = mx + mx;
    float ry2 = my + my;
    float rz2 = mz + mz;
    float xx2 = mx * rx2;
    float xy2 = mx * ry2;
    float xz2 = mx * rz2;
    float yy2 = my * ry2;
    float yz2 = my * rz2;
    float zz2 = mz * rz2;
    float wx2 = mw * rx2;
    float wy2 = mw * ry2;
    float wz2 = mw * rz2;

    float[] m = new float[16];

    // Filled column by column in OpenGL order, so m[1] is row 1 of column 0.
    m[0] = 1 - yy2 - zz2;
    m[1] = xy2 + wz2;
    m[2] = xz2 - wy2;
    m[3] = 0;

    m[4] = xy2 - wz2;
    m[5] = 1 - xx2 - zz2;
    m[6] = yz2 + wx2;
    m[7] = 0;

    m[8] = xz2 + wy2;
    m[9] = yz2 - wx2;
    m[10] = 1 - xx2 - yy2;
    m[11] = 0;

    m[12] = 0;
    m[13] = 0;
    m[14] = 0;
    m[15] = 1;

    float[] head2eye = new float[16];
    // rotation * translation applies the translation to points first, then the rotation; each
    // eye's inverse offset is then applied last.
    Matrix.multiplyMM(head2eye, 0, m, 0, translation, 0);
    Matrix.multiplyMM(leftView, 0, leftInvOffset, 0, head2eye, 0);
    Matrix.multiplyMM(rightView, 0, rightInvOffset, 0, head2eye, 0);
  }

  /**
   * Rises linearly to 1 over frames 0 to 100, then falls back: frameCount 50 gives 0.5, 100 gives
   * 1.0, 150 gives 0.5 and 199 gives 0.01.
   */
  public float getFadeAlpha() {
    int remainingFrames = frameCount - 100;
    if (remainingFrames > 0) {
      return 1.0f - remainingFrames / 100.0f;
    } else {
      return frameCount / 100.0f;
    }
  }

  public boolean drawFrame(boolean leftEye) {

    // Returns false after 200 counted frames, telling the caller the loading screen is over.
    if (frameCount >= 200) {
      return false;
    }

    // Both eyes' matrices are rebuilt on every call, so pose and transform changes take effect at
    // once.
    this.leftLogoMvp = this.multiplyMatrices(this.leftProjection, this.leftView, this.logoTransform);
    this.rightLogoMvp = this.multiplyMatrices(this.rightProjection, this.rightView, this.logoTransform);

    this.leftFooterMvp = this.multiplyMatrices(this.leftProjection, this.leftView, this.footerTransform);
    this.rightFooterMvp = this.multiplyMatrices(this.rightProjection, this.rightView, this.footerTransform);

    // A texture still at ZERO has not been created by initTextures yet and is skipped.
    if(this.logoTexture != ZERO) {
      this.shaderProgram.drawTexture(this.logoTexture,
              leftEye ? this.leftLogoMvp : this.rightLogoMvp,
              this.texMatrix,
              getFadeAlpha(),
              this.viewWidth,
              this.viewHeight,
              0,
              0,
              this.viewWidth,
              this.viewHeight,
              null
      );
    }

    if(this.footerTexture != ZERO) {
      this.shaderProgram.drawTexture(this.footerTexture,
              leftEye ? this.leftFooterMvp : this.rightFooterMvp,
              this.texMatrix,
              getFadeAlpha(),
              this.viewWidth,
              this.viewHeight,
              0,
              0,
              this.viewWidth,
              this.viewHeight,
              null
      );
    }

    // Counting only left-eye calls makes a left-and-right pair advance the fade by one frame.
    if (leftEye) {
      frameCount++;
    }

    return true;
  }

  private static final String TAG = "b";
  /**
   * Marks a texture as not yet created.
   */
  public static final int ZERO = 0;
}
