/*
 * Hosts a stereoscopic VR scene on a GLSurfaceView and forwards most settings and queries to a
 * BrisatoVRService obtained at construction. EngineMode.useCardboardSDK picks one of two setups:
 * in that mode the service supplies the GL renderer itself; otherwise the inner FrameRenderer
 * drives each frame. Per frame, FrameRenderer asks the service for the head pose and lets the
 * app's NVRRenderer draw each eye between the service's preDrawEye and postDrawEye calls. Around
 * that it layers a camera preview, a gaze texture, a VR UI layer and an overlay FBO pass. GL
 * objects made on the render thread are freed by surfaceDestroyInGL, which renderDestroy queues
 * onto that thread; onDetachedFromWindow drops listeners, sensors and references.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.brisato.audio360.BrisatoAudio360Engine;
import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.listener.NVRHeadRotationListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.model.BrisatoMatrixState;
import com.brisato.lib.vr.model.BrisatoTexture2DUI;
import com.brisato.lib.vr.model.BrisatoTextureRect;
import com.brisato.lib.vr.model.BrisatoVRUILayer;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.unity.BrisatoUnityNotification;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.lib.vr.video.BrisatoVideoCapture;
import com.brisato.vrconfig.NVRConfig;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 STEREOSCOPIC RENDERING VIEW.
 */
public class BrisatoVRView extends GLSurfaceView {
    /**
     * Assigned once by init or initCardboard during construction. Most delegating methods below
     * return a fixed default when it is null instead of calling through.
     */
    protected BrisatoVRService mBrisatoVRService;
    /**
     * Built in initialize from the service. onDestroy nulls it, and the overlay FBO pass in
     * onDrawFrame is skipped while it is null.
     */
    private OverlayUI overlayUI;
    public static final String TAG = "ccc";
    /**
     * Set in onSurfaceCreated when the service's getNVRTest() returns 1. While true, preDrawEye
     * and postDrawEye still run for each eye, but no eye content, gaze or UI layer is drawn.
     */
    private boolean testMode = false;
    /**
     * Counts onDrawFrame calls, paused frames included. The count is stamped on both eyes and
     * passed to video capture, and setTrackingMode uses it to allow changes only during the first
     * ten frames.
     */
    private long frameId;
    private Gaze gaze;
    /**
     * When set and the service reports no DTR support, onDrawFrame hands the whole frame to an
     * NVRStereoRenderer4 and skips the service's draw calls.
     */
    private boolean directRenderToScreen = false;
    /**
     * True once a renderer has been installed on the GLSurfaceView. GLSurfaceView has no GL thread
     * before setRenderer, so queueEvent, queueEvent2 and onResume branch on this. It is cleared on
     * detach.
     */
    private boolean renderSet = false;
    /**
     * Mirrors the multi-view flag passed to setEnableMultiView. It chooses between the single-call
     * multi-view path and the per-eye loop in onDrawFrame.
     */
    boolean multiViewEnabled = false;
    /**
     * Together with resumed, makes repeated onPause or onResume calls no-ops. While true,
     * onDrawFrame only clears the screen.
     */
    boolean paused = false;
    private boolean vrStateEnabled = false;
    private NVRHeadRotationListener headRotationListener;
    /**
     * Set in onDetachedFromWindow and cleared in onAttachedToWindow; exposed through isDetached.
     */
    private boolean detached = false;
    private boolean resumed = false;
    /**
     * Turns on frame capture in the per-eye loop. Set by startSyncBuffer and cleared by
     * stopSyncBuffer.
     */
    private boolean syncBufferEnabled = false;
    /**
     * Scratch array for the GL viewport, read after preDrawEye while capture is on. Width and
     * height at indexes 2 and 3 size the captured frame.
     */
    private int[] viewport = new int[4];

    /**
     * Background consumer of captured frames. Created lazily by startSyncBuffer and kept across
     * stop and start, so a later start only resumes it with setRunning.
     */
    private SyncBufferThread syncBuffer;

    /**
     * GL-thread renderer, installed when the service does not supply its own. It reads the outer
     * view's fields on every frame, so a renderer swapped in through setNVRRenderer takes effect
     * on the next frame.
     */
    final class FrameRenderer implements GLSurfaceView.Renderer {

        private BrisatoVRView view = BrisatoVRView.this;
        /**
         * Renderer-facing head pose, created on the first frame and refilled with copyFrom
         * afterwards. onPreFrame receives this object rather than the one preDraw returned.
         */
        private HeadInfo headInfo = null;


