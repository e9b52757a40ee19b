/*
 * Adapts a Cardboard stereo view to the SDK's service and client interfaces. Cardboard calls
 * onSurfaceCreated, onSurfaceChanged, then onNewFrame, onDrawEye once per eye and onFinishFrame
 * for each frame. Each callback turns the Cardboard head transform, eye and viewport into
 * HeadInfo, NVREye and NVRViewPort and passes them to the app's NVRStereoRenderer, drawing the
 * gaze point and overlay UI afterwards. Head pose comes from Cardboard, TrackerNative or an
 * external NVRSensor, with lock and verification overrides applied on top. Lens and FOV
 * configuration is read from the system VR manager when it exists, else from BrisatoVRManager, and
 * written into the Cardboard device params and both eyes; native-backed calls go to
 * BrisatoVRServiceGL only while mNativeService is nonzero.
 */
package com.brisato.lib.vr;

import android.Manifest;
import android.app.Activity;
import android.app.INibiruVRManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.CardboardViewApi;
import com.google.vrtoolkit.cardboard.CardboardViewNativeImpl;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.FieldOfView;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.brisato.api.ControllerConfig;
import com.brisato.lib.vr.listener.NVRDeviceStatusListener;
import com.brisato.lib.vr.listener.NVREyeInfoListener;
import com.brisato.lib.vr.listener.NVRHeadRotationListener;
import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRSyncFrameCoordListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.listener.NVRVerifyListener;
import com.brisato.lib.vr.model.BrisatoColorRect;
import com.brisato.lib.vr.model.BrisatoMatrixState;
import com.brisato.lib.vr.model.BrisatoPoint;
import com.brisato.lib.vr.model.BrisatoTexture2DUI;
import com.brisato.lib.vr.model.BrisatoTextureRect;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.sensor.NVRSensorListener;
import com.brisato.lib.vr.sensor.ValsaTraManager;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.TrackerNative;
import com.brisato.lib.vr.verify.BrisatoRequestUtil;
import com.brisato.lib.vr.video.BrisatoVideoCapture;
import com.brisato.vrconfig.NVRConfig;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class BrisatoVRServiceCardboard implements CardboardView.StereoRenderer,
        BrisatoVRClient, BrisatoVRService {

    /**
     * Handle returned by initNativeApi; it stays 0 when the native library fails to load and is
     * set back to 0 in onDetachWindow. Many forwarding methods check it before touching
     * brisatoVRServiceGL.
     */
    private long mNativeService = 0;
    private BrisatoVRServiceGL brisatoVRServiceGL;
    NVRStereoRenderer mRenderer;
    CardboardViewApi mCardboardApi = null;

    /**
     * Set from the system manager's can_write_cardboard_params parameter; when false, every FOV or
     * config change still updates the NVREye objects but is not written into the Cardboard device
     * params.
     */
    private boolean canWriteCardboardParams = true;

    boolean isLockTracker = false;
    /**
     * Head view from the most recent transHeadInfo, captured before any lock override, so
     * lockTracker and checkMachineStatus see the real pose.
     */
    private float[] lastHeadMatrix = new float[16];
    /**
     * Pose frozen by lockTracker; transHeadInfo substitutes it while the lock state is
     * LOCK_CURRENT.
     */
    private float[] savedLockMatrix = new float[16];
    TRACKER_LOCK_STATE mTrackerLockState = TRACKER_LOCK_STATE.LOCK_NONE;

    private EGLConfig mConfig;
    /**
     * Holds twice the per-callback width from onSurfaceChanged, so the landscape check in
     * onNewFrame compares the full two-eye width against the height.
     */
    int mWidth = 1920;
    int mHeight = 1080;

    Context mContext;
    NVRGLStateListener mGLStateListener = null;
    private TrackerNative trackerNative;
    private float[] unitMatrix = new float[16];
    boolean hasDistortionCorrection = false;
    private boolean useTexturePoint = false;
    private boolean showSDKGaze = false;
    private boolean isVideoCapturing = false;
    /**
     * Gaze sizes indexed by Gaze.size; any size above 4 falls back to index 0, so size 2 at scale
     * 1.5 draws at 0.048 × 1.5 = 0.072.
     */
    private float[] gazeTextureRectSize = new float[]{0.042f, 0.066f, 0.048f, 0.02f, 0.008f};
    float[] cameraView = new float[16];
    float[] fps = new float[2];
    /**
     * Left-eye FOV as left, right, bottom, top, captured on the first changeFov call and never
     * cleared, so resetFov always returns to the angles from before any change.
     */
    private float[] fovCache = null;

    /**
     * Starts at 999 as a marker that onResume tests: if it still holds 999, resume sets it to 20
     * and skips the black warm-up frames.
     */
    long frameId = 0;
    private BrisatoTextureRect gazeTextureRect;
    private int gazeTexureId;
    private BrisatoPoint pointUI;
    private BrisatoColorRect brisatoColorRect;

    HeadInfo headInfo;
    FpsCounter collection;

    FovParams mPara;
    NVRViewPort viewPort;
    NVREye leftEye;
    NVREye rightEye;


    /**
     * Head view and position delivered by the external sensor.
     */
    private float[] mExtSensorHeadView;
    /**
     * Latest position from the external sensor listener; stays null until the first
     * onHeadPosition, and is applied only when the tracking mode is POSITION.
     */
    private float[] mExtSensorPosition;

    /**
     * Set by onNewFrame whenever it cleared the frame instead of drawing, so onDrawEye skips both
     * eyes for that frame.
     */
    boolean needClearColor = false;


    /**
     * Sleep sensor type reported by the system service.
     */
    String sensorSleepType;

    private boolean isUseVREngine;
    private NVRSensor nvrSensor;
    /**
     * Tracks whether mCardboardApi.onPause has run, so onPause after stopTracker does not pause
     * Cardboard twice; onResume clears it.
     */
    boolean cardboardApiPaused = false;

    @Override
    public float dispathHeadPoseData(float[] headPoseData) {
        return 0;
    }

    @Override
    public void forceFBOLow(boolean force) {
        Log.w("ccc", "Cardboard Mode not support this method ! Please Check......");
    }

    @Override
    public boolean isForceFBOLow() {
        Log.w("ccc", "Cardboard Mode not support this method ! Please Check......");
        return false;
    }

    @Override
    public INibiruVRManager getBrisatoVRManager() {
        return mBrisatoVROSManger;
    }

    @Override
    public BrisatoVRManager getOldBrisatoVRManager() {
        return mVRManager;
    }

    @Override
    public TRACKER_LOCK_STATE getTrackerLockState() {
        return mTrackerLockState;
    }

    @Override
    public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer) {

        if (mCardboardApi == null) {
            return null;
        }

        if (renderer == null) {
            return null;
        }

        mRenderer = (NVRStereoRenderer) renderer;

        return mCardboardApi.setRenderer(this);
    }

    @Override
    public void onResetHeadTracker() {
        resetHeadTracker();
    }

    @Override
    public void resetHeadTracker() {
        if (mCardboardApi == null) {
            return;
        }
        NVRLog.v("reset head tracker");
        if (trackerNative != null) {
            trackerNative.reset();
        }
        if (nvrSensor != null) {
            nvrSensor.reset();
        }
        if (EngineMode.trackerType == TRACKER.ORIGIN) {
            mCardboardApi.resetHeadTracker();
        }
    }

    @Override
    public void setUseVREngine(boolean useVREngine) {
        // Reapplies configuration because isLoadEngineConfig depends on this flag; if
        // getCardboardConfig yields null, setNVRConfig does nothing.
        isUseVREngine = useVREngine;
        setNVRConfig(getCardboardConfig());
    }

    @Override
    public boolean isUseVREngine() {
        return isUseVREngine;
    }

    @Override
    public void setIntKeyValue(int key, int value) {
        if (key == 43 || key == 45 || key == 46) {
            return;
        }
        if (brisatoVRServiceGL != null && key == 63) {
            brisatoVRServiceGL.setIntKeyValue(key, value);
            return;
        }
        if (key == 58) {

            isVideoCapturing = (value == 1);
        }

    }

    @Override
    public void setIntArrayKeyValue(int key, int[] values) {
        if (brisatoVRServiceGL != null && mNativeService != 0) {
            brisatoVRServiceGL.setIntArrayKeyValue(key, values);
        }

    }

    @Override
    public void setStringKeyValue(int key, String value) {
        if (brisatoVRServiceGL != null) {
            brisatoVRServiceGL.setStringKeyValue(key, value);
        }
    }

    @Override
    public void setNVRParamFloatArray(int key, float[] values) {

    }

    @Override
    public int getIntValue(int key) {
        if (key == 46) {
            return 0;
        } else if (key == 44) {
            return 0;
        } else if (key == 43) {
            return 1;
        } else if (key == 50) {
            return (int) (leftEye.getPerspectiveZ()[0] * 1000);
        }
        return -1;
    }

    @Override
    public int getEngineType() {
        return -1;
    }

    @Override
    public int getRenderMode() {
        return 0;
    }

    @Override
    public void setRenderMode(int renderMode) {
    }

    @Override
    public void bindThreadCpusetGroup(int type) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setParameters("bindThreadCpusetGroup", String.valueOf(type));
        }
    }

    public void setPerspective(float znear, float zfar) {
        // Both eyes get the same near and far planes; an eye that is still null is skipped.
        if (leftEye != null) {
            leftEye.setPerspectiveZ(znear, zfar);
        }
        if (rightEye != null) {
            rightEye.setPerspectiveZ(znear, zfar);
        }
    }

    @Override
    public void checkWifiDisplayState() {

    }

    @Override
    public void setPerformanceLevel(int level) {

    }

    @Override
    public void setCPUPerformanceLevel(int level) {

    }

    @Override
    public void setGPUPerformanceLevel(int level) {

    }

    @Override
    public void setQCOMFoveationLevel(int value) {

    }

    @Override
    public void setDisplayQuality(int displayQuality) {

    }

    @Override
    public void setEnableFPS(boolean enable) {
        enableFPS(enable);
    }

    @Override
    public void setEnableBlackBoarder(boolean enable) {

    }

    @Override
    public void setNVREyeInfoListener(NVREyeInfoListener listener) {

    }

    @Override
    public void update3rdPoseData(float[] poseData) {

    }

    @Override
    public float[] getNativeFBOHeadView(int index, float predictTime) {
        return null;
    }

    @Override
    public float[] getNativeFBOQuaternion(int index, float predictTime) {
        return new float[4];
    }

    @Override
    public float[] getNativeFBOHeadView(float predictTime) {
        return null;
    }

    @Override
    public NVRSensor getNVRSensor() {
        return nvrSensor;
    }

    @Override
    public int getRealEngineType() {
        return 0;
    }

    @Override
    public void UpdateFBOHeadView(float[] quaternion) {

    }

    @Override
    public void UpdateFBOQuaternion(float[] quaternion) {

    }

    @Override
    public void UpdateFBOHeadView2(long frameId, long timestamp, float[] rotation) {

    }

    @Override
    public float[] getNativeFBOHeadView() {
        return null;
    }

    @Override
    public boolean isSupportMultiView() {
        return false;
    }

    @Override
    public void setEnableMultiView(boolean enable) {
    }

    @Override
    public void setEnableDirectRender(boolean enable) {
    }

    @Override
    public boolean isEnableMultiView() {
        return false;
    }

    @Override
    public boolean isSupportDirectRender() {
        return true;
    }

    @Override
    public boolean isEnableDirectRender() {
        return true;
    }

    @Override
    public boolean isSupportMultiView2() {
        return false;
    }

    @Override
    public float getRenderFovScale() {
        return 1f;
    }

    @Override
    public NVREye[] getRenderEyes() {
        return null;
    }

    @Override
    public void setSyncFrameCoordListener(NVRSyncFrameCoordListener listener) {

    }

    @Override
    public boolean isSupportDTR() {
        return false;
    }

    @Override
    public void setEnableDTRPolicy(boolean enable) {

    }

    @Override
    public void setDTRFrameFloorLevel(int level) {

    }

    @Override
    public void setDTRMode(boolean enable) {
    }

    @Override
    public void setDTRLevel(int level) {
    }

    @Override
    public boolean isDTRMode() {
        return false;
    }

    @Override
    public int getDTRLevel() {
        return 0;
    }

    @Override
    public boolean isEnableDTRPolicy() {
        return false;
    }

    @Override
    public void setNVRGLStateListener(NVRGLStateListener listener) {
        mGLStateListener = listener;
    }

    @Override
    public Platform getPlatform() {
        return mPlatform;
    }

    @Override
    public boolean isSyncFrameSupported() {
        return false;
    }

    @Override
    public boolean isSyncFrameEnabled() {
        if (brisatoVRServiceGL != null && mNativeService != 0) {
            return brisatoVRServiceGL.isSyncFrameEnabled();
        }
        return false;
    }

    @Override
    public String getSyncFrameUrl() {
        if (brisatoVRServiceGL != null && mNativeService != 0) {
            return brisatoVRServiceGL.getSyncFrameUrl();
        }
        return null;
    }

    @Override
    public void setEnableSyncFrame(boolean enable) {
        if (brisatoVRServiceGL != null && mNativeService != 0) {
            brisatoVRServiceGL.setEnableSyncFrame(enable);
        }
    }

    @Override
    public void setEnableWifiDisplay(boolean enable) {
    }

    @Override
    public void setProjectionNearFar(float nearClip, float farClip) {
        setPerspective(nearClip, farClip);
    }

    @Override
    public int getVerifyStatus() {
        if (brisatoVRServiceGL == null) {
            return -1;
        }

        return brisatoVRServiceGL.getVerifyStatus();
    }

    public void setVerifyListener(NVRVerifyListener listener) {

    }

    @Override
    public void setColorSpaceType(ColorSpaceType typeLinear) {

    }

    @Override
    public ColorSpaceType getColorSpaceType() {
        return ColorSpaceType.GAMMA;
    }

    @Override
    public void setGazeColor(float r, float g, float b) {
        if (brisatoVRServiceGL != null) {
            brisatoVRServiceGL.setGazeColor(r, g, b);
        }
    }

    @Override
    public void setGazeSize(int size) {
        if (brisatoVRServiceGL != null) {
            brisatoVRServiceGL.setGazeSize(size);
        }
    }

    @Override
    public void setGazeScale(float scale) {
        setStringKeyValue(71, String.valueOf(scale));
    }

    @Override
    public void setGazeDistance(float distance) {
        if (brisatoVRServiceGL != null) {
            brisatoVRServiceGL.setGazeDistance(distance);
        }
    }

    @Override
    public boolean showGaze() {
        showSDKGaze = true;
        return true;
    }

    @Override
    public void hideGaze() {
        showSDKGaze = false;
    }

    @Override
    public boolean isGazeShow() {
        return showSDKGaze;
    }

    @Override
    public void setLowPowerMode(boolean enable) {

    }

    @Override
    public void onLowPowerMode(boolean enable) {

    }

    @Override
    public boolean isInteractionSDKEnabled() {
        return false;
    }

    @Override
    public long getServicePtr() {
        return mNativeService;
    }

    @Override
    public void lockTrackerToFront() {
        if (isLockTracker) {
            return;
        }
        resetHeadTracker();
        if (leftEye != null) {
            leftEye.lock(1);
        }
        if (rightEye != null) {
            rightEye.lock(1);
        }
        isLockTracker = true;
        mTrackerLockState = TRACKER_LOCK_STATE.LOCK_FRONT;
    }

    @Override
    public void lockTracker() {
        if (isLockTracker) {
            return;
        }

        NVRLog.v("lock to current");

        if (leftEye != null) {
            leftEye.lock(0);
        }
        if (rightEye != null) {
            rightEye.lock(0);
        }
        System.arraycopy(lastHeadMatrix, 0, savedLockMatrix, 0, lastHeadMatrix.length);
        isLockTracker = true;
        mTrackerLockState = TRACKER_LOCK_STATE.LOCK_CURRENT;
    }

    @Override
    public void unlockTracker() {
        if (!isLockTracker) {
            return;
        }
        if (leftEye != null) {
            leftEye.unlock();
        }
        if (rightEye != null) {
            rightEye.unlock();
        }
        isLockTracker = false;
        mTrackerLockState = TRACKER_LOCK_STATE.LOCK_NONE;
    }

    @Override
    public void setIpd(float ipd) {

    }

    @Override
    public boolean isTimeWarpEnabled() {
        return false;
    }

    @Override
    public void setTimeWarpEnable(boolean enable) {

    }

    @Override
    public void setNVRParamI(int key, int value) {

    }

    @Override
    public int getNVRParamI(int key) {
        return 0;
    }

    @Override
    public void setGameMode(boolean open) {

    }

    @Override
    public float getConfigNear() {
        if (brisatoVRServiceGL != null && mNativeService != 0) {
            return brisatoVRServiceGL.getConfigNear();
        }
        return 0.032f;
    }

    @Override
    public int getInputKey(int keycode) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                return KeyEvent.KEYCODE_BACK;
            case KeyEvent.KEYCODE_BUTTON_MODE:
                return KeyEvent.KEYCODE_BUTTON_MODE;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return KeyEvent.KEYCODE_DPAD_CENTER;
            case KeyEvent.KEYCODE_BUTTON_B:
                return KeyEvent.KEYCODE_BACK;
            case KeyEvent.KEYCODE_DPAD_UP:
                return KeyEvent.KEYCODE_DPAD_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return KeyEvent.KEYCODE_DPAD_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        return -1;
    }

    @Override
    public String getResultStr() {
        return null;
    }

    @Override
    public float getTrackPositionScale() {
        return 1f;
    }

    @Override
    public boolean isDFTMode() {
        return false;
    }

    @Override
    public boolean isVideoMode() {
        return false;
    }

    @Override
    public void setTrackPositionScale(float scale) {

    }

    @Override
    public void setTrackingMode(TrackerMode mode) {
        // Read by transHeadInfo; only POSITION applies the external sensor position to HeadInfo.
        this.trackerMode = mode;
    }

    private TrackerMode trackerMode;

    public NVREye transEye(Eye eye) {

        float[] rawEyeView = eye.getEyeView();

        if (EngineMode.trackerType == TRACKER.NVR && trackerNative != null) {
            rawEyeView = trackerNative.getEyeView(eye.getType());
        }
        if (nvrSensor != null && nvrSensor.hasRotationMode()) {
            rawEyeView = getEyeViewByExtSensor(eye.getType());
        }
        if (getVerifyStatus() == 4) {
            rawEyeView = unitMatrix;
        }

        if (eye.getType() == 1) {
            leftEye.updateView(rawEyeView);
            return leftEye;
        } else if (eye.getType() == 2) {
            rightEye.updateView(rawEyeView);
            return rightEye;
        }
        return null;
    }

    public NVRViewPort transViewPort(Viewport vp) {
        // Copies into the single shared viewPort, so the returned object is overwritten by the
        // next call.
        viewPort.x = vp.x;
        viewPort.y = vp.y;
        viewPort.width = vp.width;
        viewPort.height = vp.height;
        return viewPort;
    }


    @SuppressWarnings("deprecation")
    public HeadInfo transHeadInfo(HeadTransform headTransform) {

        float[] rawHead;
        if (EngineMode.trackerType == TRACKER.NVR && trackerNative != null) {
            rawHead = trackerNative.getHeadInfo(40000000L).getHeadView();
            headInfo.updateHeadView(rawHead);
        } else {
            headTransform.getHeadView(headInfo.getHeadViewInternal(), 0);
        }

        if (nvrSensor != null && nvrSensor.hasRotationMode()) {
            headInfo.updateHeadView(mExtSensorHeadView);
        }

        System.arraycopy(headInfo.getHeadView(), 0, lastHeadMatrix, 0, headInfo.getHeadView().length);
        if (headInfo.isEnableOriginRotMatrix) {
            System.arraycopy(
                    headInfo.getHeadView(),
                    0,
                    headInfo.getOriginalHeadViewInternal(),
                    0,
                    headInfo.getHeadView().length);
        }


        if (isLockTracker) {
            if (mTrackerLockState == TRACKER_LOCK_STATE.LOCK_CURRENT) {
                headInfo.updateHeadView(savedLockMatrix);
            } else {
                headInfo.updateHeadView(unitMatrix);
            }
        }


        if (trackerMode == TrackerMode.POSITION) {
            if (mExtSensorPosition != null) {
                headInfo.setPosition(mExtSensorPosition[0], mExtSensorPosition[1], mExtSensorPosition[2]);
            }
        }
        return headInfo;
    }

    private long lastCheckEulerAnglesTime = 0;
    private float[] lastCheckEulerAngles = null;

    /**
     * 检测设备是在静止状态还是在移动状态
     *
     * @param head
     */
    public void checkMachineStatus(HeadInfo head) {

        if (sensorSleepType != null) {
            if ("1".equals(sensorSleepType)) {
            }
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (lastCheckEulerAnglesTime == 0) {
            lastCheckEulerAnglesTime = System.currentTimeMillis();
        }
        if ((currentTimeMillis - lastCheckEulerAnglesTime) > 50) {
            float[] curAngle = new float[3];
            head.getEulerAnglesFromMatrix(curAngle, lastHeadMatrix);
            if (lastCheckEulerAngles == null) {
                lastCheckEulerAngles = curAngle;
            }
            boolean changed = NVRUtils.checkDataChanged(lastCheckEulerAngles, curAngle);
            if (mBrisatoVROSManger != null && !changed) {
                mBrisatoVROSManger.setParameters("machine_static_status", "0");
            } else if (mBrisatoVROSManger != null && changed) {
                mBrisatoVROSManger.setParameters("machine_static_status", "1");
            }

            lastCheckEulerAnglesTime = currentTimeMillis;
            lastCheckEulerAngles = curAngle;
        }
    }

    /**
     * Only stored and returned here, except that changeReticleStyle turns texture gaze mode off
     * for style 0.
     */
    int reticleStyle = 0;

    /**
     * Draws the overlay UI.
     */
    BrisatoTexture2DUI brisatoTexture2DUI;

    @Override
    public NVRTrackerListener getNVRTrackerListener() {
        return trackerListener;
    }

    @Override
    public void notifyVideoFrameUpdate() {

    }

    private NVRTrackerListener trackerListener;

    @Override
    public int getAPILevel() {
        return 1;
    }

    @Override
    public int getNativeReleseDate() {
        if (BrisatoVRApi.NVR_SDK_VERSION > 227) {
            if (brisatoVRServiceGL != null && mNativeService != 0) {
                return brisatoVRServiceGL.getReleaseDate();
            }
        }
        return -1;
    }

    @Override
    public int getNativeRevisionVersion() {
        if (BrisatoVRApi.NVR_SDK_VERSION > 227) {
            if (brisatoVRServiceGL != null && mNativeService != 0) {
                return brisatoVRServiceGL.getRevisionVersion();
            }
        }
        return -1;
    }


    private void reCreateGazeTextureId() {
        // Rebuilds the gaze texture in the Gaze's current colour, deleting the old one first; it
        // only runs in texture mode and makes GL calls, so it must run on the GL thread, as it
        // does from onDrawEye.
        if (useTexturePoint) {
            GLES20.glDeleteTextures(1, new int[]{gazeTexureId}, 0);
            float[] rgb = brisatoVRView.getGaze().getColor();
            Bitmap gazeBmp = NVRUtils.getGazeBmp(rgb[0], rgb[1], rgb[2]);
            gazeTexureId = NVRUtils.initTexture(gazeBmp, true);
        }
    }

    @Override
    public int getSDKKeyVerifyStatus() {
        return -1;
    }


    @Override
    public int getParameterIFromJni(int key) {
        return 0;
    }

    @Override
    public ControllerConfig getControllerModelConfig(int type) {
        return null;
    }

    @Override
    public boolean isSupportControllerModel() {
        return false;
    }

    @Override
    public boolean isEnablePredictionPose() {
        return false;
    }

    @Override
    public void setHeadPoseCallbackPredictTime(float predictTime) {

    }

    @Override
    public void startAsyncHeadPoseCallback() {

    }

    @Override
    public void stopAsyncHeadPoseCallback() {

    }

    @Override
    public void registerHeadPoseListener(NVRHeadRotationListener listener, int type) {

    }

    @Override
    public void unregisterHeadPoseListener(NVRHeadRotationListener listener) {

    }

    @Override
    public boolean isVerifySDKKeyMode() {
        return false;
    }

    @Override
    public void startScreenShot(String path, int startX, int startY, int width, int height, NVRScreenShotListener listener) {

    }

    @Override
    public void regHandleNKey(int open) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setNKeyHandler(open == 1);
        } else {
            if (mContext != null) {
                Intent intent = new Intent("com.brisato.mode.self.action");
                intent.putExtra("brisato_mode", open == 1);
                mContext.sendBroadcast(intent);
            }
        }

    }

    @Override
    public int getTrackerZRotation() {
        return 0;
    }

    /**
     * Handles two broadcast actions. A reset resets head tracking unless resets are intercepted,
     * and the tracker listener is told in both cases, together with the intercept flag. A command
     * needs a CMD_KEY extra; CMD_VALUE is read as int or string, and any other type leaves the int
     * at Integer.MIN_VALUE and the string null before parseAdbCMD.
     */
    private class NVRActionReceiver extends BroadcastReceiver {

        private BrisatoVRServiceCardboard service = BrisatoVRServiceCardboard.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("test", "Cardboard REV HEAD RESET BROADCAST , intercept = " + service.interceptTrackerReset);
            if ("com.brisato.vr.sdk.action.reset".equals(intent.getAction())) {
                if (!service.interceptTrackerReset) {
                    service.resetHeadTracker();
                }
                if (trackerListener != null) {
                    trackerListener.onResetTrigger(service.interceptTrackerReset);
                }
            }
            else if ("com.brisato.adb.cmd".equals(intent.getAction())) {
                if (intent.getExtras() == null || intent.getExtras().get("CMD_KEY") == null) {
                    Log.w("ccc", "no CMD_KEY extra");
                    return;
                }
                String key = intent.getExtras().get("CMD_KEY").toString();
                String strValue = null;
                int intValue = Integer.MIN_VALUE;
                if (intent.getExtras().get("CMD_VALUE") instanceof Integer) {
                    intValue = intent.getIntExtra("CMD_VALUE", Integer.MIN_VALUE);
                } else if (intent.getExtras().get("CMD_VALUE") instanceof String) {
                    strValue = intent.getStringExtra("CMD_VALUE");
                }
                BrisatoVRApi.parseAdbCMD(service, key, intValue, strValue);
            }
        }
    }

    boolean resumed = false;

    /**
     * Setup order matters: the native library and GL service come first, because the SDK version
     * and platform info come from them. The system manager then supplies log, distortion,
     * point-mode, FPS and config settings, and the tracker is chosen from the sensor's data
     * source. When the library fails to load, the platform is built empty and mNativeService stays
     * 0. Without a system manager a BrisatoVRManager is started instead.
     */
    BrisatoVRServiceCardboard(Context context, GLSurfaceView glSurfaceView) {
        this.mContext = context;
        if (mActivity == null) {
            if (mContext instanceof Activity) {
                mActivity = (Activity) mContext;
            }
        }

        boolean isNativeLoaded = false;
        // The library name comes from getNVRLib; any Throwable from loading, including
        // UnsatisfiedLinkError, is logged and leaves the service running without native support.
        String name = BrisatoVRApi.getNVRLib(mContext, false, -1, 6);
        try {
            System.loadLibrary(name);
            isNativeLoaded = true;
            Log.d("ccc", "cardboard load lib succ ," + name);
        } catch (Throwable e) {
            Log.e("ccc", "cardboard can not link core lib" + e.getLocalizedMessage());
        }

        if (isNativeLoaded) {

            brisatoVRServiceGL = new BrisatoVRServiceGL(mContext);
            mNativeService = brisatoVRServiceGL.initNativeApi(glSurfaceView, mActivity, 6);
            brisatoVRServiceGL.setNativeService(mNativeService);

            // SDK version reported by the native layer
            BrisatoVRApi.NVR_SDK_VERSION = brisatoVRServiceGL.getNVRParamI(mNativeService, 17);

            // Needs this service and the application context; runs only when native support
            // loaded.
            ValsaTraManager.getInstance().initialize(this, mContext.getApplicationContext());
            brisatoVRServiceGL.setNVRParamI(mNativeService, 57, BrisatoRequestUtil.isNetworkAvailable(mContext) ? 1 : 0);

            mPlatform = new Platform(brisatoVRServiceGL.getPlatformInfo(mNativeService));
        } else {
            mPlatform = new Platform();
        }
        frameId = 999;

        nvrSensor = BrisatoVR.getBrisatoSensor(mContext);
        nvrSensor.setBrisatoVRService(this);
        mExtSensorHeadView = new float[16];
        Matrix.setIdentityM(mExtSensorHeadView, 0);

        isLauncherApp = TextUtils.equals("com.android.brisato.settings.vr", mContext.getPackageName())
                || TextUtils.equals("com.brisato.launcher3d", mContext.getPackageName());
        // This value is replaced a few lines below by EngineMode.useVREngine, which is what stays.
        isUseVREngine = true;

        // Identity start values: the lock and last-head matrices are valid before the first frame,
        // and unitMatrix is the fixed pose for front locks and verify status 4.
        Matrix.setIdentityM(unitMatrix, 0);
        Matrix.setIdentityM(lastHeadMatrix, 0);
        Matrix.setIdentityM(savedLockMatrix, 0);

        isUseVREngine = EngineMode.useVREngine;
        mCardboardApi = new CardboardViewNativeImpl(context, glSurfaceView);

        headInfo = new HeadInfo();

        mPara = new FovParams();
        viewPort = new NVRViewPort();
        leftEye = new NVREye(0, mPara);
        rightEye = new NVREye(1, mPara);

        mPlatform.performanceLevel = 0;

        // May be null on systems without the VR system service; everything after that depends on
        // the manager checks for null first.
        mBrisatoVROSManger = (INibiruVRManager) context.getSystemService("nibiruvr");
        if (mBrisatoVROSManger != null) {
            String canWriteParam = mBrisatoVROSManger.getParameters("can_write_cardboard_params");
            canWriteCardboardParams = canWriteParam != null ? Boolean.valueOf(canWriteParam) : true; // 由service 决定当前的程序是否能修改cardboard参数值
            sensorSleepType = mBrisatoVROSManger.getParameters("sleep_sensor_type");
            mBrisatoVROSManger.reportApplicationInVR(mContext.getPackageName(), true);
            mBrisatoVROSManger.setParameters("ThreadId", String.valueOf(android.os.Process.myTid()));
            mBrisatoVROSManger.setParameters("ProcessId", String.valueOf(android.os.Process.myPid()));

            NVRLog.setLogLev(mBrisatoVROSManger.getLogLevel());
            NVRUtils.DEBUG = mBrisatoVROSManger.isDebug();
            NVRConfig.DISTORTION = mBrisatoVROSManger.isEnableDistortion() ? 1 : 0;
            // The service version string is parsed as a float and truncated, so "2.5" is stored as
            // 2.
            mPlatform.setOSServiceVersion((int) Float.parseFloat(mBrisatoVROSManger.getServiceVersion()));
            String tempStr = mBrisatoVROSManger.getParameters(SYSTEM_PARAMETER_KEY_POINT_TEXTURE_MODE);
            if (tempStr != null) {
                useTexturePoint = TextUtils.equals(tempStr, "1");
            }

            enableFPS(mBrisatoVROSManger.isEnableFPS());


            mCardboardApi.setDistortionCorrectionEnabled(NVRConfig.DISTORTION == 1);
            NVRConfig config = getCardboardConfig();
            setNVRConfig(config);

            String levelParamString = mBrisatoVROSManger.getParameters("nvr.performance.level");
            if (levelParamString != null) {
                mPlatform.performanceLevel = Integer.valueOf(levelParamString);
            } else {
                Log.e("ccc", "can not read performanceLevel parameter from system !!!");
            }
        }
        String tempHardWare = BrisatoVR.getSystemPlatform();
        // A failure here, including the one raised when the system manager is null, is only
        // logged.
        if (tempHardWare != null && tempHardWare.equals("rk3399")) {
            try {
                mBrisatoVROSManger.setParameters("bind_thread_to_bigcore", String.valueOf(android.os.Process.myPid()));
            } catch (Exception ex) {
                Log.e("ccc", "setParameters failed ! key is <bind_thread_to_bigcore> : " + ex.getLocalizedMessage());
            }
        }

        mPlatform.printPlatformInfo(mContext);
        if (null == mBrisatoVROSManger) {
            mVRManager = new BrisatoVRManager();
            mVRManager.onStart(mContext, this);
        }

        mCardboardApi.setAlignmentMarkerEnabled(false);
        mCardboardApi.setSettingsButtonEnabled(false);
        mCardboardApi.setRestoreGLStateEnabled(true);

        // The argument is unused; the call always switches off Cardboard's display stabilisation,
        // gyro bias estimation, low-latency mode, neck model and chromatic aberration correction.
        this.setOptMode(true);

        // An Android sensor source with the NVR tracker type gets a native tracker, and a failed
        // init drops back to ORIGIN. An ALDERO source uses no native tracker and switches the
        // global tracker type to ALDERO. An Android source with any other tracker type uses none.
        // EngineMode.trackerType is global, so these changes affect later resetHeadTracker,
        // transEye and transHeadInfo calls.
        if (nvrSensor.getSensorDataSource() == BrisatoVR.SensorType.ANDROID && EngineMode.trackerType == TRACKER.NVR) {
            trackerNative = new TrackerNative(mContext, 0);
            boolean succ = trackerNative.initAPI();
            if (succ) {
                Log.d("ccc", "TrackerNative init succ !");
            } else {
                trackerNative = null;
                EngineMode.trackerType = TRACKER.ORIGIN;
            }
        } else if (nvrSensor.getSensorDataSource() == BrisatoVR.SensorType.ALDERO) {
            trackerNative = null;
            EngineMode.trackerType = TRACKER.ALDERO;
        } else if (nvrSensor.getSensorDataSource() == BrisatoVR.SensorType.ANDROID && EngineMode.trackerType != TRACKER.NVR) {
            trackerNative = null;
        }

        int msaaValue = 0;
        // Reads manifest meta-data; a missing or non-numeric value leaves 0, and only a positive
        // count installs a multisample config chooser.
        String msaaMetaData = BrisatoVR.getMetaData(mContext, "BRISATO_MSAA_SAMPLES");
        if (msaaMetaData != null) {
            try {
                msaaValue = Integer.parseInt(msaaMetaData);
            } catch (Exception ex) {
                Log.e("ccc", "Integer.parseInt(msaaMetaData) failed , " + ex.getLocalizedMessage());
            }
        }
        Log.d("ccc", "NVR MSAS SAMPLES VALUE: " + msaaValue);
        if (msaaValue > 0) {
            final int sampleValue = msaaValue;
            glSurfaceView.setEGLConfigChooser(
                new GLSurfaceView.EGLConfigChooser() {
                    @Override
                    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                        // Asks for an ES 2 window config with 8-bit RGB, 8-bit depth, no stencil
                        // and one sample buffer with the manifest's sample count; only the first
                        // match is used.
                        int[] configSpec = {
                            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, // OpenGL ES 2 bit
                            EGL10.EGL_RED_SIZE, 8,
                            EGL10.EGL_GREEN_SIZE, 8,
                            EGL10.EGL_BLUE_SIZE, 8,
                            EGL10.EGL_DEPTH_SIZE, 8,
                            EGL10.EGL_SAMPLE_BUFFERS, 1,
                            EGL10.EGL_SAMPLES, sampleValue,
                            EGL10.EGL_STENCIL_SIZE, 0,
                            EGL10.EGL_NONE
                        };

                        EGLConfig[] configs = new EGLConfig[1];
                        int[] configCounts = new int[1];
                        egl.eglChooseConfig(display, configSpec, configs, 1, configCounts);

                        return configs[0];
                    }
                }
            );

        }
    }

    /**
     * 开始绘制帧
     *
     * @param head
     */
    public void onNewFrame(HeadTransform head) {
        // While capturing video the frame is cleared to transparent black first.
        if (isVideoCapturing) {
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
        frameId++;
        // While the view is paused, tracking is reset, the frame is cleared to opaque black, both
        // eyes are skipped through needClearColor, and the thread sleeps 16 ms so the loop does
        // not spin at full speed.
        if (brisatoVRView.paused) {
            resetHeadTracker();
            Log.d("ccc", "onNewFrame-->brisatoVRView.hasPause.not need draw frame");
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            needClearColor = true;
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Log.d("ccc", e.getLocalizedMessage());
            }
            return;
        }
        // After a resume that reset frameId to 0, frames 1 to 19 are cleared black and skipped, so
        // the renderer first draws on frame 20.
        if (frameId < 20 && resumed) {
            needClearColor = true;
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            return;
        }

        if (mRenderer != null) {
            // mWidth is doubled per eye, so a 400×900 callback gives 800 < 900 and blocks drawing,
            // while 960×1080 gives 1920 and passes.
            if (mWidth < mHeight) {
                Log.e("ccc", "Make sure your app is landscape . ! " + mWidth + "," + mHeight);
                needClearColor = true;
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                return;
            }

            BrisatoVideoCapture.getInstance().onBeginDrawFrame();
            needClearColor = false;

            // The pose must be built before the status check, which reads the lastHeadMatrix that
            // transHeadInfo refreshes.
            HeadInfo headInfo = transHeadInfo(head);
            checkMachineStatus(headInfo);

            // an unverified app gets a fixed head view
            int verifyStatus = getVerifyStatus();
            if (verifyStatus >= 0 && verifyStatus == 4) {
                headInfo.updateHeadView(unitMatrix);
            }
            if (brisatoVRView != null && brisatoVRView.getHeadRotationListener() != null) {
                brisatoVRView.getHeadRotationListener().onHeadRotation(headInfo);
            }
            mRenderer.onPreFrame(headInfo);
        }
    }

    /**
     * 开始绘制
     *
     * @param cardboardEye
     */
    public void onDrawEye(Eye cardboardEye) {

        if (mRenderer != null) {
            // Runs once, on the first drawn eye after construction, to reapply the distortion,
            // alignment-marker and low-latency settings.
            if (!hasDistortionCorrection) {
                hasDistortionCorrection = true;
                mCardboardApi.setDistortionCorrectionEnabled(NVRConfig.DISTORTION == 1);
                mCardboardApi.setAlignmentMarkerEnabled(false);
                mCardboardApi.setLowLatencyModeEnabled(false);
            }
            if (needClearColor) {
                return;
            }
            // Clears colour and depth for each eye before the app draws it.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            NVREye eye = transEye(cardboardEye);
            mRenderer.onDrawEye(eye);

            if (showSDKGaze) {

                // Builds point resources lazily if the mode changed or onSurfaceCreated never
                // built them.
                if ((useTexturePoint && gazeTextureRect == null) || (!useTexturePoint && pointUI == null)) {
                    initPointInfo();
                }

                Gaze gaze = brisatoVRView.getGaze();
                if (gaze.colorChanged) {
                    reCreateGazeTextureId();
                    if (pointUI != null) {
                        pointUI.setColor(gaze.colorR, gaze.colorG, gaze.colorB);
                    }
                    gaze.colorChanged = false;
                }

                // 使能eye 指定的透视矩阵
                BrisatoMatrixState.setProjectFrustum(eye.getPerspectiveMatrix());
                Matrix.multiplyMM(cameraView, 0, eye.getView(), 0, BrisatoMatrixState.getCamera(), 0);
                BrisatoMatrixState.copyMVMatrix(cameraView);

                BrisatoMatrixState.pushMatrix();
                CardboardDeviceParams deviceParams = mCardboardApi.getCardboardDeviceParams();
                float interLensDistance = deviceParams.getInterLensDistance();
                // Offsets the gaze by half the inter-lens distance, positive for eye type 1 and
                // negative for type 2, so 0.064 m gives ±0.032. Distances below -8 are clamped to
                // -8, so -12 draws at -8.
                float realSize = gazeTextureRectSize[gaze.size > 4 ? 0 : gaze.size];
                realSize *= gaze.scale;
                float posX = cardboardEye.getType() == 1 ? interLensDistance / 2.0f : -interLensDistance / 2.0f;

                float realDistance = gaze.getDistance() < (-8.0f) ? -8.0f : gaze.getDistance();
                BrisatoMatrixState.translate(posX, 0, realDistance);
                BrisatoMatrixState.scale(realSize, realSize, 1f);
                // Texture mode blends the gaze bitmap using its alpha; otherwise the point
                // primitive draws at the computed size.
                if (useTexturePoint && gazeTextureRect != null) {
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    gazeTextureRect.drawSelf(gazeTexureId, false, true);
                    GLES20.glDisable(GLES20.GL_BLEND);
                } else if (pointUI != null) {
                    pointUI.draw(realSize);
                }
                BrisatoMatrixState.popMatrix();
            }
        }
    }

    /**
     * 结束绘制帧
     */
    public void onFinishFrame(Viewport viewport) {
        // Renderer finish and the FPS count come before the overlay passes, so overlay drawing is
        // not counted in the app's frame callback.
        if (mRenderer != null) {
            mRenderer.onFinFrame();
        }
        if (collection != null) {
            collection.countFrame();
        }

        BrisatoVideoCapture.getInstance().onFinishDrawFrame(frameId);

        // 绘制叠加UI到FBO
        if (brisatoVRView != null && brisatoVRView.getOverlayUI() != null && brisatoVRView.getOverlayUI().isEnabled()
                && brisatoVRView.getOverlayUI().isUseFBOMode()) {
            int[] oldFrameBuffer = new int[1];
            //必须绑定至FBO之前，使用GLES20.GL_FRAMEBUFFER_BINDING来获取当前绑定FBO的值；
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFrameBuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, brisatoVRView.getOverlayUI().getFrameBufferId());
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glViewport(0, 0, brisatoVRView.getOverlayUI().getFBOWidth(), brisatoVRView.getOverlayUI().getFBOHeight());
            if (mRenderer != null && mRenderer instanceof NVRStereoRenderer5) {
                ((NVRStereoRenderer5) mRenderer).onDrawOverlayUI();
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFrameBuffer[0]);
            GLES20.glClearColor(0, 0, 0, 1);
        }

        // 绘制到屏幕上：绘制到屏幕上的是左右两个UI，UI的FBO是共享的，因此只需要渲染一次；分辨率是整个view的分辨率，但是显示区域是1半。
        if (brisatoVRView != null && brisatoVRView.getOverlayUI() != null && brisatoVRView.getOverlayUI().isEnabled()) {
            // The shared overlay texture is drawn twice, to the left and right halves of the
            // viewport; a 1920-wide viewport gives two 960-wide passes, with eye index 0 on the
            // left.
            CardboardDeviceParams deviceParams = mCardboardApi.getCardboardDeviceParams();
            float interLensDistance = deviceParams.getInterLensDistance();

            GLES20.glViewport(0, 0, viewport.width / 2, viewport.height);
            brisatoTexture2DUI.drawOverlayUI(0, interLensDistance, brisatoVRView.getOverlayUI().getTextureId());

            GLES20.glViewport(viewport.width / 2, 0, viewport.width / 2, viewport.height);
            brisatoTexture2DUI.drawOverlayUI(1, interLensDistance, brisatoVRView.getOverlayUI().getTextureId());

        }
    }

    public void onRendererShutdown() {
        if (mRenderer != null) {
            mRenderer.onRendererShutdown();
        }
    }

    private BrisatoVRView brisatoVRView;

    /**
     * Stores the latest arrays from the external sensor by reference; transEye and transHeadInfo
     * read them during the next frame. Started with nvrSensor in onResume and stopped in onPause.
     */
    private NVRSensorListener mSensorListener = new NVRSensorListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onHeadPosition(float[] position) {
            mExtSensorPosition = position;
        }

        @Override
        public void onHeadRotation(float[] headView) {
            mExtSensorHeadView = headView;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

    @Override
    public void onResume() {
        Log.d("ccc", "BrisatoVRServiceC onResume");

        if (mCardboardApi == null) {
            return;
        }
        resumed = true;
        cardboardApiPaused = false;
        // 999 means no frame has advanced the counter since construction, so the first resume
        // starts at 20 and skips the black frames; later resumes start at 0.
        frameId = frameId == 999 ? 20 : 0;
        mCardboardApi.onResume();
        if (trackerNative != null) {
            trackerNative.onResume();
        }
        if (nvrSensor != null) {
            nvrSensor.start(mContext, 1, mSensorListener);
        }

        if (mReceiver == null && mContext != null) {
            mReceiver = new NVRActionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.brisato.vr.sdk.action.reset");
            // ADB commands are heard only from senders holding DUMP (the shell and the system)
            IntentFilter adbFilter = new IntentFilter("com.brisato.adb.cmd");
            if (NVRUtils.getAndroidVersion() >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 a receiver registered at runtime must declare its exported
                // state, so the reset action is registered as exported.
                mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                mContext.registerReceiver(mReceiver, adbFilter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, intentFilter);
                mContext.registerReceiver(mReceiver, adbFilter, Manifest.permission.DUMP, null);
            }
        }

        if (pausedFov != null) {
            CardboardDeviceParams deviceParams = mCardboardApi.getCardboardDeviceParams();
            FieldOfView leftEyeMaxFov = deviceParams.getLeftEyeMaxFov();
            // pausedFov holds left, right, bottom, top, the order setAngles takes, while setFov
            // below takes top before bottom.
            leftEyeMaxFov.setAngles(pausedFov[0], pausedFov[1], pausedFov[2], pausedFov[3]);

            if (canWriteCardboardParams) {
                mCardboardApi.updateCardboardDeviceParams(deviceParams);
            }
            setFov(leftEyeMaxFov.getLeft(), leftEyeMaxFov.getRight(), leftEyeMaxFov.getTop(), leftEyeMaxFov.getBottom());
        }
    }

    NVRActionReceiver mReceiver;

    @Override
    public void onPause() {
        Log.d("ccc", "BrisatoVRServiceC onPause");
        if (mCardboardApi == null) {
            return;
        }
        resumed = false;
        // Skips a second Cardboard pause if stopTracker already paused it.
        if (!cardboardApiPaused) {
            mCardboardApi.onPause();
            cardboardApiPaused = true;
        }
        if (trackerNative != null) {
            trackerNative.onPause();
        }
        if (nvrSensor != null) {
            nvrSensor.stop();
        }
        if (mContext != null && mReceiver != null) {
            // One unregister removes the receiver from both filters registered in onResume.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // The FOV is saved only when changeFov has been used, so a changed FOV survives a pause
        // and resume.
        if (fovCache != null) {
            CardboardDeviceParams deviceParams = mCardboardApi.getCardboardDeviceParams();
            FieldOfView leftEyeMaxFov = deviceParams.getLeftEyeMaxFov();
            pausedFov = new float[]{leftEyeMaxFov.getLeft(), leftEyeMaxFov.getRight(), leftEyeMaxFov.getBottom(), leftEyeMaxFov.getTop()};
        }
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        // The config is kept for video capture setup in onSurfaceChanged.
        mConfig = eglConfig;
        if (mRenderer != null) {
            mRenderer.onSurfaceCreated(eglConfig);
            // The matrix stack and camera (at the origin, looking down -Z with +Y up) are set
            // after the app's own surface setup and only when a renderer exists.
            BrisatoMatrixState.setInitStack();
            BrisatoMatrixState.setCamera(0, 0, 0,
                    0, 0, -1, 0,
                    1, 0);
            initPointInfo();
            brisatoColorRect = new BrisatoColorRect(mContext);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        if (mRenderer != null) {
            Log.d("ccc", "onSurfaceChanged : " + width + "," + height);
            // Doubled so the renderer and video capture get the full two-eye width, e.g. a
            // 960-wide callback becomes 1920.
            mWidth = width << 1;
            mHeight = height;
            mRenderer.onSurfaceChanged(mWidth, height);
            BrisatoVideoCapture.getInstance().onSurfaceChanged(mConfig, mWidth, mHeight);
        }
    }

    @Override
    public String getChannel() {
        if (mBrisatoVROSManger != null) {
            return mBrisatoVROSManger.getChannelCode();
        } else {
            if (mVRManager != null) {
                return mVRManager.getChannel();
            }
        }
        return "";
    }

    @Override
    public String getPluginIds() {
        if (brisatoVRServiceGL == null) {
            return "";
        }

        return brisatoVRServiceGL.getPluginIds();
    }


    final Object mConfigLock = new Object();

    @Override
    public void onVRConfigLoaded(NVRConfig config) {
        if (mBrisatoVROSManger != null) {
            NVRConfig tempConfig = getCardboardConfig();
            if (tempConfig != null) {
                config = tempConfig;
            }
        }
        setNVRConfig(config);
        synchronized (mConfigLock) {
            mConfigLock.notify();
        }
    }

    @Override
    public void onAttachWindow() {

    }

    @Override
    public void onDetached() {
        if (mCardboardApi == null) {
            return;
        }
        mCardboardApi.onDetachedFromWindow();
    }

    @Override
    public void onDetachWindow() {
        Log.d("ccc", "onDetachWindow");
        onDetached();
        if (mVRManager != null) {
            mVRManager.onStop(mContext, this);
        }
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.reportApplicationInVR(mContext.getPackageName(), false);
        }

        if (mNativeService != 0 && brisatoVRServiceGL != null) {
            brisatoVRServiceGL.destoryNativeApi(mNativeService);
            mNativeService = 0;
        }

        BrisatoVR.destroyBrisatoVRService();
    }

    @Override
    public boolean startIntent(String packageName) {
        if (mActivity != null && packageName != null) {
            Intent intent = BrisatoVRApi.getLaunchIntentForPackage(mActivity, packageName);
            return BrisatoVRApi.sendIntent(mActivity, intent);
        } else {
            Log.e("ccc", "startIntent failed , mActivity is null !");
            return false;
        }
    }

    @Override
    public boolean startIntent(Intent intent) {

        if (mContext != null && intent != null) {
            return BrisatoVRApi.sendIntent(mActivity, intent);
        }
        return false;
    }

    @Override
    public void startVideoMode() {

    }

    @Override
    public void stopVideoMode() {

    }



    @Override
    public String getNVRConfigFullStr() {
        String configStrFull = "";
        float[] array = getNVRConfigFull();
        if (array.length == 0) {
            if (mVRManager != null) {
                synchronized (mConfigLock) {
                    try {
                        mConfigLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                NVRConfig nvrConfig = mVRManager.getNVRConfig();
                if (nvrConfig == null) {

                    Log.e(NVRLog.LOG_TAG, "NVRConfig is null from BrisatoVRManager !!!");
                    nvrConfig = new NVRConfig();
                }
                configStrFull = nvrConfig.toFullString();
            } else {
                Log.e(NVRLog.LOG_TAG, "BrisatoVRManager is null from brisatoVRServiceGL !!!");
            }
        } else {
            for (float item : array) {
                configStrFull += item + "_";
            }
        }
        return configStrFull;
    }

    @Override
    public void doConvertYUV420SPToARGB8888(byte[] yuv, int[] argb, int width, int height, boolean flag) {
        // Only runs with native support; otherwise the arrays are left unchanged and an error is
        // logged.
        if (brisatoVRServiceGL != null && mNativeService != 0) {
            brisatoVRServiceGL.doConvertYUV420SPToARGB8888(yuv, argb, width, height, flag);
            return;
        }
        Log.e("ccc", "doConvertYUV420SPToARGB8888 failed, because mNativeService is 0 !!!");
    }

    @Override
    public void doSaveSensorStatus() {

    }

    /**
     * Makes EGL contexts that request the client version in contextVersion (2) through the
     * attribute key 0x3098. The GL state listener hears of creation after the context exists and
     * of destruction before it goes away.
     */
    private final class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private BrisatoVRServiceCardboard service = BrisatoVRServiceCardboard.this;
        private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        private int contextVersion = 2;

        private ContextFactory() {
        }

        @Override
        public final EGLContext createContext(EGL10 egl, EGLDisplay display,
                                              EGLConfig eglConfig) {
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, contextVersion,
                    EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextVersion
                    == 0 ? null : attrib_list);

            if (service.mGLStateListener != null) {
                service.mGLStateListener.onContextCreate();
            }

            return context;
        }

        @Override
        public final void destroyContext(EGL10 egl, EGLDisplay display,
                                         EGLContext context) {
            if (service.mGLStateListener != null) {
                service.mGLStateListener.onContextDestory();
            }

            if (!egl.eglDestroyContext(display, context)) {
                Log.e("NVRDefaultCtxFactory",
                        "display:" + display + " context: " + context);
            }
        }
    }

    /**
     * A surface creation that throws IllegalArgumentException is logged and returns null, but the
     * listener is still told a surface was created. On destruction the listener is told before the
     * surface is destroyed.
     */
    private final class WindowSurfaceFactory implements
            GLSurfaceView.EGLWindowSurfaceFactory {
        private BrisatoVRServiceCardboard service = BrisatoVRServiceCardboard.this;

        private WindowSurfaceFactory() {
        }

        @Override
        public final EGLSurface createWindowSurface(EGL10 egl,
                                                    EGLDisplay display, EGLConfig config, Object nativeWindow) {
            EGLSurface result = null;
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (IllegalArgumentException e) {
                Log.e(this.getClass().getSimpleName(), "eglCreateWindowSurface", e);
            }
            if (service.mGLStateListener != null) {
                service.mGLStateListener.onSurfaceCreate();
            }
            return result;
        }

        @Override
        public final void destroySurface(EGL10 egl, EGLDisplay display,
                                         EGLSurface surface) {
            if (service.mGLStateListener != null) {
                service.mGLStateListener.onSurfaceDestory();
            }
            egl.eglDestroySurface(display, surface);
        }
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /// Gets whether this Cardboard is currently configured to be in VR mode.
    @Override
    public boolean getVRState() {
        return this.mCardboardApi.getVRMode();
    }

    /// Sets whether this Cardboard is currently configured to be in VR mode.
    @Override
    public void setVRState(boolean enable) {
        if (mCardboardApi == null) {
            return;
        }

        mCardboardApi.setVRModeEnabled(enable);
    }

    /// Gets whether this Cardboard is currently configured to correct distortion.
    @Override
    public boolean isDistortionEnabled() {
        if (mCardboardApi == null) {
            return true;
        }

        return mCardboardApi.getDistortionCorrectionEnabled();
    }

    /// Sets whether this Cardboard is currently configured to correct distortion.
    @Override
    public void setDistortionEnable(boolean enable) {
        if (mCardboardApi == null) {
            return;
        }

        mCardboardApi.setDistortionCorrectionEnabled(enable);
    }

    /// Gets whether the Cardboard alignment marker is enabled.
    @Override
    public boolean isAlignLine() {
        if (mCardboardApi == null) {
            return false;
        }

        return mCardboardApi.getAlignmentMarkerEnabled();
    }

    /// Sets whether the Cardboard alignment marker is enabled.
    @Override
    public void setAlignLine(boolean enableAlignLine) {
        if (mCardboardApi == null) {
            return;
        }

        mCardboardApi.setAlignmentMarkerEnabled(enableAlignLine);
    }

    /// Always true for the Cardboard service.
    @Override
    public boolean isCardboardMode() {
        return true;
    }

    @Override
    public void setNVRConfig(final NVRConfig nvrConfig) {
        Log.d("ccc", "[ Cardboard setNVRConfig ]LOAD VR CONFIG: " + (nvrConfig != null ? nvrConfig.toFullString() : "config is null"));
        if (mCardboardApi != null && nvrConfig != null) {
            setFov(nvrConfig.getLeft_eye_fov_left(), nvrConfig.getLeft_eye_fov_right(),
                    nvrConfig.getLeft_eye_fov_top(), nvrConfig.getLeft_eye_fov_bottom());

            CardboardDeviceParams deviceParams = nvrConfig.getCardboardParam(nvrConfig.getChannel());
            if (deviceParams != null && canWriteCardboardParams) {
                mCardboardApi.updateCardboardDeviceParams(deviceParams);
            }
            leftEye.setPerspectiveZ(nvrConfig.getScreen_to_lens_distance(), 1000f);
            rightEye.setPerspectiveZ(nvrConfig.getScreen_to_lens_distance(), 1000f);
        }
    }

    NVRConfig getCardboardConfig() {

        if (mBrisatoVROSManger != null && Float.valueOf(mBrisatoVROSManger.getServiceVersion()) >= 2.0f) {
            float[] tempConfig = getNVRConfigFull();
            if (tempConfig != null && tempConfig.length >= 12) {
                NVRConfig nvrConfig = new NVRConfig();
                nvrConfig.setChannel(mBrisatoVROSManger.getChannelCode());
                nvrConfig.setInter_lens_distance(tempConfig[0]);
                nvrConfig.setVertical_distance_to_lens_center(tempConfig[1]);
                nvrConfig.setScreen_to_lens_distance(tempConfig[2]);
                nvrConfig.setLeft_eye_fov_left(tempConfig[3]);
                nvrConfig.setLeft_eye_fov_right(tempConfig[4]);
                nvrConfig.setLeft_eye_fov_bottom(tempConfig[5]);
                nvrConfig.setLeft_eye_fov_top(tempConfig[6]);
                nvrConfig.setDistortion_coef_x(tempConfig[7]);
                nvrConfig.setDistortion_coef_y(tempConfig[8]);
                nvrConfig.setScreen_width((int) tempConfig[9]);
                nvrConfig.setScreen_height((int) tempConfig[10]);
                nvrConfig.setBorder_size_meters(tempConfig[11]);
                return nvrConfig;
            }
        }
        return null;
    }

    float[] getNVRConfigFull() {
        // Empty unless the system manager exists and its service code is at least 2.
        if (mBrisatoVROSManger != null && mPlatform != null) {
            return mPlatform.getOSServiceCode() >= 2 ? getNVREngineConfigArray(true) : new float[]{};
        } else {
            return new float[]{};
        }
    }

    @Override
    public float[] getNVRConfigArray() {
        return getNVREngineConfigArray(true);
    }


    @Override
    public float[] getNVREngineConfigArray(boolean isFull) {
        if (mBrisatoVROSManger != null && mPlatform != null) {
            if (isLoadEngineConfig(isFull)) {
                return mPlatform.getOSServiceCode() >= 2 ? mBrisatoVROSManger.getParametersFloatArray(isFull ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG) : new float[]{};
            } else {
                if (mBrisatoVROSManger != null) {
                    return (isFull ? mBrisatoVROSManger.getNVRConfigFull() : mBrisatoVROSManger.getNVRConfig());
                } else {
                    return new float[]{};
                }
            }
        } else {
            return new float[]{};
        }
    }


    /**
     * 是否加载引擎配置 ，如果有值则使用引擎配置，否者拉取SDK配置。
     *
     * @return true , 使用引擎配置 ； false, 使用SDK配置
     */
    private boolean isLoadEngineConfig(boolean isFull) {
        if ((mBrisatoVROSManger != null)) {
            float[] array = mBrisatoVROSManger.getParametersFloatArray(isFull ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
            if (array == null || array.length == 0) {
                return false;
            }
            if (array.length >= 4
                && array[array.length - 1] == 0
                && array[array.length - 2] == 0
                && array[array.length - 3] == 0
                && array[array.length - 4] == 0) {
                return false;
            }
            return isUseVREngine();
        }
        return false;
    }

    @Override
    public void setCheckDeviceStatus(boolean enable, float overVelocity, float directionChangeOverVelocity) {
        BrisatoVR.logError("Api setCheckDeviceStatus is not support in cardboard sdk !");
    }

    @Override
    public void setDeviceStatusListener(NVRDeviceStatusListener deviceStatusListener) {
        BrisatoVR.logError("Api setDeviceStatusListener is not support in cardboard sdk !");
    }

    @Override
    public void setEnableOriginalRotationMatrix(boolean enable) {
        if (headInfo != null) {
            headInfo.isEnableOriginRotMatrix = enable;
        }
    }

    @Override
    public boolean getOriginalRotationMatrix(float[] rotationMatrixFromVector) {
        // The target must hold at least 16 floats; shorter or null arrays give false without
        // touching headInfo.
        if (rotationMatrixFromVector== null || rotationMatrixFromVector.length<16) return false;

        HeadInfo headInfo = this.headInfo;
        if (headInfo !=  null)
            return headInfo.getOriginalHeadView(rotationMatrixFromVector);
        return false;
    }

    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG = "get_engine_config";
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL = "get_engine_config_full";
    static String SYSTEM_PARAMETER_KEY_POINT_TEXTURE_MODE = "nvr.point.mode";

    INibiruVRManager mBrisatoVROSManger = null;
    BrisatoVRManager mVRManager = null;
    Platform mPlatform;

    private Activity mActivity;
    boolean isLauncherApp = false;

    private float[] pausedFov;

    public float[] getEyeViewByExtSensor(int type) {
        // Builds a per-eye view from the external head view: eye type 1 is shifted +0.0305 on X,
        // type 2 −0.0305, any other type not at all, and the result is head view × translation.
        // The clone is needed because multiplyMM gives undefined results when the output overlaps
        // an input.
        float[] eyeView = new float[16];
        Matrix.setIdentityM(eyeView, 0);
        float eyeSeparateOffset = 0.0f;
        if (type == 1) {
            eyeSeparateOffset = 0.0305f;
            Matrix.translateM(eyeView, 0, eyeSeparateOffset, 0.0f, 0.0f);
        } else if (type == 2) {
            eyeSeparateOffset = -0.0305f;
            Matrix.translateM(eyeView, 0, eyeSeparateOffset, 0.0f, 0.0f);
        }
        Matrix.multiplyMM(eyeView, 0, mExtSensorHeadView, 0, eyeView.clone(), 0);
        return eyeView;
    }

    @Override
    public float[] getHeadInfoFromExtSensor() {
        return mExtSensorHeadView;
    }

    @Override
    public float[] getHeadPositionFromExtSensor() {
        // A fresh zero vector stands in until the sensor has reported a position.
        return mExtSensorPosition == null ? new float[]{0.0f, 0.0f, 0.0f} : mExtSensorPosition;
    }

    @Override
    public float[] getHeadQuaternionFromExtSensor() {
        return null;
    }

    /**
     * 初始化凝视点的绘制
     */
    private void initPointInfo() {
        // Texture mode deletes any previous gaze texture and builds a white gaze bitmap; colour is
        // applied later by reCreateGazeTextureId. Otherwise a point primitive is made. Both paths
        // call GL, so this must run on the GL thread.
        if (useTexturePoint) {
            if (gazeTexureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{gazeTexureId}, 0);
            }
            gazeTextureRect = new BrisatoTextureRect(1f, 1f);
            Bitmap gazeBmp = NVRUtils.getGazeBmp(1.0f, 1.0f, 1.0f);
            gazeTexureId = NVRUtils.initTexture(gazeBmp, true);
        } else {
            if (!useTexturePoint) {
                pointUI = new BrisatoPoint();
            }
        }
    }

    @Override
    public HeadInfo getHeadInfo() {
        return headInfo;
    }

    @Override
    public String getClientPackageName() {
        if (mContext == null) {
            return "";
        }
        return mContext.getPackageName();
    }

    @Override
    public int getNVRTest() {
        return 0;
    }

    @Override
    public HeadInfo preDraw() {
        return null;
    }

    @Override
    public int preDrawEye(int eye) {
        return 0;
    }

    @Override
    public void postDrawEye(int eye) {

    }

    @Override
    public void postDraw() {

    }

    @Override
    public void registerSensorEventListener(SensorEventListener listener) {
        // With no native tracker the listener goes to the platform gyroscope at a 2500 µs sampling
        // period; otherwise the native tracker handles registration.
        if (trackerNative == null) {
            getDefaultSensorManager().registerListener(listener, getDefaultSensorManager().getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                                                        2500);
        } else if (trackerNative != null){
            trackerNative.registerSensorEventListener(listener);
        } else if (nvrSensor != null){
            throw new RuntimeException("not support the function is ALDERO Sensor Mode !");
        }
    }

    @Override
    public void unRegisterSensorEventListener(SensorEventListener listener) {
        if (trackerNative == null) {
            getDefaultSensorManager().unregisterListener(listener);
        } else if (trackerNative != null){
            trackerNative.unRegisterSensorEventListener(listener);
        } else if (nvrSensor != null) {
            throw new RuntimeException("not support the function is ALDERO Sensor Mode !");
        }
    }

    @Override
    public void submitFPS(float rawFPS, float anwFPS) {
        if (mBrisatoVROSManger != null) {
            // Stored as [anw, raw], the reverse of the parameter order; getFPS returns this same
            // array, so callers see later submissions.
            fps[0] = anwFPS;
            fps[1] = rawFPS;
            mBrisatoVROSManger.setParametersFloatArray("submit_fps",fps);
            Log.d("ccc","Cardboard submitFPS :" + rawFPS + "," + anwFPS);
        }
    }

    @Override
    public float[] getFPS() {
        return fps;
    }

    @Override
    public void changeFov(float deviationValue) {
        CardboardDeviceParams deviceParams = mCardboardApi.getCardboardDeviceParams();
        FieldOfView fov = deviceParams.getLeftEyeMaxFov();
        if (fovCache == null) {
            fovCache = new float[]{fov.getLeft(), fov.getRight(), fov.getBottom(), fov.getTop()};
        }
        fov.setAngles(fov.getLeft() + deviationValue, fov.getRight() + deviationValue, fov.getBottom() + deviationValue, fov.getTop() + deviationValue);
        if (canWriteCardboardParams) {
            mCardboardApi.updateCardboardDeviceParams(deviceParams);
        }
        setFov(fov.getLeft(), fov.getRight(), fov.getTop(), fov.getBottom());
    }

    @Override
    public void resetFov() {
        if (fovCache != null) {
            CardboardDeviceParams deviceParams = mCardboardApi.getCardboardDeviceParams();
            FieldOfView fov = deviceParams.getLeftEyeMaxFov();
            fov.setAngles(fovCache[0], fovCache[1], fovCache[2], fovCache[3]);
            if (canWriteCardboardParams) {
                mCardboardApi.updateCardboardDeviceParams(deviceParams);
            }
            setFov(fov.getLeft(), fov.getRight(), fov.getTop(), fov.getBottom());
        }
    }

    @Override
    public void onFPSEnable(boolean enable) {
        enableFPS(enable);
    }

    public void setFov(float left, float right, float top, float bottom) {
        // Both eyes share mPara, so one update sets the same FOV for both; note the
        // top-before-bottom argument order.
        if (mPara!= null) {
            mPara.setLeft(left);
            mPara.setRight(right);
            mPara.setTop(top);
            mPara.setBottom(bottom);
        }
        if (leftEye != null) {
            leftEye.updateViewParam(mPara);
        }
        if (rightEye != null) {
            rightEye.updateViewParam(mPara);
        }
    }

    @Override
    public void setOptMode(boolean enable) {
        mCardboardApi.setElectronicDisplayStabilizationEnabled(false);
        mCardboardApi.setGyroBiasEstimationEnabled(false);
        mCardboardApi.setLowLatencyModeEnabled(false);
        mCardboardApi.setNeckModelEnabled(false);
        mCardboardApi.setChromaticAberrationCorrectionEnabled(false);
    }

    @Override
    public void setOverlayUIPosition(float x, float y) {

    }

    @Override
    public void setOverlayUISize(float width, float height) {

    }

    @Override
    public boolean isSupportOverlayUI() {
        // getIntValue has no branch for key 73 and returns -1, so this evaluates to false.
        return BrisatoVRApi.NVR_SDK_VERSION >= 234 && getIntValue(73) == 1;
    }

    @Override
    public boolean isSupport6Dof() {
        return true;
    }

    @Override
    public void stopTracker() {
        if (mCardboardApi != null) {
            mCardboardApi.onPause();
            cardboardApiPaused = true;
        }
    }

    @Override
    public boolean isBrisatoOSServiceExist() {
        return (mBrisatoVROSManger != null);
    }

    @Override
    public void setActivity(Activity activity) {
        this.mActivity = activity;

        if (!isValidCategory(activity)) {
            throw new IllegalArgumentException("\n"
                    + "NVR CATEGORY CHECK FAILED: "
                    + " com.brisato.intent.category.NVR"
                    + " is not declared as category in activity tag."
                    + " Do you forget to register it in AndroidManifest.xml?\n");
        }
        if (mActivity != null) EngineMode.initActivity(mActivity);
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        if (mActivity != null) {
            mActivity.runOnUiThread(runnable);
            return;
        }
        new Handler(mContext.getMainLooper()).post(runnable);
    }

    @Override
    public void setSurfaceView(GLSurfaceView glSurfaceView) {
        glSurfaceView.setEGLContextFactory(this.new ContextFactory());
        glSurfaceView.setEGLWindowSurfaceFactory(this.new WindowSurfaceFactory());
    }

    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public void requestRender() {

    }

    @Override
    public int getSystemVRMode(int defaultMode) {
        if (mBrisatoVROSManger != null) {
            // Needs a service version whose integer part is at least 4, e.g. "4.2"; otherwise -1.
            if ((int) Float.parseFloat(mBrisatoVROSManger.getServiceVersion()) >= 4) {
                return mBrisatoVROSManger.getSystemVRMode(defaultMode);
            }
        }
        return -1;
    }
    @Override
    public void setSystemVRMode(int mode) {
        // Without the system manager the mode goes out as a broadcast, with any nonzero mode
        // meaning on.
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setSystemVRMode(mode);
        } else {
            if (mContext != null) {
                Intent intent = new Intent("com.brisato.vr.sdk.action.switchvr");
                intent.putExtra("vr_mode", mode != 0);
                mContext.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void switchSystemVRMode() {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setSystemVRMode(1000);
        }
    }

    @Override
    public void setNVRTrackerListener(NVRTrackerListener trackerListener) {
        this.trackerListener = trackerListener;
    }

    @Override
    public void interceptTrackerResetRev() {
        interceptTrackerReset = true;
    }

    @Override
    public void resumeTrackerResetRev() {
        interceptTrackerReset = false;
    }

    @Override
    public boolean isInterceptTrackerReset() {
        return interceptTrackerReset;
    }
    /**
     * When true, reset broadcasts only notify the tracker listener and leave the pose alone.
     */
    boolean interceptTrackerReset = false;

    @Override
    public void destory() {
    }

    @Override
    public void setVRView(BrisatoVRView brisatoVRView) {
        this.brisatoVRView= brisatoVRView;
        brisatoTexture2DUI = new BrisatoTexture2DUI(this.brisatoVRView);
        this.brisatoVRView.getGaze().bindService(this);
    }

    @Override
    public BrisatoVRView getVRView() {
        return brisatoVRView;
    }

    @Override
    public void updateReticleImageTexture(int textureId) {
        if (gazeTextureRect == null) {
            gazeTextureRect = new BrisatoTextureRect(1f, 1f);
        }
        gazeTexureId = textureId;
        useTexturePoint = true;
    }

    @Override
    public void changeReticleStyle(int style) {
        reticleStyle = style;
        if (style == 0) {
            useTexturePoint = false;
        }

    }

    @Override
    public int getReticleStyle() {
        return reticleStyle;
    }

    @Override
    public boolean isSupportReticleStyle() {
        return true;
    }

    @Override
    public void updateReticleAnimationPath(String aniPath) {
        Bitmap bmp = BitmapFactory.decodeFile(aniPath);
        if (bmp == null) {
            return;
        }
        if (gazeTextureRect == null) {
            gazeTextureRect = new BrisatoTextureRect(1f, 1f);
        }
        if (gazeTexureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{gazeTexureId}, 0);
        }
        gazeTexureId = NVRUtils.initTexture(bmp, true);
        useTexturePoint = true;
    }

    @Override
    public void setEnableMSAA(boolean msaa) {
    }

    private boolean isValidCategory(Activity activity) {
        if (activity == null) {
            return true;
        }

        boolean isUE4 = activity != null && activity.getClass().getName().equals("com.epicgames.ue4.GameActivity");

        if (isUE4) {
            return true;
        }

        return activity == null || EngineMode.hasNvrCategory(activity);
    }

    /**
     * Helper getter for SensorManager.
     */
    private SensorManager getDefaultSensorManager() {
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        }
        return mSensorManager;
    }

    private SensorManager mSensorManager;


    //--------------------  FPS --------------------//
    @Override
    public void enableFPS(boolean enable) {
        if (enable&&collection == null) {
            collection = new FpsCounter(this);
            collection.startCollection();
        } else {
            if (!enable) {
                if (collection != null) {
                    collection.stopCollection();
                    collection = null;
                }
            }
        }
    }

    @Override
    public boolean isEnableFPS() {
        return collection != null;
    }

}