        @Override
        public final void onDrawFrame(GL10 gl) {
            // Counted before the pause check, so frameId keeps growing while paused.
            view.frameId++;

            // While paused, none of the service's frame calls run and the surface is cleared to
            // opaque black.
            if (view.paused) {
                Log.i("ccc", "when paused not need to do onDrawFrame");
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
                return;
            }

            // Direct-to-screen without service DTR support: only an NVRStereoRenderer4 draws,
            // through its own onDrawFrame. preDraw, postDraw, video capture and the overlay pass
            // are all skipped for this frame, and any other renderer type leaves it undrawn.
            if (view.mBrisatoVRService != null && view.directRenderToScreen && !view.mBrisatoVRService.isSupportDTR()) {
                if (view.renderer instanceof NVRStereoRenderer4) {
                    ((NVRStereoRenderer4) renderer).onDrawFrame(gl);
                }

                return;
            }

            // Paired with onFinishDrawFrame near the end of the method. A null head pose below
            // returns before that call, so such a frame gets only the begin call.
            BrisatoVideoCapture.getInstance().onBeginDrawFrame();


            // Supplies the head pose for this frame. Null means there is nothing to draw, and the
            // method returns without per-eye work or postDraw.
            HeadInfo head_info = view.mBrisatoVRService.preDraw();
            if (head_info == null) {
                return;
            }

            // The UI layer receives the service's pose object itself, not the renderer's copy.
            if (view.vrUiLayer != null) {
                view.vrUiLayer.onHeadInfo(head_info);
            }

            if (view.renderer != null) {
                if (headInfo == null) {
                    headInfo = new HeadInfo(head_info);
                } else {
                    headInfo.copyFrom(head_info);
                }

                // Read through the getter each time because getHeadRotationListener may discard
                // the stored listener.
                if (view.getHeadRotationListener() != null) {
                    view.getHeadRotationListener().onHeadRotation(head_info);
                }

                view.renderer.onPreFrame(headInfo);
            }

            if (view.renderer != null) {
                // Indexes 0 and 1 are written directly, so the service must return at least two
                // eyes.
                NVREye[] eyes = view.mBrisatoVRService.getRenderEyes();
                eyes[0].frameId = frameId;
                eyes[1].frameId = frameId;
                // Multi-view draws both eyes in one call, with no preDrawEye or postDrawEye calls
                // on this path. The cast assumes an NVRStereoRenderer2, the type setNVRRenderer
                // requires when the service reports multi-view enabled.
                if (view.multiViewEnabled) {
                    if (!view.testMode) {
                        if (view.renderer != null) {
                            ((NVRStereoRenderer2) view.renderer).onDrawMultiView(eyes);
                        } else {
                            Log.w(NVRLog.LOG_TAG, "render is not setted");
                        }
                    }
                } else {
                    for (int i = 0, n = eyes.length; i < n; i++) {
                        int type = eyes[i].getType();
                        // Prepares this eye's target in the service. A negative result skips only
                        // the app's onDrawEye below; the gaze, the UI layer and postDrawEye still
                        // run.
                        int result = view.mBrisatoVRService.preDrawEye(type);
                        if (syncBufferEnabled) {
                            // Read after preDrawEye so that the captured size is this eye's
                            // viewport.
                            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
                        }
                        if (!view.testMode) {
                            NVREye eye = eyes[i];

                            // The camera preview is drawn beneath the eye content only when the
                            // debug flag is on, the preview texture exists and
                            // cameraPreviewListener has marked it ready.
                            if (BrisatoVR.DEBUG_CAMERA_PREVIEW && view.cameraTextureUI != null && view.cameraPreviewTexture != null && view.cameraPreviewReady) {
                                // Letterboxes the preview to the camera's aspect. For example, a
                                // 1000x1200 viewport with cameraAspect 1920/1080 ≈ 1.778 gives
                                // height 562.5 and y offset 318.75, so glViewport(x, 318, 1000,
                                // 562). Skipped when nvr.xr.type is "2".
                                if (BrisatoVR.DEBUG_CAMERA_PREVIEW_VIEWPORT_ADAPTIVED && !view.xrTypeTwo){
                                    int[] gl_viewport = new int[4];
                                    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, gl_viewport, 0);
                                    float height = gl_viewport[2] / view.cameraAspect; // keep aspect
                                    float y_offset = (gl_viewport[3] - height) / 2;
                                    GLES20.glViewport(gl_viewport[0], (int) y_offset, gl_viewport[2], (int) height);
                                }

                                // draw camera preview.
                                if (!view.cameraPreviewReleased) {
                                    try {
                                        // Latches the newest camera frame into the OES texture,
                                        // which has to happen on the GL thread that owns it. A
                                        // failure is only logged, and drawing continues.
                                        view.cameraPreviewTexture.updateTexImage();
                                    } catch (Exception e) {
                                        Log.e("ccc", "\n\n cameraPreViewSurfaceTexture.updateTexImage error, " + e.getLocalizedMessage());
                                    }
                                    // Clears to transparent black before drawing the preview, so
                                    // this eye starts from an empty colour and depth buffer.
                                    GLES20.glClearColor(0, 0, 0, 0);
                                    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
                                    // The SurfaceTexture transform for the current frame is
                                    // passed, with the OES texture id, to the 2D UI quad that
                                    // draws the preview.
                                    view.cameraPreviewTexture.getTransformMatrix(view.textureMatArray);
                                    view.cameraTextureUI.drawExtTexture(eye.getType(), view.cameraTextureId, view.textureMatArray);
                                }
                            }

                            // The cast assumes the renderer is an NVRStereoRenderer on this path.
                            if (view.renderer != null && result >= 0) {
                                ((NVRStereoRenderer) view.renderer).onDrawEye(eyes[i]);
                            } else {
                                Log.w(NVRLog.LOG_TAG, "render is not setted");
                            }

                            // The gaze texture is drawn here only while useTexturePoint is set and
                            // showGaze has set showingGaze.
                            if (view.useTexturePoint) {
                                if (isShowTexturePoint()) {
                                    // On first use, builds the quad and a white gaze bitmap
                                    // texture, deleting any earlier texture id, and picks up the
                                    // IPD from the config array.
                                    if (view.useTexturePoint && gazeTextureRect == null) {
                                        if (view.useTexturePoint) {
                                            BrisatoMatrixState.setInitStack();
                                            BrisatoMatrixState.setCamera(0, 0, 0, 0, 0, -1f, 0f, 1f, 0f);
                                            if (gazeTexureId > 0) {
                                                GLES20.glDeleteTextures(1, new int[] { gazeTexureId }, 0);
                                            }

                                            gazeTextureRect = new BrisatoTextureRect(1f, 1f);
                                            Bitmap bmp = NVRUtils.getGazeBmp(1f, 1f, 1f);
                                            gazeTexureId = NVRUtils.initTexture(bmp, true);
                                            float[] configArray = getNVRConfigArray();
                                            if (configArray != null && configArray.length > 16) {
                                                // Config index 16 replaces the current ipd only when
                                                // it lies strictly between 0.055 and 0.07. A shorter
                                                // array or an out-of-range value keeps the 0.064
                                                // default.
                                                if (configArray[16] > 0.055 && configArray[16] < 0.07) {
                                                    ipd = configArray[16];
                                                }
                                            }
                                        }
                                    }

                                    Gaze gaze = view.getGaze();
                                    // A colour change rebuilds the gaze texture from a new bitmap
                                    // and then clears the flag. The rebuild therefore happens once
                                    // per change, on whichever eye sees it first.
                                    if (gaze.colorChanged) {
                                        float r = gaze.colorR;
                                        float g = gaze.colorG;
                                        float b = gaze.colorB;
                                        if (view.useTexturePoint) {
                                            if (gazeTexureId > 0) {
                                                GLES20.glDeleteTextures(1, new int[] { gazeTexureId }, 0);
                                            }
                                            Bitmap bitmap = NVRUtils.getGazeBmp(r, g, b);
                                            gazeTexureId = NVRUtils.initTexture(bitmap, true);
                                        }
                                        gaze.colorChanged = false;
                                    }
                                    BrisatoMatrixState.setProjectFrustum(eye.getPerspectiveMatrix());
                                    BrisatoMatrixState.pushMatrix();
                                    // Sizes above 4 fall back to index 0: size 2 scales by 0.042,
                                    // size 7 by 0.025.
                                    float size = gazeTextureRectSize[gaze.size > 4 ? 0 : gaze.size];
                                    BrisatoMatrixState.scale(size, size,1f);
                                    // Shifts the gaze sideways by half the IPD per eye before
                                    // pushing it out to the gaze distance. With ipd 0.064, the
                                    // left eye moves +0.032 and the right eye -0.032.
                                    float e = eye.getType() == NVREye.EYE_LEFT ? ipd : -ipd;
                                    BrisatoMatrixState.translate(e / 2, 0, gaze.getDistance());
                                    if (view.useTexturePoint && gazeTextureRect != null) {
                                        // Blending is enabled only around this draw, so the gaze's
                                        // transparent pixels do not cover the scene.
                                        GLES20.glEnable(GLES20.GL_BLEND);
                                        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                                        gazeTextureRect.drawSelf(gazeTexureId, false, true);
                                        GLES20.glDisable(GLES20.GL_BLEND);
                                    }
                                    BrisatoMatrixState.popMatrix();
                                }
                            }

                            if (vrUiLayer != null) {
                                vrUiLayer.onDrawVRUI(eyes[i]);
                            }

                        }

                        // Only the first eye is captured. The buffer holds width*height ints,
                        // while the read starts at (10,10) and spans width-10 by height-10 pixels,
                        // the same size handed to pushFrame.
                        if (i == 0 && syncBufferEnabled && syncBuffer != null) {
                            int width = viewport[2];
                            int height = viewport[3];
                            int[] pixels = new int[width * height];
                            IntBuffer intBuffer = IntBuffer.wrap(pixels);
                            intBuffer.position(0);
                            GLES20.glReadPixels(
                                    10, 10, width - 10, height - 10,
                                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer
                            );

                            syncBuffer.pushFrame(width - 10, height - 10, pixels);
                        }

                        // Each preDrawEye is paired with a postDrawEye, including when drawing was
                        // skipped for testMode or a negative result.
                        view.mBrisatoVRService.postDrawEye(type);
                    }
                }
            }

            // An NVRStereoRenderer6 may report the head view it drew with. Only a 16-float (4x4)
            // matrix is passed on, and this happens before postDraw.
            if (view.renderer instanceof NVRStereoRenderer6) {
                float[] headView = ((NVRStereoRenderer6) view.renderer).onSubmitFramePose();
                if (headView != null && headView.length == 16) {
                    view.mBrisatoVRService.UpdateFBOHeadView(headView);
                }
            }

            // Ends the frame in the service after all eyes and the pose submission.
            view.mBrisatoVRService.postDraw();


            if (view.renderer != null) {
                view.renderer.onFinFrame();
            }


            // Closes the capture opened by onBeginDrawFrame, tagged with this frame's number.
            BrisatoVideoCapture.getInstance().onFinishDrawFrame(frameId);


            // 渲染UI层内容到单独的FBO
            if (overlayUI != null && overlayUI.isEnabled() && overlayUI.isUseFBOMode()) {
                // The current framebuffer binding is saved so the overlay can render into its own
                // FBO and then restore the previous binding.
                int[] oldFrameBuffer = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFrameBuffer, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, overlayUI.getFrameBufferId());
                // A transparent clear leaves everything the overlay does not draw see-through.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glViewport(0, 0, overlayUI.getFBOWidth(), overlayUI.getFBOHeight());

                // Only an NVRStereoRenderer5 draws overlay content; with other renderers the FBO
                // stays cleared.
                if (renderer != null && renderer instanceof NVRStereoRenderer5) {
                    ((NVRStereoRenderer5) renderer).onDrawOverlayUI();
                }

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFrameBuffer[0]);
                // Resets the clear colour to opaque black after the transparent clear above.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            }

        }

        @Override
        public final void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.v(NVRLog.LOG_TAG, view.getContext().getPackageName() + "=================== surface changed: " + width + ", " + height);
            // The surface size goes to video capture first, then the service, then the app
            // renderer. Capture also receives the EGLConfig saved in onSurfaceCreated.
            BrisatoVideoCapture.getInstance().onSurfaceChanged(view.mConfig, width, height);
            if (view.mBrisatoVRService != null) {
                mBrisatoVRService.onSurfaceChanged(width, height);
            }

            if (renderer != null) {
                renderer.onSurfaceChanged(width, height);
            }
        }

        @Override
        public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
            BrisatoVR.logVerbose("GLRenderer.onSurfaceCreated");

            // Kept so that onSurfaceChanged can hand it to video capture.
            view.mConfig = config;

            // A system property value of "2" turns off the camera-preview letterboxing in
            // onDrawFrame; the default "-1" leaves it on.
            String xr_type = BrisatoVR.getSystemProperty("nvr.xr.type", "-1");
            view.xrTypeTwo = xr_type.equals("2");

            // With the marker plugin declared, this builds a fresh OES texture and SurfaceTexture
            // for the camera preview and resets the ready and released flags. Readiness then waits
            // for the event handled by cameraPreviewListener, registered here.
            if (BrisatoPluginManager.getInstance().isDeclaredPluginId(BrisatoPluginManager.getInstance().getMarkerPluginId())) {
                Log.d("ccc", "Marker Plugin Declared.");
                view.cameraPreviewReleased = false;
                view.cameraPreviewReady = false;
                view.cameraTextureUI = new BrisatoTexture2DUI(view);
                view.cameraTextureId = NVRUtils.createOESTextureID();
                view.cameraPreviewTexture = new SurfaceTexture(view.cameraTextureId);
                BrisatoEventManager.getInstance().dispatchEvent(new BrisatoEvent("e_cpsr"));
                BrisatoEventManager.getInstance().registerEventListener(view.cameraPreviewListener);

                BrisatoVR.logVerbose("createCameraPreviewSurfaceTexture");
            }

            // The parsed major, minor and release numbers are only logged.
            int[] gl_ver = NVRUtils.parseGLVersion(gl.glGetString(GL10.GL_VERSION));
            Log.v(TAG, "======== surface created , gl ver : major=" + gl_ver[0] + ",minor=" + gl_ver[1] + ",rel=" + gl_ver[2]);

            // The service is told before the app renderer. An NVRStereoRenderer4 also receives the
            // GL10 object before its own onSurfaceCreated.
            if (view.mBrisatoVRService != null) {
                mBrisatoVRService.onSurfaceCreated();
            }

            if (renderer != null) {
                if (renderer instanceof NVRStereoRenderer4) {
                    ((NVRStereoRenderer4) renderer).onGL10(gl);
                }
                renderer.onSurfaceCreated(config);
            }

            // Re-evaluated on every surface creation, so a recreated surface picks up the
            // service's current test setting.
            view.testMode = view.mBrisatoVRService != null &&
                    view.mBrisatoVRService.getNVRTest() == 1;

            // The VR UI layer is created only when service parameter NVR_ENABLE_VRUI is 1.
            if (view.mBrisatoVRService != null &&
                    view.mBrisatoVRService.getParameterIFromJni(BrisatoVRService.NVR_ENABLE_VRUI) == 1) {
                vrUiLayer = new BrisatoVRUILayer();
                vrUiLayer.init(view.getContext());
            }
        }
    }

    NVRRenderer renderer;
    private FrameRenderer glRenderer;

    /**
     * Installs the app renderer. In useCardboardSDK mode, the service wraps it and returns the
     * GLSurfaceView.Renderer installed here, once only. Otherwise the renderer is checked against
     * the multi-view settings and stored, and FrameRenderer is installed on the first call.
     */
    public void setNVRRenderer(NVRRenderer renderer) {
        if (EngineMode.useCardboardSDK) {
            if (renderSet) {
                Log.d(TAG, "useCardboardSDK && hasRender seted");
                return;
            }

            if (mBrisatoVRService == null) {
                return;
            }

            mBrisatoVRService.setVRView(this);

            // A null result leaves renderSet false, so a later call can try again.
            GLSurfaceView.Renderer serviceRenderer = mBrisatoVRService.setRenderer(renderer);
            if (serviceRenderer == null) {
                return;
            }

            super.setRenderer(serviceRenderer);
            renderSet = true;
            return;
        }

        // A null renderer is ignored and leaves any earlier renderer in place.
        if (renderer == null) {
            return;
        }
        // Rejects a multi-view renderer when multi-view is enabled but neither multi-view variant
        // is supported.
        if (!isSupportMultiView() && !isSupportMultiView2() && renderer instanceof NVRStereoRenderer2
                && isEnableMultiView()) {
            throw new IllegalArgumentException("\nNVR RENDERER CHECK FAILED: MultiView is NOT SUPPORT but SET A MultiView Renderer!!\n");
        }

        // When multi-view is enabled, only NVRStereoRenderer2 is accepted, because onDrawFrame
        // casts to it on that path.
        if (isEnableMultiView() && !(renderer instanceof NVRStereoRenderer2)) {
            throw new IllegalArgumentException("\nNVR RENDERER CHECK FAILED: MultiView is ONLY supported by NVRStereoRenderer2 !!\n");
        }

        this.renderer = renderer;

        if (mBrisatoVRService != null) {
            mBrisatoVRService.setVRView(this);
        }

        // GLSurfaceView accepts setRenderer only once, so FrameRenderer is installed once. Later
        // calls only change this.renderer, which FrameRenderer reads each frame.
        if (glRenderer == null) {
            glRenderer = new FrameRenderer();
            setRenderer(glRenderer);
        }

        renderSet = true;
    }

    public BrisatoVRView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * The activity argument is not kept; initialize takes the Activity from context when context
     * is one.
     */
    public BrisatoVRView(Context context, Activity activity) {
        super(context);
        initialize(context);
    }

    public BrisatoVRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Throws IllegalArgumentException when the NVR category is missing from the activity's
     * manifest entry, before any service is created.
     */
    private void initCardboard(Context context) {
        if (!EngineMode.isNvrCategoryDeclared(context)) {
            throw new IllegalArgumentException(
                    "Context is Activity -> "
                            + (context instanceof Activity)
                            + "\nTHE CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
        }

        // With VR state disabled, the service is told so right after it is created.
        vrStateEnabled = EngineMode.isVRStateEnabled(context);

        mBrisatoVRService = BrisatoVR.getBrisatoVRServiceForCardboard(context, this);
        if (!vrStateEnabled) {
            mBrisatoVRService.setVRState(false);
        }
        mBrisatoVRService.setSurfaceView(this);
        if (context instanceof Activity) {
            mBrisatoVRService.setActivity((Activity) context);
        }
        gaze = new Gaze();

        // Requests a GLES 2 context and, on API 11 and up, asks to keep the EGL context across
        // pause so GL objects can survive onPause.
        setEGLContextClientVersion(2);
        if (NVRUtils.getAndroidVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            setPreserveEGLContextOnPause(true);
        }
    }


    /**
     * Common constructor path: SDK init, a version log, then one of the two setups. Video capture
     * and OverlayUI are given the service afterwards, so both depend on mBrisatoVRService having
     * been set by that setup.
     */
    private void initialize(Context context) {
        BrisatoVR.initSdk(context);

        {
            // A missing package only logs a message, and construction continues.
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                BrisatoVR.logDebug("App Ver [" + info.versionName + " Base " + info.versionCode + "]" + info.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                BrisatoVR.logDebug("NameNotFoundException: " + e.getLocalizedMessage());
            }
        }

        if (EngineMode.useCardboardSDK) {
            initCardboard(context);
        } else {
            init(context);
        }

        BrisatoVideoCapture.getInstance().setBrisatoVRService(mBrisatoVRService);
        overlayUI = new OverlayUI(mBrisatoVRService);
    }

    public OverlayUI getOverlayUI() {
        return overlayUI;
    }

    private void init(Context context) {
        BrisatoVR.logDebug("BrisatoVRView.init." + this.hashCode());
        setEGLContextClientVersion(2);
        // Chooses 8-bit RGBA, a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        mBrisatoVRService = BrisatoVR.getBrisatoVRService(context);
        mBrisatoVRService.setSurfaceView(this);
        if (context instanceof Activity) {
            mBrisatoVRService.setActivity((Activity) context);
        }
        gaze = new Gaze();
        // Only this path binds the gaze to the service; initCardboard creates a Gaze without
        // binding it.
        gaze.bindService(mBrisatoVRService);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mBrisatoVRService != null) {
            mBrisatoVRService.onAttachWindow();
        }
        detached = false;
    }

    /**
     * Before a renderer is set there is no GL thread, so the runnable runs at once on the caller's
     * thread instead of being queued.
     */
    @Override
    public void queueEvent(Runnable runnable) {
        if (!renderSet) {
            runnable.run();
        } else {
            super.queueEvent(runnable);
        }
    }

    /**
     * Same run-inline-or-queue rule as queueEvent; used by surfaceDestroyed and renderDestroy.
     */
    public void queueEvent2(Runnable runnable) {
        if (!renderSet) {
            runnable.run();
        } else {
            super.queueEvent(runnable);
        }
    }

    /**
     * Teardown order: the service is told of the detach, and renderSet is cleared so later queued
     * work runs inline. Then the UI layer is disposed, the sensor is destroyed and released in
     * BrisatoVR, the sync buffer is stopped, and onDestroy drops references.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBrisatoVRService != null) {
            mBrisatoVRService.onDetachWindow();
        }
        renderSet = false;

        if (vrUiLayer != null) {
            vrUiLayer.dispose();
        }

        detached = true;

        // The sensor is fetched only if it has already been initialised, so detaching does not
        // create one.
        NVRSensor sensorService = BrisatoVR.isNVRSensorInited() ? BrisatoVR.getBrisatoSensor(getContext()) : null;
        if (sensorService != null) {
            sensorService.destroy();
        }
        BrisatoVR.destroyNVRSensor();

        destroySyncBuffer();

        onDestroy();

        Log.v(TAG, "=================== detached from window." + Thread.currentThread().toString());
    }

    public boolean isDetached() {
        return this.detached;
    }

    public void startFadeEffects(int degree, int totalTime) {

    }

    public int getFadeEffectsFactor() {
        return -1;
    }

    public void updateFadeEffectsFactor(int degree) {

    }

    public boolean isFadeEffectsRunning() {
        return false;
    }

    public void startFadeEffects(int degree, int totalTime, boolean fadeIn) {

    }

    public void clearFadeEffects() {

    }

    public void selfControllFadeEffects(boolean selfControll) {

    }

    public static final int FADE_IN = 0;

    public static final int FADE_OUT = 1;

    public boolean isSupportFadeEffects() {
        return false;
    }

    /**
     * Stops capture and unregisters its listener first, then ends the worker thread.
     */
    public void destroySyncBuffer() {
        stopSyncBuffer();
        if (syncBuffer != null) {
            syncBuffer.onDestroy();
        }
    }

    /**
     * Releases the camera preview texture and unregisters its listener, as renderDestroy does,
     * since a renderDestroy after this no longer sees them; otherwise drops references only. GL
     * objects are freed in surfaceDestroyInGL.
     */
    public void onDestroy() {
        if (gaze != null) {
            gaze.onDestroy();
        }

        BrisatoEventManager.getInstance().unregisterEventListener(cameraPreviewListener);
        if (cameraPreviewTexture != null) {
            cameraPreviewReleased = true;
            cameraPreviewTexture.release();
        }
        cameraTextureUI = null;
        cameraPreviewListener = null;
        cameraPreviewTexture = null;
        gazeTextureRect = null;
        headRotationListener = null;
        vrUiLayer = null;
        overlayUI = null;
        glRenderer = null;
        gaze = null;
        mConfig = null;
    }

    /**
     * Runs once per pause: further calls return early until onResume clears paused.
     */
    @Override
    public void onPause() {
        boolean directRender = mBrisatoVRService != null && mBrisatoVRService.isEnableDirectRender();
        Log.d(TAG, "onPause_" + directRender + "," + frameId + ", paused " + paused + ", resumed " + resumed);
        if (this.paused) {
            Log.w(TAG, "onPause has executed!!!");
            return;
        }
        this.paused = true;
        resumed = false;

        if (EngineMode.useCardboardSDK) {
            mBrisatoVRService.stopTracker();
        }

        // NVR_APP_PAUSED is set to 1 before any pause work.
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setIntKeyValue(BrisatoVRService.NVR_APP_PAUSED, 1);
        }

        // With direct render, the service pauses before the GL thread does; otherwise the GL
        // thread pauses first and the service follows. FPS reporting is switched off in both
        // orders.
        if (directRender) {
            if (mBrisatoVRService != null) {
                mBrisatoVRService.onPause();
                if (mBrisatoVRService.isEnableFPS()) {
                    mBrisatoVRService.enableFPS(false);
                }
            }
            super.onPause();
        } else {
            super.onPause();

            if (mBrisatoVRService != null) {
                mBrisatoVRService.onPause();
                if (mBrisatoVRService.isEnableFPS()) {
                    mBrisatoVRService.enableFPS(false);
                }
            }
        }
        Log.d(TAG, "onPause_finish");
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume," + frameId + ", paused " + paused + ", resumed " + resumed);
        // Runs once per resume. paused is cleared below so that onDrawFrame draws again.
        if (resumed) {
            Log.w("ccc", "onResume has executed!!!");
            return;
        }

        if (mBrisatoVRService != null) {
            mBrisatoVRService.setIntKeyValue(BrisatoVRService.NVR_APP_RESUME, 1);
        }

        this.resumed = true;
        this.paused = false;
        // GLSurfaceView.onResume needs the GL thread that setRenderer creates, so it is skipped
        // until a renderer is set.
        if (renderSet) {
            super.onResume();
        }

        if (mBrisatoVRService != null) {
            mBrisatoVRService.onResume();
            // FPS reporting is switched back on only if the service has it enabled.
            if (mBrisatoVRService.isEnableFPS()) {
                mBrisatoVRService.enableFPS(true);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Queues a log onto the GL thread, or runs it inline without a renderer, before
        // GLSurfaceView tears the surface down.
        queueEvent2(new Runnable() {
            @Override
            public void run() {
                BrisatoVR.logVerbose("GLSurfaceView.sufaceDestroyed."+  Thread.currentThread().toString());
            }
        });
        super.surfaceDestroyed(surfaceHolder);
    }

    /**
     * Belongs on the GL thread; renderDestroy queues it there. It shuts down the app renderer and
     * video capture, unbinds both quads, then deletes every owned texture in one glDeleteTextures
     * call.
     */
    public void surfaceDestroyInGL() {
        Log.d(TAG, ">>> surfaceDestroyInGL." + Thread.currentThread().toString());
        if (renderer != null) {
            renderer.onRendererShutdown();
        }

        BrisatoVideoCapture.getInstance().destroy();

        if (gazeTextureRect != null) {
            gazeTextureRect.unBind();
        }

        if (cameraTextureUI != null) {
            cameraTextureUI.unBind();
        }
        
        // A set collects the ids, so an id held by two owners is deleted only once. Each owner's
        // field is reset (gridTextureId to -1, the others to 0) so that no later pass deletes it
        // again.
        HashSet<Integer> _textureDeleteQueue = new HashSet<>();

        // 释放UIFBO的相关资源
        if (overlayUI != null && overlayUI.getTextureId() > 0) {
            _textureDeleteQueue.add(overlayUI.getTextureId());
            overlayUI.setTextureId(0);
        }

        // 释放手柄指示纹理资源
        if (gazeTexureId > 0) {
            _textureDeleteQueue.add(gazeTexureId);
            gazeTexureId = 0;
        }

        // gridTextureId is a static field on BrisatoVRApi, so resetting it here affects every
        // reader of that field.
        if (BrisatoVRApi.gridTextureId > 0) {
            _textureDeleteQueue.add(BrisatoVRApi.gridTextureId);
            BrisatoVRApi.gridTextureId = -1;
        }

        if (cameraTextureId > 0) {
            _textureDeleteQueue.add(cameraTextureId);
            cameraTextureId = 0;
        }

        if (_textureDeleteQueue.size() > 0) {
            int[] textures = new int[_textureDeleteQueue.size()];
            int i = 0;
            for (int id : _textureDeleteQueue) {
                textures[i++] = id;
            }
            GLES20.glDeleteTextures(_textureDeleteQueue.size(), textures, 0);

            BrisatoVR.logDebug("glDeleteTextures :" + Arrays.toString(textures));
        }

        _textureDeleteQueue.clear();

        // Sent last, after all GL deletions.
        BrisatoUnityNotification.getInstance().sendCmd(BrisatoUnityNotification.CMD_ID_DESTROY);
    }

    public Gaze getGaze() {
        return this.gaze;
    }

    /**
     * Returns the listener only while BrisatoAudio360Engine reports the FB engine enabled.
     * Otherwise the stored listener is set to null until setHeadRotationListener is called again.
     */
    public NVRHeadRotationListener getHeadRotationListener() {
        if (headRotationListener != null && !BrisatoAudio360Engine.isFBEngineEnabled()) {
            headRotationListener = null;
        }
        return headRotationListener;
    }

    public boolean startIntent(Intent intent) {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.startIntent(intent);
        }

        return false;
    }

    public boolean startIntent(String uri) {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.startIntent(uri);
        }

        return false;
    }

    public void setNVRGLStateListener(NVRGLStateListener listener) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setNVRGLStateListener(listener);
        }
    }

    public void setNVRConfig(NVRConfig config) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setNVRConfig(config);
        }
    }

    public void setNVRTrackerListener(NVRTrackerListener listener) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setNVRTrackerListener(listener);
        }
    }

    public void setGazeDistance(float distance) {
        gaze.setDistance(distance);
    }

    /**
     * The tracking mode may change only while frameId is at most 10. POSITION is refused without
     * 6DoF support, and both refusals are only logged.
     */
    public void setTrackingMode(TrackerMode mode) {
        if (frameId <= 10) {
            if (mBrisatoVRService != null) {
                if (!mBrisatoVRService.isSupport6Dof() && mode == TrackerMode.POSITION) {
                    Log.e(TAG, "Not support 6dof ,but TrackerMode is POSITION!!! ");
                } else {
                    mBrisatoVRService.setTrackingMode(mode);
                }
            }
        } else {
            Log.e(TAG, "setTrackingMode failed: tracking mode can only be changed when Frame is not Draw !!! ");
        }
    }

    public boolean isSupportMultiView() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isSupportMultiView();
        } else {
            return false;
        }
    }

    public boolean isEnableMultiView() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isEnableMultiView();
        } else {
            return false;
        }
    }

    /**
     * Without a service, the local flag stays unchanged along with the service's.
     */
    public void setEnableMultiView(boolean enable) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setEnableMultiView(enable);
            multiViewEnabled = enable;
        }
    }

    public boolean isSupportMultiView2() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isSupportMultiView2();
        } else {
            return false;
        }
    }

    public boolean isSupportDTR() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isSupportDTR();
        } else {
            return false;
        }
    }

    public boolean isSupportDirectRender() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isSupportDirectRender();
        } else {
            return false;
        }
    }

    public boolean isEnableDTRPolicy() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isEnableDTRPolicy();
        } else {
            return false;
        }
    }

    public boolean isEnableDirectRender() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isEnableDirectRender();
        } else {
            return false;
        }
    }

    public boolean isSupport6Dof() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isSupport6Dof();
        } else {
            return false;
        }
    }

    public void setEnableDTRPolicy(boolean enable) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setEnableDTRPolicy(enable);
        }
    }

    public void setEnableDirectRender(boolean enable) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setEnableDirectRender(enable);
        }
    }

    /**
     * Selects the gaze marker drawn by onDrawFrame. It takes effect through showGaze and hideGaze
     * when useCardboardSDK is off.
     */
    public void setUseTexturePoint(boolean useTexturePoint) {
        this.useTexturePoint = useTexturePoint;
    }

    public boolean isUseTexturePoint() {
        return useTexturePoint;
    }

    /**
     * Reports only the local showingGaze flag, not the service's own gaze state.
     */
    public boolean isShowTexturePoint() {
        return this.showingGaze;
    }

    // Dumps each received frame, flipped vertically and with red and blue swapped, as a PNG.
    private BrisatoEventListener syncBufferListener = new BrisatoEventListener() {
        @Override
        public void handleEvent(BrisatoEvent brisatoEvent) {
            // The event map carries the pixel ints with their width and height. data needs at
            // least width*height entries.
            int[] data = (int[])brisatoEvent.getObjDataMap().get("data");
            int width = (int)brisatoEvent.getObjDataMap().get("width");
            int height = (int)brisatoEvent.getObjDataMap().get("height");
            int[] array = new int[width * height];
            for (int i = 0; i < height; i++) {
                int head = i * width;
                for (int j = 0; j < width; j++) {
                    // Row i goes to row height-i-1. The bit expression keeps bits 8-15 and 24-31
                    // and swaps bits 0-7 with bits 16-23, so 0xAABBCCDD becomes 0xAADDCCBB.
                    int pixel = data[head + j];
                    array[(height - i - 1) * width + j] = pixel & ~0xff00ff | pixel << 16 & 0xff0000
                            | pixel >> 16 & 0xff;
                }
            }

            // File names count up from 0.png through the view's index field, which is only ever
            // incremented.
            String name = index + ".png";
            index++;
            Bitmap bitmap = Bitmap.createBitmap(array, width, height, Bitmap.Config.ARGB_8888);
            NVRUtils.saveBitmap("sdcard/sync_bitmap/" + name, bitmap);
        }

        @Override
        public String[] receivedEventTypes() {
            return new String[] {
                    "e_sbr"
            };
        }
    };

    /**
     * The first call creates and starts the thread; later calls resume it with setRunning(true).
     * The listener is registered on each start and removed in stopSyncBuffer.
     */
    public void startSyncBuffer() {
        syncBufferEnabled = true;
        BrisatoEventManager.getInstance().registerEventListener(syncBufferListener);
        if (syncBuffer == null) {
            syncBuffer = new SyncBufferThread();
            syncBuffer.start();
        } else {
            syncBuffer.setRunning(true);
        }
    }

    /**
     * Does nothing unless capture is on, so repeated calls only act once.
     */
    public void stopSyncBuffer() {
        if (syncBufferEnabled) {
            syncBufferEnabled = false;
            BrisatoEventManager.getInstance().unregisterEventListener(syncBufferListener);
            if (syncBuffer != null) {
                syncBuffer.setRunning(false);
            }
        }
    }

    public boolean isVideoMode() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isVideoMode();
        } else {
            return false;
        }
    }

    public void startVideoMode() {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.startVideoMode();
        }
    }

    public void stopVideoMode() {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.stopVideoMode();
        }
    }

    public void setDirectRenderToScreen(boolean direct) {
        this.directRenderToScreen = direct;
    }

    public void interceptTrackerReset(boolean intercept) {
        if (mBrisatoVRService == null) {
            return;
        }

        if (intercept) {
            mBrisatoVRService.interceptTrackerResetRev();
        } else {
            mBrisatoVRService.resumeTrackerResetRev();
        }
    }

    /**
     * Without a service, useCardboardSDK mode stores the choice in the static
     * EngineMode.useVREngine instead.
     */
    public void setUseVREngine(boolean value) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setUseVREngine(value);
        } else if (EngineMode.useCardboardSDK) {
            EngineMode.useVREngine = value;
        }
    }

    /**
     * Defaults to 1 without a service.
     */
    public int getAPILevel() {
        if (mBrisatoVRService == null) {
            return 1;
        }

        return mBrisatoVRService.getAPILevel();
    }

    public void setEnableFPS(boolean enable) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setEnableFPS(enable);
        }
    }

    /**
     * Returns the service's mode, or RENDERMODE_CONTINUOUSLY without a service. The mode argument
     * is not read.
     */
    public int getRenderMode(int mode) {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.getRenderMode();
        }

        return GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    }

    /**
     * Routes the mode to the service and does not call GLSurfaceView.setRenderMode, so the view's
     * own render mode is left as it was.
     */
    @Override
    public void setRenderMode(int mode) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setRenderMode(mode);
        }
    }

    @Override
    public void requestRender() {
        // Forwarded to the service instead of GLSurfaceView.requestRender; does nothing without a
        // service.
        if (mBrisatoVRService != null) {
            mBrisatoVRService.requestRender();
        }
    }

    public String getChannel() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.getChannel();
        }

        return "";
    }

    public void notifyVideoFrameUpdate() {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.notifyVideoFrameUpdate();
        }
    }

    public void setOptMode(boolean enabled) {
        if (mBrisatoVRService == null) {
            return;
        }
        mBrisatoVRService.setOptMode(enabled);
    }

    public void setGameMode(boolean enabled) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setGameMode(enabled);
        }
    }

    public int getInputKey(int key) {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.getInputKey(key);
        } else {
            return -1;
        }
    }

    public void switchSystemVRMode() {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.switchSystemVRMode();
        }
    }

    public void setSystemVRMode(int brisatoVRMode) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setSystemVRMode(brisatoVRMode);
        }
    }

    /**
     * Defaults to true without a service.
     */
    public boolean isDistortionEnabled() {
        if (mBrisatoVRService == null) {
            return true;
        }
        return mBrisatoVRService.isDistortionEnabled();
    }

    public void setDistortionEnable(boolean enabled) {
        if (mBrisatoVRService == null) {
            return;
        }
        mBrisatoVRService.setDistortionEnable(enabled);
    }

    public void setLowPowerMode(boolean enabled) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setLowPowerMode(enabled);
        }
    }

    public void setDisplayQuality(int scale) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setDisplayQuality(scale);
        }
    }

    private BrisatoTexture2DUI cameraTextureUI;
    private boolean useTexturePoint = false;
    /**
     * 0 until the gaze texture is first built; deleted and reset in surfaceDestroyInGL.
     */
    private int gazeTexureId;
    private BrisatoTextureRect gazeTextureRect;
    /**
     * Starts at -1 and becomes an OES texture id in onSurfaceCreated when the marker plugin is
     * declared.
     */
    private int cameraTextureId = -1;
    private SurfaceTexture cameraPreviewTexture;
    /**
     * Sequence number for the names of captured PNG files.
     */
    private int index = 0;
    private boolean showingGaze = false;
    /**
     * Gaze scales indexed by gaze.size; sizes above 4 use entry 0.
     */
    private float[] gazeTextureRectSize = new float[] {
            0.025f,
            0.066f,
            0.042f,
            0.01f,
            0.006f,
    };
    /**
     * Eye separation used to offset the gaze per eye; may be replaced from config index 16.
     */
    private float ipd = 0.064f;
    /**
     * Set by cameraPreviewListener. onDrawFrame draws the preview only once this is true.
     */
    private boolean cameraPreviewReady = false;
    /**
     * Set before the SurfaceTexture is released, so onDrawFrame stops calling updateTexImage on
     * it.
     */
    private boolean cameraPreviewReleased = false;
    private EGLConfig mConfig;
    private float[] textureMatArray = new float[16];

    /**
     * Camera width divided by height, set in getCameraPreViewSurfaceTexture; 1.0 until then.
     */
    private float cameraAspect = 1.0f;

    /**
     * True when the nvr.xr.type property read in onSurfaceCreated is "2".
     */
    private boolean xrTypeTwo = false;

    public BrisatoVRService getBrisatoVRService() {
        return mBrisatoVRService;
    }

    public BrisatoVRUILayer getBrisatoVRUILayer() {
        return this.vrUiLayer;
    }

    public void setHeadRotationListener(NVRHeadRotationListener listener) {
        this.headRotationListener = listener;
    }

    public boolean isAlignLine() {
        if (mBrisatoVRService == null) return false;
        return mBrisatoVRService.isAlignLine();
    }

    public void setAlignLine(boolean enabled) {
        if (mBrisatoVRService == null) {
            return;
        }
        this.mBrisatoVRService.setAlignLine(enabled);
    }

    /**
     * Without useCardboardSDK and with useTexturePoint, this view draws the gaze itself:
     * showingGaze is set, the service's gaze is hidden, and true is returned. Otherwise the
     * service decides, and with no service the result is false.
     */
    public boolean showGaze() {
        if (mBrisatoVRService != null) {
            if (!EngineMode.useCardboardSDK && useTexturePoint) {
                showingGaze = true;
                if (mBrisatoVRService != null) {
                    mBrisatoVRService.hideGaze();
                }
                return true;
            }else {
                return mBrisatoVRService.showGaze();
            }
        } else {
            return false;
        }
    }

    /**
     * Mirrors showGaze. In texture-point mode only the local flag is cleared and the service is
     * left alone.
     */
    public void hideGaze() {
        if (!EngineMode.useCardboardSDK && useTexturePoint) {
            showingGaze = false;
            return;
        }
        if (mBrisatoVRService != null) {
            mBrisatoVRService.hideGaze();
        }
    }

    /**
     * Records the preview aspect as a side effect; 1920x1080 gives about 1.778, used to letterbox
     * the preview. Returns null unless onSurfaceCreated set up the texture for the marker plugin.
     */
    public SurfaceTexture getCameraPreViewSurfaceTexture(int width, int height) {
        cameraAspect = (float)width / height;
        return this.cameraPreviewTexture;
    }

    /**
     * Marks the camera preview ready when its event arrives. Registered in onSurfaceCreated and
     * unregistered in onDestroy and renderDestroy.
     */
    private BrisatoEventListener cameraPreviewListener = new BrisatoEventListener() {
        @Override
        public void handleEvent(BrisatoEvent brisatoEvent) {
            cameraPreviewReady = true;
        }

        @Override
        public String[] receivedEventTypes() {
            return new String[] {
                    "e_cspm"
            };
        }
    };

    /**
     * Created in onSurfaceCreated only when the service enables the VR UI; disposed on detach and
     * nulled by onDestroy.
     */
    BrisatoVRUILayer vrUiLayer;
    public void regHandleNKey(int keycode) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.regHandleNKey(keycode);
        } else {
            Log.e(TAG, "regHandleNKey failed, mBrisatoVRService is null ," + keycode);
        }
    }

    public void registerSensorEventListener(SensorEventListener sensorEventListener) {
        if (mBrisatoVRService == null) {
            return;
        }
        mBrisatoVRService.registerSensorEventListener(sensorEventListener);
    }

    public void unRegisterSensorEventListener(SensorEventListener sensorEventListener) {
        if (mBrisatoVRService == null) {
            return;
        }

        mBrisatoVRService.unRegisterSensorEventListener(sensorEventListener);
    }

    public void lockTracker() {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.lockTracker();
        }
    }

    public void unlockTracker() {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.unlockTracker();
        }
    }

    /**
     * Returns an empty array without a service. The gaze setup in onDrawFrame checks for length >
     * 16 before reading index 16.
     */
    public float[] getNVRConfigArray() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.getNVRConfigArray();
        }
        return new float[0];
    }

    public void lockTrackerToFront() {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.lockTrackerToFront();
        }
    }

    /**
     * Releases the camera preview on the calling thread first, marking it released so onDrawFrame
     * stops updating it. It then queues surfaceDestroyInGL, which runs inline if no renderer is
     * set.
     */
    public void renderDestroy() {
        BrisatoVR.logVerbose("renderDestroy");

        BrisatoEventManager.getInstance().unregisterEventListener(cameraPreviewListener);

        if (cameraPreviewTexture != null) {
            cameraPreviewReleased = true;
            try {
                Log.d(TAG, "release.camera.preview.texture.start");
                cameraPreviewTexture.release();
                Log.d(TAG, "release.camera.preview.texture.end");
            } catch (Exception e) {
                Log.e(TAG, "cameraPreViewSurfaceTexture release error, " + e.getLocalizedMessage());
            }
            cameraPreviewTexture = null;
        }

        queueEvent2(new Runnable() {
            @Override
            public void run() {
                surfaceDestroyInGL();
            }
        });

    }

}
