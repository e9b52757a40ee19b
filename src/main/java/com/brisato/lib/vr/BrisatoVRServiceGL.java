/*
 * Connects an app's GLSurfaceView or Activity to a native VR rendering library through JNI,
 * keeping the native handle in mNativeService; almost every call checks that handle before use. A
 * constructor runs init, which loads a native library (or a local fallback), creates the native
 * service, queries the optional system VR manager and manifest metadata, verifies keys, and then
 * chooses between DTR and DFT rendering. The class also acts as EGL context and window-surface
 * factory for the view, so GL context and surface creation and destruction reach native code. The
 * host drives the lifecycle through onResume, onPause, onAttachWindow and onDetachWindow, which
 * manage receivers, threads and teardown. Each frame, preDraw pulls the head pose from native into
 * the shared HeadInfo and both eye objects, while native calls back through the updateEye methods,
 * callBackFromNative, setBytesArray and the verify hooks.
 */
package com.brisato.lib.vr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.INibiruVRManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;

import com.brisato.api.ControllerConfig;
import com.brisato.interaction.NVRInteractionManager;
import com.brisato.lib.vr.engine.VSyncChoreographer;
import com.brisato.lib.vr.listener.NVRDeviceStatusListener;
import com.brisato.lib.vr.listener.NVREyeInfoListener;
import com.brisato.lib.vr.listener.NVRHeadRotationListener;
import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRSyncFrameCoordListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.listener.NVRVerifyListener;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.sensor.NVRSensorListener;
import com.brisato.lib.vr.sensor.ValsaTraManager;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.verify.BrisatoDESUtil;
import com.brisato.lib.vr.verify.BrisatoKeyStore;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.lib.vr.verify.BrisatoRequestUtil;
import com.brisato.lib.vr.video.BrisatoVideoCapture;
import com.brisato.service.Brisato6DOFService;
import com.brisato.service.BrisatoService;
import com.brisato.vrconfig.NVRConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * brisato vr service
 */
class BrisatoVRServiceGL implements GLSurfaceView.EGLContextFactory, GLSurfaceView.EGLWindowSurfaceFactory,
        BrisatoVRClient, BrisatoVRService {

    /**
     * Written to native key 13 as a GL state code by DefaultWindowSurfaceFactory once it has
     * created a window surface, beside the lifecycle codes 0 to 3 below and the literal 14 sent
     * from onSurfaceCreated.
     */
    public static final int NVR_STATE_WINDOW_SURFACE_CREATE = 5;
    public static final int NVR_STATE_ACTIVITY_CREATE = 4;
    // application life cycle
    private static final int NVR_STATE_RESUME = 0;
    /**
     * Each lifecycle code is sent to native through setNVRParamI(13, code): onResume sends 0,
     * onPause 1, onDetachWindow 2 and onAttachWindow 3.
     */
    private static final int NVR_STATE_PAUSE = 1;
    private static final int NVR_STATE_DETACH = 2;
    private static final int NVR_STATE_ATTACH = 3;
    // for debug
    static final int PARAM_LOG = 0;
    static final int PARAM_DEBUG = 1;
    static final int PARAM_DISTORT = 2;
    /**
     * Sizes both eye arrays in initEye; indices 0 and 1 are also the eye slots used by
     * setEyeExtraRotation, the HeadInfo eye data and the updateEye callbacks from native.
     */
    static final int EYE_NUM = 2;
    // render type
    static final int RENDER_LR = 0; // 左眼在左，右眼在右
    /**
     * init picks the order from Platform.isLRRefresh, and getRenderEyes swaps the two internal
     * eyes when the order is RENDER_RL.
     */
    static final int RENDER_RL = 1; // 右眼在左，左眼在右
    // render mode
    private static final int RENDER_MODE_CONTINUOUS = 1; // 持续的
    private static final int RENDER_MODE_DEMAND = 0; // 请求的
    // engine config key
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG = "get_engine_config";
    /**
     * Keys for the system manager's getParametersFloatArray; the FULL key is used when the
     * complete distortion parameter set is requested, and isLoadEngineConfig always probes the
     * FULL key.
     */
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL = "get_engine_config_full";
    /**
     * Created on demand by getThreadPool with two worker threads, used for the grid texture decode
     * and for type-2 events; destory shuts it down with shutdownNow and clears the field.
     */
    ExecutorService fixedThreadPool;
    /**
     * Scales x, y and z by trackPositionScale in place and then keeps that same array as
     * mExtSensorPosition, so the caller's array is changed and later read by preDraw and
     * getHeadPositionFromExtSensor. init registers it; startSensor and destory unregister it.
     */
    Brisato6DOFService.IBrisato6DOFListener brisato6DOFListener = new Brisato6DOFService.IBrisato6DOFListener() {
        @Override
        public void onHeadPosition(float[] values) {
            values[0] *= trackPositionScale;
            values[1] *= trackPositionScale;
            values[2] *= trackPositionScale;
            mExtSensorPosition = values;
        }
    };
    Brisato6DOFService brisato6DOFService;
    /**
     * System VR service looked up by name; null when the system does not provide it, and many
     * methods then fall back to mVRManager, broadcasts or native keys.
     */
    INibiruVRManager mBrisatoVROSManger;
    /**
     * When true, a reset broadcast does not reset the native tracker or the sensor, but
     * trackerListener still receives onResetTrigger(true).
     */
    boolean interceptTrackerReset;
    /**
     * Latest frustum per eye index, kept by updateEyeFrustum so that setNVREyeInfoListener can
     * replay it to a listener registered after native has already reported.
     */
    SparseArray<float[]> eyeFrustumArr;
    NVRScreenShotListener mOnScreenShotListener;
    /**
     * Eye objects in native index order, rebuilt by initEye; mEyeApp holds the same objects,
     * reordered by getRenderEyes.
     */
    NVREye[] mEyeInternal;
    // 外部可用 app turn
    NVREye[] mEyeApp;
    /**
     * Handle returned by initNativeApi; 0 means not yet created or already destroyed. destory
     * resets it to 0, and onAttachWindow runs init again when it finds 0.
     */
    long mNativeService;
    NVRActionReceiver mReceiver;
    /**
     * Background looper thread created by startVSync and ended with quitSafely by stopVSync or
     * destory.
     */
    HandlerThread vsyncThread;
    /**
     * Main-thread handler; with an activity, initHandle builds it inside runOnUiThread, so it can
     * still be null right after initHandle returns when called off the UI thread.
     */
    Handler mHandler;
    HeadInfo mHeadInfo;
    Activity mActivity;
    GLSurfaceView mView;
    NVRHelperCallback mHelperCallback;
    Platform mPlatform;
    /**
     * Set to -1 in init when the system manager reports DTR disabled; mRealEngineType keeps the
     * value passed to the constructor and is what getRealEngineType returns.
     */
    int mEngineType;
    int mRealEngineType;
    int[] mParam;
    /**
     * Created only in init when no system manager exists; it then supplies config, channel, helper
     * and CPU or GPU level handling.
     */
    BrisatoVRManager mVRManager;
    Handler mVsyncHandler;
    int mRenderOrder;
    Context mContext;
    /**
     * Reused 18-float buffer built by UpdateFBOHeadView2: 16 matrix values followed by two scaled
     * timestamps.
     */
    float[] mFBOHeadView2Data;
    /**
     * Replaced by VSyncStarter on the vsync thread; startVSync and stopVSync quit it on that
     * thread and clear it.
     */
    VSyncChoreographer mVSync;
    /* ----- settings ------ */
    NVRConfig mConfig;
    /**
     * Config given through setNVRConfig; getNVRConfig uses it as a last fallback and
     * getNVRConfigFull uses it as the full-config source when there is no system manager.
     */
    private NVRConfig manualConfig;
    /**
     * Monitor that getNVRConfig and getNVRConfigFullStr wait on for at most 500 ms;
     * onVRConfigLoaded calls notify on it once mVRManager delivers a config.
     */
    final Object mConfigLock = new Object();
    // listener
    NVRGLStateListener mGLStateListener;
    // headpose listener
    private NVRHeadRotationListener headRotationListener;
    private NVREyeInfoListener mNVREyeInfoListener;
    private NVRVerifyListener nvrVerifyListener;
    /**
     * Set by onFPSEnable and getNVREnvParam, and sent to native as the fourth value of
     * getNVREnvParam.
     */
    private boolean mFPS;
    // only the local fallback library could be loaded
    boolean isLocalSupport;
    // check is support gaze
    boolean isSupportGaze;
    // check should use distortion direct mode
    boolean isDFTMode;
    // is enable fps
    int isEnableFPS = -1; // unset

    int screenShotHeight;
    int screenShotWidth;
    int screenShotYStart;
    int screenShotXStart;
    /**
     * Default output path, replaced when startScreenShot gets a non-null name; the region fields
     * above are copied into each ScreenShotThread when native delivers pixels through
     * setBytesArray.
     */
    String screenShotFileName = "sdcard/brisato_sdk_screenshot.png";
    /**
     * Mirrors whether mReceiver is registered; it is set in onResumeInternal and cleared wherever
     * the receiver is unregistered.
     */
    private boolean hasRegisterReceiver;

    /**
     * Decoded from NVRUtils.GRID_TEXTURE_PNG on a pool thread; the next preDraw that finds it
     * non-null turns it into a GL texture and clears it.
     */
    private Bitmap gridTextureBmp;
    /**
     * Stops preDraw from queuing a second decode while one is pending; onResume clears it so a
     * decode can be queued again.
     */
    private boolean loadingGridTextureBmp = false;

    final native void notifyVSync(long nativeService, long timestamp);

    /**
     * Turns the 15-second no-sensor-data warning in preDraw on or off; setNVROSParameterInt
     * changes it through the key check_sensor_data instead of the system manager.
     */
    private boolean checkSensorDataStatus = true;

    /**
     * Creates the native service and returns its handle, which init stores in mNativeService; init
     * passes the view and activity as they are, and they may still be null at that point.
     */
    public native long initNativeApi(GLSurfaceView mView, Activity mActivity2, int engineType);

    private native long initNativeApi2(GLSurfaceView mView, int engineType);

    // JNI 实现
    private native void lockTracker(long mServicePtr);

    // JNI 实现
    private native void unlockTracker(long mServicePtr);

    /**
     * check category
     *
     * @param activity
     * @return is category ok
     */
    private boolean isValidCategory(Activity activity) {
        // A null activity passes. An activity whose class name equals the literal below skips the
        // manifest category check, and any other activity is checked by EngineMode.checkCategory.
        if (activity == null) {
            return true;
        }
        boolean isUE4Activity = false;
        if (activity != null) {
            String activityClassName = activity.getClass().getName();
            if (activityClassName.equals("com.epicgames.ue4.GameActivity")) {
                isUE4Activity = true;
            }
        }
        return isUE4Activity || activity == null ? true : EngineMode.checkCategory(activity);
    }

    /**
     * Prefixes every verbose log with the context class and appends the current thread, so
     * lifecycle and EGL calls can be traced across the UI and GL threads.
     */
    private void logStateMachine(String message) {
        String className = "";
        if (mContext != null) {
            className = mContext.getClass().getName();
        }
        Log.v(NVRLog.LOG_TAG, "[" + className + "] " + message
                + " " + Thread.currentThread().toString());
    }

    /* --------- 创建毁灭--------- */
    private native void createDTRContextSurface(long service, Surface surface);

    /**
     * Native EGL hooks, called from this class's factory methods with the raw display handle from
     * getEGLDisplay and the view's Surface.
     */
    private native void createNVRContext(long service, long display, Surface surface);

    private native void createNVRSurface(long service, long display, Surface surface);

    private native void createTokenData(long service);

    private native void destoryDTRContextSurface(long service);

    private native void destoryNVRContext(long service);

    private native void destoryNVRSurface(long service);

    public native void destoryNativeApi(long service);

    /* ---------- render ----------- */
    private native void convertYUV420SPToARGB8888(byte[] byteArr, int[] intArr, int width, int height, boolean isNV21);

    private native float[] getEyeView(long service, int side);

    /**
     * Pose queries chosen by NVR_SDK_VERSION in getNativeFBOHeadView; being synchronized native
     * methods, they lock on this object, so calls from the render thread and from other threads
     * run one at a time.
     */
    private synchronized native float[] getHeadInfo(long service);

    private synchronized native int getHeadInfo2(long service, float[] data);

    private synchronized native int getHeadInfo3(long service, float[] data, float predictTime);

    private synchronized native int getHeadInfo247(long service, int eye, float[] data, float predictTime);

    private native int getInputKey(long mServicePtr, int keyCode);

    public native int getNVRParamI(long service, int key);

    private native float[] getOriginalTracker(long service);

    private native float[] getProjection(long service, int side);

    private synchronized native void getQuaternion(long servicePtr, int eyeIndex, float predictPT, float[] quaternion);

    native String getNVRParamS(long servicePtr, int requestType);

    private native void leaveNVRMode(long service);

    private native void postDraw(long service);

    private native void postDrawEye(long service, int eyeIndex);

    private synchronized native float[] preDraw(long service);

    /**
     * Before core 224, preDraw returns a new array. preDraw2 and preDraw247 fill the caller's
     * array and return a count that preDraw() treats as the number of valid floats.
     */
    private synchronized native int preDraw2(long service, float[] data);

    private synchronized native int preDraw247(long service, float[] data);

    private native int preDrawEye(long service, int eyeIndex);

    private native void requestRender(long service);

    private native void resetTracker(long service);

    private native void setActivity(long service, Activity activity);

    private native void setNVRParamFloatArray(long service, int key, float[] value);

    public native void setNVRParamI(long service, int key, int value);

    private native void setNVRParamS(long service, int key, String value);

    private native void setView(long service, GLSurfaceView mView);

    private native void onDTREnd(long service);

    private native void onDTRReady(long service);

    /**
     * Receives every sensor sample from the listener set up in startSensor, together with its
     * type, timestamp and accuracy.
     */
    private native void onRevSensorData(long service, int sensorType, long timestamp, int accuracy, float[] data);

    /* ----------- log ------------- */
    private native void handleNVREventNative(long service, int mEventId);

    /**
     * Checks the initiating package from the launch intent; verifyAppToken throws when this
     * returns false.
     */
    private native boolean verifyTokenData(long service, String packageName);

    /* ---------- SDK VERSION ------------ */
    public native int getSDKVersion();

    public native int getReleaseDate();

    public native int getRevisionVersion();

    @Override
    public native int getNVRTest();

    public native long[] getPlatformInfo(long service);

    private native int isDTRSupport(long service);

    private native boolean isBrisatoApp(long service);

    private native boolean isLauncherApp(String packageName);

    /**
     * Set true by init; when false, isLoadEngineConfig fails, so getNVREngineConfigArray asks the
     * manager's getNVRConfig or getNVRConfigFull instead of the engine-config parameter.
     */
    private boolean isUseVREngine;

    /**
     * Landscape screen size, 1920x1080 until onSurfaceChanged reports a wider-than-tall size;
     * getNVRConfig copies it into mConfig.
     */
    int mWidth = 1920;
    int mHeight = 1080;
    /**
     * Stays -1 until init parses the manager's version string as a float and truncates it, so
     * "2.5" gives 2; it stays -1 when parsing fails.
     */
    int mOSServiceVersion = -1;

    /**
     * Identity matrix that preDraw copies over the first 16 pose values when verifyStatus is
     * between 1 and 10.
     */
    private float[] tmpIdentityMatrix = new float[16];

    /**
     * Set from the extra_rot_enable entry of the SDK config by the loader thread;
     * configExtraRotationInfo then makes preDraw apply the configured rotations only once.
     */
    boolean isExtraRotationEnabled = false;
    boolean configExtraRotationInfo = false;

    /**
     * Shared setup for every constructor except the plain Context one, and run again by
     * onAttachWindow after destory. The order matters: NVR_SDK_VERSION is read right after
     * initNativeApi and later steps test it, mPlatform must exist before initEye and the DFT
     * decision, and verifyAppToken needs the native service.
     */
    private void init(Context context) {
        Matrix.setIdentityM(tmpIdentityMatrix, 0);
        // mExtSensorHeadView starts as identity, so getHeadInfoFromExtSensor returns a matrix
        // before any sensor callback.
        Matrix.setIdentityM(mExtSensorHeadView = new float[16], 0);

        logStateMachine("=== init Context===");
        isUseVREngine = true; // 是否使用VR引擎

        if (!isValidCategory(mActivity)) {
            // The category check runs before the null-context check and before any library is
            // loaded, so a bad activity fails with nothing yet allocated.
            throw new IllegalArgumentException("\nNVR CATEGORY CHECK FAILED: " +
                    " com.brisato.intent.category.NVR is not declared as category in activity tag. " +
                    "Do you forget to register it in AndroidManifest.xml?\n");
        }
        if (context == null) {
            throw new IllegalArgumentException("\nNVR CONTEXT CHECK FAILED: why context is null?\n");
        }
        // init helper
        if (mActivity != null || context instanceof Activity) {
            // The helper gets the explicit activity when one was given, otherwise the context cast
            // to Activity.
            EngineMode.initActivity(mActivity == null ? (Activity) context : mActivity);
        }
        if (mActivity == null && context instanceof Activity) {
            mActivity = (Activity) context;
        }
        mContext = context;

        initHandle();
        // When initHandle has only posted handler creation to the UI thread, this block is
        // skipped. The posted setNVRParamI(123, 1) runs later on the main looper; if it runs
        // before initNativeApi has set the handle, setNVRParamI only logs.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setNVRParamI(123, 1);
                }
            });
        }

        // Verify mode is enabled only when both the key content and the BRISATO_SDK_KEY metadata
        // are non-empty; verifySDKKey applies the same test later.
        sdkKeyContent = BrisatoVR.getBrisatoSDKKeyContent(mContext);
        sdkKeyMeta = BrisatoVR.getMetaData(mContext, "BRISATO_SDK_KEY");

        if (!TextUtils.isEmpty(sdkKeyContent) && !TextUtils.isEmpty(sdkKeyMeta)) {
            BrisatoPluginManager.getInstance().enableSdkVerifyMode();
        }
        // step 1. check can use BrisatoVROSService
        mBrisatoVROSManger = (INibiruVRManager) mContext.getSystemService("nibiruvr");

        // Keeps the requested engine type for library selection and for key 65, even when
        // mEngineType is set to -1 below.
        int engineTypeTmp = mEngineType;
        if (mBrisatoVROSManger != null) {
            boolean canUseDTR = mBrisatoVROSManger.isEnableDTR(mContext.getPackageName());
            // DTR is turned off for engine type 3 when the off-axis marker mode is active, even if
            // the system allows it for this package.
            if (canUseDTR && mEngineType == 3 && BrisatoVR.isOffAxisAndMarkerForUnity()) {
                BrisatoVR.logDebug("------close dtr when in offaxis distortion mode base unity !!!");
                canUseDTR = false;
            }
            if (!canUseDTR) {
                mEngineType = -1; // SDK 渲染模式 原生查看器默认规则
            }
            Log.d("ccc", "engine type is " + engineTypeTmp + "," + mEngineType);

            try {
                // The manager reports its version as text; it is parsed as a float and truncated,
                // and on failure the error is logged and the version stays -1.
                mOSServiceVersion = (int) Float.parseFloat(mBrisatoVROSManger.getServiceVersion());
            } catch (Exception e) {
                Log.e("ccc", e.getLocalizedMessage());
            }
        } else {
            BrisatoVR.logError("can not get nibiruvr INibiruVRManager, please check it !!!");
        }

        String NVR_LIB = BrisatoVRApi.getNVRLib(mContext, false, mNvrSoVersion, engineTypeTmp);
        // The library chosen by getNVRLib is tried first. On any Throwable nvr_local is loaded and
        // isLocalSupport set, which later forces DFT mode and turns off DTR and gaze support; if
        // both loads fail, the process exits.
        try {
            BrisatoVR.logDebug("load " + NVR_LIB);
            System.loadLibrary(NVR_LIB);
            isLocalSupport = false;
        } catch (Throwable t) {
            Log.e(NVRLog.LOG_TAG, ">>>>> \n can not link core lib." + t.getLocalizedMessage() + "\n>>>>>");
            try {
                BrisatoVR.logDebug("load nvr_local");
                System.loadLibrary("nvr_local");
                isLocalSupport = true;
            } catch (Throwable t2) {
                Log.e(NVRLog.LOG_TAG, "can not link local lib." + t2.getLocalizedMessage());
                System.exit(-1);
            }
        }
        // Tells the system service that this package is in VR and reports the calling thread and
        // process ids.
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.reportApplicationInVR(mContext.getPackageName(), true);
            mBrisatoVROSManger.setParameters("ThreadId", String.valueOf(Process.myTid()));
            mBrisatoVROSManger.setParameters("ProcessId", String.valueOf(Process.myPid()));
        }
        mParam = new int[128];
        mHeadInfo = new HeadInfo();

        // Without a system service, the older manager is started here and supplies configuration
        // asynchronously through onVRConfigLoaded.
        if (mBrisatoVROSManger == null) {
            mVRManager = new BrisatoVRManager();
            mVRManager.onStart(mContext, this);
        }

        // mView is still null here for every constructor, because setSurfaceView runs only after
        // init; native receives the view later through setView.
        mNativeService = initNativeApi(mView, mActivity, mEngineType);
        BrisatoVR.logDebug("initNativeApi.mNativeService=" + mNativeService);
        // 核心库版本
        BrisatoVRApi.NVR_SDK_VERSION = getNVRParamI(17);

        // Initialized after the native service exists; preDraw later forwards 6DOF positions to
        // this manager.
        ValsaTraManager.getInstance().initialize(BrisatoVRServiceGL.this, mContext.getApplicationContext());

        // 设置渲染引擎
        setIntKeyValue(65, engineTypeTmp);

        // 设置WLAN状态
        setIntKeyValue(57, BrisatoRequestUtil.isNetworkAvailable(mContext) ? 1 : 0);

        // MSAA
        String msaaMetaData = BrisatoVR.getMetaData(mContext, "BRISATO_MSAA_SAMPLES");
        // BRISATO_MSAA_SAMPLES metadata is parsed as an int; a missing, unparsable or non-positive
        // value leaves key 91 unset. For example "4" sends 4 and "x" sends nothing.
        int MSAA_SAMPLE_VALUE = 0;
        if (msaaMetaData != null) {
            try {
                MSAA_SAMPLE_VALUE = Integer.parseInt(msaaMetaData);
            } catch (Exception e) {
                Log.e("ccc", "Integer.parseInt(msaaMetaData) failed , " + e.getLocalizedMessage());
            }
        }
        if (MSAA_SAMPLE_VALUE > 0) {
            setIntKeyValue(91, MSAA_SAMPLE_VALUE);
        }

        Log.d("ccc", "NVR MSAS SAMPLES VALUE: " + MSAA_SAMPLE_VALUE);

        // encryption mode: check the device info against the apk content
        final String encryptMode = BrisatoVR.getMetaData(mContext, "BRISATO_ENCRYPTION_MODE");
        // Only the metadata value "1" turns on this check. The asset content must equal
        // EngineMode.encodeDeviceId applied to the device id; a null asset, a null device id or a
        // mismatch kills the process, and when several apply, the last matching check sets the
        // logged reason.
        if (encryptMode != null && "1".equals(encryptMode)) {// encryption mode
            BrisatoVR.logDebug("Current is encryption mode, ready to check device info...");
            String failedReason = "";
            boolean isFailed = false;
            final String deviceInfo = BrisatoVR.getDeviceId(mContext);
            final String assets = BrisatoVR.getEncryptionContent(mContext);
            final String macInfo = EngineMode.encodeDeviceId(deviceInfo);
            if (assets == null) {
                isFailed = true;
                failedReason = "asset/apkpass.txt content is null.";
            }
            if (deviceInfo == null) {
                isFailed = true;
                failedReason = "Device info content is null.";
            }
            if (assets != null && !assets.equals(macInfo)) {
                isFailed = true;
                failedReason = "Device info content mismatch verify failed.";
            }
            if (isFailed) {
                BrisatoVR.logError("******                          WARNING                            ******");
                BrisatoVR.logError("******                                                             ******");
                BrisatoVR.logError("******BRISATO APK ENCRYPTION CHECK FAILED, ERROR [" + failedReason + "] ******");
                BrisatoVR.logError("******                                                             ******");
                BrisatoVR.logError("******                          WARNING                            ******");
                Process.killProcess(Process.myPid()); // kill the process now
            } else {
                BrisatoVR.logDebug("BRISATO APK ENCRYPTION CHECK SUCCESS.");
            }
        }

        // Runs after NVR_SDK_VERSION is known, because verifySDKKey branches on that version.
        verifySDKKey();

        nvrSensor = BrisatoVR.getBrisatoSensor(mContext);
        nvrSensor.setBrisatoVRService(this);
        // Key 41 is 1 when the sensor data source is anything other than the Android sensors.
        setIntKeyValue(41, nvrSensor.getSensorDataSource() != BrisatoVR.SensorType.ANDROID ? 1 : 0);

        // Platform is built from the array returned by native getPlatformInfo, so it must follow
        // initNativeApi.
        mPlatform = new Platform(getPlatformInfo(mNativeService));
        NVRInteractionManager.getInstance().doInit(this);

        // Must follow Platform creation: with a system manager, getNVRConfig reaches
        // getNVREngineConfigArray, which returns an empty array while mPlatform is null.
        initEye();
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setPlatformId(mPlatform.getPlatform());
            mPlatform.setOSServiceVersion(mOSServiceVersion);
        }
        if (mBrisatoVROSManger != null) {
            // Read from the system parameter nvr.performance.level; a missing value is logged and
            // leaves Platform's own default.
            String performanceLevelStr = mBrisatoVROSManger.getParameters("nvr.performance.level");
            if (performanceLevelStr == null) {
                Log.e("ccc", "can not read performanceLevel parameter from system !!!");
            } else {
                mPlatform.performanceLevel = Integer.valueOf(performanceLevelStr);
            }
        }

        // Only on the PLATFORM_RK_3399 platform; any exception from the call is caught and logged,
        // and init continues.
        if (Platform.PLATFORM_RK_3399 == mPlatform.getPlatform()) {// Binder to BigCore
            try {
                mBrisatoVROSManger.setParameters("bind_thread_to_bigcore", String.valueOf(Process.myPid()));
            } catch (Exception e) {
                Log.e("ccc", "setParameters failed ! key is <bind_thread_to_bigcore> : " + e.getLocalizedMessage());
            }
        }

        // 显示全局系统平台信息信息
        mPlatform.printPlatformInfo(mContext);

        // Gaze is supported only when native key 25 reports 1 and the full library, not nvr_local,
        // is loaded.
        isSupportGaze = false;
        if (getNVRParamI(25) == 1 && !isLocalSupport) {
            isSupportGaze = true;
        }

        // DFT mode is chosen when DTR cannot be used: engine -1 or the local library, or an engine
        // type whose platform flag says no DTR (3, 4, and 0 or 1). For example, engine 3 on a
        // platform where isSupportUnityDTR is false ends with isDFTMode true.
        isDFTMode = false;
        if ((mEngineType == -1 || isLocalSupport)) {
            isDFTMode = true;
        }

        if (mEngineType == 3 && !mPlatform.isSupportUnityDTR()) {
            isDFTMode = true;
        }

        if (mEngineType == 4 && !mPlatform.isSupportUnrealDTR()) {
            isDFTMode = true;
        }

        if ((mEngineType == 0 || mEngineType == 1) && !mPlatform.isSupportSDKDTR()) {
            isDFTMode = true;
        }

        // isEnableFPS is -1 unless setEnableFPS ran earlier, so an earlier choice is sent again to
        // the new native service.
        if (isEnableFPS >= 0) {
            setEnableFPS(isEnableFPS == 1);
        }

        if (mPlatform.isLRRefresh()) {
            mRenderOrder = RENDER_LR;
        } else {
            mRenderOrder = RENDER_RL;
        }

        // Engine type 3 gets application-wide callbacks so that pausing an activity leaves VR
        // mode.
        if (mEngineType == 3) {
            addWindowCallBack();
        }
        // 沉浸式体验
        setImmersiveSticky();

        logStateMachine("=== init vr service ===" + mEngineType);

        // Direct rendering is only considered in DFT mode; outside DFT mode nothing is logged or
        // changed here.
        if (isDFTMode && isSupportDirectRender()) { // 如果已经是切换模式了并且声明支持直出
            Log.d(NVRLog.LOG_TAG, "ENABLE DIRECT RENDER"); // 切换为DFT模式之后经过判断可以直出
            setEnableDirectRender(true); // 启用直出支持
        } else if (isDFTMode) {
            Log.d(NVRLog.LOG_TAG, "NO SUPPORT DIRECT RENDER"); // 不支持直出
        }

        // Can throw RuntimeException, ending init before the 6DOF service and config loader are
        // set up.
        verifyAppToken();
        // The cast assumes getBrisatoService returns the 6DOF service for TYPE.SIX_DOF; the
        // listener is registered right away.
        brisato6DOFService = (Brisato6DOFService) BrisatoService.getBrisatoService(BrisatoService.TYPE.SIX_DOF, mContext);
        brisato6DOFService.registerBrisato6DOFListener(brisato6DOFListener);

        // load the sdk config file in background
        if (fileLoadThread != null) {
            // Waits for a loader started by an earlier init, so two loader threads never write
            // brisatoSDKConfig at once.
            try {
                fileLoadThread.join();
                fileLoadThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The config file is parsed off the calling thread; preDraw applies the extra rotation
        // once brisatoSDKConfig and isExtraRotationEnabled are set, and destory joins this thread.
        if (BrisatoVR.isSDKConfigExists()) {
            fileLoadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String data = BrisatoVR.getSDKConfig();
                    if (data != null) {
                        brisatoSDKConfig = new SdkConfig(data);
                        isExtraRotationEnabled = (1 == brisatoSDKConfig.getInt("extra_rot_enable", 0));
                    }
                }
            });
            fileLoadThread.start();
        }
    }

    Thread fileLoadThread;

    SdkConfig brisatoSDKConfig;

    /*---------------- Verify SDK KEY --------------*/
    String sdkKeyContent;
    String sdkKeyMeta;
    /**
     * Set once verifySDKKey finds both key values; after that isVerifySDKKeyMode reports true no
     * matter what the key fields become.
     */
    private boolean enterVerifySDKKey = false;
    /**
     * True when the key store's validity time has passed; notifyVerifyResult then reports status 7
     * in place of the given status.
     */
    private boolean keyStoreInvalid = false;
    /**
     * verifySDKKey sets it to 0 or 1, and notifySDKKeyVerifyStatusFromNative overwrites it with
     * the native status.
     */
    private int sdkKeyVerifyStatus = -1; // 0: fail, 1: success, 2: not fail, 3: not success

    /**
     * Builds both eye objects around one shared NVRConfig. Config is loaded only when mConfig is
     * null, from the system engine config when a manager exists and from defaults otherwise. Both
     * arrays are replaced, so earlier eye objects are dropped.
     */
    void initEye() {
        if (mConfig == null) {
            mConfig = mBrisatoVROSManger != null ? new NVRConfig(getNVRConfig()) : new NVRConfig();
        }

        mEyeInternal = new NVREye[EYE_NUM];
        mEyeApp = new NVREye[EYE_NUM];

        for (int i = 0; i < EYE_NUM; i++) {
            mEyeInternal[i] = new NVREye(i, true);
            mEyeInternal[i].mConfig = mConfig;
        }
    }

    /**
     * With an activity, the handler is created inside runOnUiThread: on the UI thread that happens
     * at once, elsewhere it is posted and this returns before the handler exists. Without an
     * activity it binds to the context's main looper at once.
     */
    private void initHandle() {
        if (mHandler != null) {
            return;
        }
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mHandler == null) {
                        mHandler = new Handler();
                    }
                }
            });
        } else {
            mHandler = new Handler(mContext.getMainLooper());
        }
    }

    /**
     * Lightweight constructor: no library load and no init, so mNativeService stays 0 and
     * native-backed calls do nothing until onAttachWindow runs init.
     */
    public BrisatoVRServiceGL(Context context) {
        BrisatoVR.logDebug("create BrisatoVRServiceGL for cardboard");
        mContext = context;
        mView = null;
        mActivity = context instanceof Activity ? (Activity) context : null;
        mBrisatoVROSManger = (INibiruVRManager) mContext.getSystemService("nibiruvr");

        initHandle();
    }

    /**
     * create with engine type
     *
     * @param context
     * @param engineType
     */
    public BrisatoVRServiceGL(Context context, int engineType) {
        BrisatoVR.logDebug("create BrisatoVRServiceGL engineType is " + engineType);
        mView = null;
        mActivity = null;
        mEngineType = engineType;
        mRealEngineType = mEngineType;
        // No activity is given here, so the plugin manager gets only the context.
        BrisatoPluginManager.getInstance().initEngineSDKType(null, context, true);
        init(context);
    }

    /**
     * create for unity/unreal
     *
     * @param context
     * @param activity
     * @param engineType
     */
    public BrisatoVRServiceGL(Context context, Activity activity, int engineType) {
        BrisatoVR.logDebug("create BrisatoVRServiceGL for unity/unreal");
        mView = null;
        mActivity = activity;
        mEngineType = engineType; // -1表示非SDK 渲染(去扭曲)
        mRealEngineType = mEngineType;
        BrisatoPluginManager.getInstance().initEngineSDKType(activity, activity);
        // setActivity runs after init, so the native service already exists and receives the
        // activity when the core version is at least 206; verifyAppToken runs a second time there.
        init(context);
        if (activity != null) {
            setActivity(activity);
        }
    }

    /**
     * create for ndk
     *
     * @param view
     * @param activity
     * @param engineType
     */
    public BrisatoVRServiceGL(GLSurfaceView view, Activity activity, int engineType) {
        initCore_Ndk(view, activity, engineType);
    }

    /**
     * Passed to getNVRLib in init; it stays -1 unless the four-argument constructor sets it before
     * init.
     */
    private int mNvrSoVersion = -1;

    public BrisatoVRServiceGL(GLSurfaceView view, Activity activity, int engineType, int soVersion) {
        // Assigned before initCore_Ndk because init reads it when choosing which library to load.
        mNvrSoVersion = soVersion;
        initCore_Ndk(view, activity, engineType);
    }

    /**
     * create for ndk
     *
     * @param view
     * @param activity
     * @param engineType
     * @param mUserSoName
     */
    public BrisatoVRServiceGL(GLSurfaceView view, Activity activity, int engineType, String mUserSoName) {
        // Set before init so that library selection can take the user's library name into account.
        BrisatoVRApi.setUserSoName(mUserSoName);
        initCore_Ndk(view, activity, engineType);
    }

    /**
     * A null view returns before init, leaving the object without a native service. Otherwise init
     * runs with the view's context, then the view and activity are attached, in that order.
     */
    private void initCore_Ndk(GLSurfaceView view, Activity activity, int engineType) {
        BrisatoVR.logDebug("create BrisatoVRServiceGL for ndk");
        if (view == null) {
            Log.e(NVRLog.LOG_TAG, "gl surface view is null?");
            return;
        }
        mEngineType = engineType;
        mRealEngineType = mEngineType;
        // Only engine type 1 configures the plugin manager's engine SDK type here.
        if (mEngineType == 1) {
            BrisatoPluginManager.getInstance().initEngineSDKType(activity, activity, true);
        }
        init(view.getContext());
        if (view != null) {
            setSurfaceView(view);
        }
        if (activity != null) {
            setActivity(activity);
        }
    }

    /**
     * The callbacks are registered on the whole Application, so pausing any activity in the
     * process calls leaveVRMode, not only mActivity.
     */
    private void addWindowCallBack() {
        if (mActivity == null) {
            return;
        }
        mActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d("ccc", "onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d("ccc", "onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d("ccc", "onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d("ccc", "onActivityPaused");
                leaveVRMode(); // for unity
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d("ccc", "onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d("ccc", "onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d("ccc", "onActivityDestroyed");
            }
        });
    }

    /**
     * Returns null while no view has been attached.
     */
    Surface getSurface() {
        if (mView != null) {
            return mView.getHolder().getSurface();
        }
        return null;
    }

    /*------- EGL----------*/
    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        // No context is built here: the method returns whatever context is current on this thread
        // after createNVRContext, and EGL_NO_CONTEXT is logged as a failure. With mNativeService 0
        // it only logs and returns the current context.
        EGLContext context = null;
        if (mNativeService != 0) {
            Surface surface = mView.getHolder().getSurface();
            long glDisplay = getEGLDisplay(display);
            logStateMachine("=== create context ===" + glDisplay + "," + (surface == null) + "," + (display == null));
            createNVRContext(mNativeService, glDisplay, surface);
        } else {
            logStateMachine("native service has already 0");
        }

        if (mGLStateListener != null) {
            mGLStateListener.onContextCreate();
        }
        // add for check
        context = egl.eglGetCurrentContext();
        if (context == EGL10.EGL_NO_CONTEXT) {
            Log.e("ccc",
                    new StringBuilder().append(context == null)
                            .append(" ------createContext failed , Please Check it !------ ").toString());
        }
        return context;
    }

    /**
     * Returns null without a view. Otherwise the returned surface is the current draw surface
     * after native createNVRSurface; null or EGL_NO_SURFACE is logged as a failure.
     */
    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
        EGLSurface surface = null;
        if (mView == null) {
            return surface;
        }
        if (mNativeService != 0) {//mNativeService == 0 表示的纯无头模式。
            Surface surface0 = mView.getHolder().getSurface();
            logStateMachine("=== create surface ===" + (surface0 == null));
            createNVRSurface(mNativeService, getEGLDisplay(display), surface0);
        }
        if (mGLStateListener != null) {
            mGLStateListener.onSurfaceCreate();
        }
        // add for check
        surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            Log.e("ccc",
                    new StringBuilder().append(surface == null)
                            .append(" ------createWindowSurface failed , Please Check it !------ ").toString());
        }
        return surface;
    }

    /**
     * Skipped on Brisato OS, without a context or activity, and for launcher packages. Otherwise
     * the launch intent must carry brisato_vr_pkg, and unless brisato_sign_verify is false the app
     * must pass isBrisatoApp; each failure throws RuntimeException out of init or setActivity.
     */
    void verifyAppToken() {
        if (EngineMode.isBrisatoOs || NVRUtils.isBrisatoOS(mContext)) {
            return;
        }
        if (mContext == null) {
            return;
        }
        Activity activity;
        if (mContext instanceof Activity) {
            activity = (Activity) mContext;
        } else {
            activity = mActivity;
        }
        if (activity == null) {
            return;
        }
        if (isLauncherApp(activity.getPackageName())) {
            return;
        }
        // The extra defaults to true, so an intent without it still requires the signature check.
        boolean hasVerifyTokenData = activity.getIntent().getBooleanExtra("brisato_sign_verify", true);
        if (hasVerifyTokenData && !isBrisatoApp(mNativeService)) {
            throw new RuntimeException("VerifyTokenData failed , App is not use System Signature, please check it !!!");
        }
        String initiatorPkgName = activity.getIntent().getStringExtra("brisato_vr_pkg");
        if (initiatorPkgName == null) {
            throw new RuntimeException("VerifyTokenData failed , initiatorPkgName is null , please check the intent extra !!!");
        }
        if (!verifyTokenData(mNativeService, initiatorPkgName)) {
            throw new RuntimeException("VerifyTokenData failed , please check it !!!");
        } else {
            Log.d(NVRLog.LOG_TAG, "VerifyTokenData success");
        }
    }

    /**
     * Reads the private long field mEGLDisplay of the EGL10 display object by reflection to get
     * the native handle; any reflection failure is logged and 0 is returned and then passed on to
     * native.
     */
    long getEGLDisplay(EGLDisplay display) {
        long glDisplay = 0;
        try {
            Class<?> cls = display.getClass();
            Field displayField = cls.getDeclaredField("mEGLDisplay");
            displayField.setAccessible(true);
            glDisplay = displayField.getLong(display);
        } catch (NoSuchFieldException e) {
            Log.e("ccc", "getEGLDisplay 0 failed !! " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Log.e("ccc", "getEGLDisplay 1 failed !! " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            Log.e("ccc", "getEGLDisplay 2 failed !! " + e.getLocalizedMessage());
        }
        return glDisplay;
    }

    /**
     * Two-pass eglChooseConfig: the first call, with a null array, only counts the matching 8-bit
     * RGB ES2 configs, and the second fills an array of that size; then each config's channel,
     * depth and stencil sizes are logged.
     */
    void printEGL(EGL10 egl, EGLDisplay display) {
        int[] attribs = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        int[] numConfigs = new int[1];
        egl.eglChooseConfig(display, attribs, null, 0, numConfigs);
        int count = numConfigs[0];
        EGLConfig[] configs = new EGLConfig[count];
        egl.eglChooseConfig(display, attribs, configs, count, numConfigs);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            EGLConfig config = configs[i];
            buffer.append("\nEGLConfig: ");
            int[] value = new int[1];
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value);
            buffer.append("r->" + value[0]);
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value);
            buffer.append(",g->" + value[0]);
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value);
            buffer.append(",b->" + value[0]);
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value);
            buffer.append(",a->" + value[0]);
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value);
            buffer.append(",d->" + value[0]);
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, value);
            buffer.append(",s->" + value[0]);
            buffer.append("\n");
        }
        Log.d("ccc", buffer.toString());
    }

    /**
     * Factory used when DTR is off: it creates an ES2 context directly with EGL and notifies
     * mGLStateListener, without any native context call.
     */
    final class DefaultContextFactory implements GLSurfaceView.EGLContextFactory {

        private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        private int clientVersion = 2;

        private DefaultContextFactory() {
        }

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            // clientVersion is fixed at 2, so the attribute list is always passed; a null list
            // would only be used with version 0.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE};
            EGLContext renderContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    clientVersion != 0 ? attrib_list : null);
            if (mGLStateListener != null) {
                mGLStateListener.onContextCreate();
            }
            return renderContext;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context) {
            if (mGLStateListener != null) {
                mGLStateListener.onContextDestory();
            }
            // eglDestroyContext returns false on failure; the failure is logged with the EGL error
            // code.
            if (!egl.eglDestroyContext(display, context)) {
                Log.e("ccc", "display:" + display + " context: " + context);
                logStateMachine("NVRDefaultContextFactory ,"
                        + "eglDestroyContex Failed : " + egl.eglGetError());
            }
        }
    }

    /**
     * Factory used when DTR is off: it creates the surface with EGL directly and reports state 5
     * on key 13. On destroy it calls destoryNVRSurface when the service exists and then
     * eglDestroySurface.
     */
    final class DefaultWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

        private DefaultWindowSurfaceFactory() {
        }

        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
                                              EGLConfig config, Object nativeWindow) {
            EGLSurface result = null;
            try {
                logStateMachine("=== Default create surface ===");
                // An IllegalArgumentException from eglCreateWindowSurface is logged and null is
                // returned, but the state code and listener call still follow.
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (IllegalArgumentException e) {
                Log.e("ccc", "eglCreateWindowSurface", e);
            }
            setIntKeyValue(13, NVR_STATE_WINDOW_SURFACE_CREATE);
            if (mGLStateListener != null) {
                mGLStateListener.onSurfaceCreate();
            }
            return result;
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display,
                                   EGLSurface surface) {
            if (mGLStateListener != null) {
                mGLStateListener.onSurfaceDestory();
            }
            if (mNativeService != 0) {
                logStateMachine("=== Default destory surface ===");
                destoryNVRSurface(mNativeService);
            }
            egl.eglDestroySurface(display, surface);
        }
    }

    /**
     * The context was made by native code in createNVRContext, so teardown goes to
     * destoryNVRContext; no eglDestroyContext call is made here.
     */
    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display,
                               EGLContext context) {
        if (mGLStateListener != null) {
            mGLStateListener.onContextDestory();
        }

        if (mNativeService != 0) {
            logStateMachine("== destory context ==");
            destoryNVRContext(mNativeService);
        } else {
            logStateMachine("== destory context SERVICE IS NULL==");
        }
    }

    /**
     * Like destroyContext, only the native side is torn down; eglDestroySurface is not called by
     * this factory.
     */
    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        if (mGLStateListener != null) {
            mGLStateListener.onSurfaceDestory();
        }
        if (mNativeService != 0) {
            logStateMachine("=== destory surface ===");
            destoryNVRSurface(mNativeService);
        } else {
            logStateMachine("=== destory surface SERVICE IS NULL ===");
        }
    }

    /**
     * Spaces are removed from the declared plugin id list before it is reported with a verify
     * result.
     */
    String getDeclarePluginIds() {
        return BrisatoPluginManager.getInstance().getDeclaredPluginIds().replace(" ", "");
    }

    /**
     * engine type
     */
    @Override
    public int getEngineType() {
        return mEngineType;
    }

    @Override
    public int getRealEngineType() {
        return mRealEngineType;
    }

    int getEnv() {
        return EngineMode.checkEnv(mContext) ? 1 : 0;
    }

    @Override
    public void enableFPS(boolean isEnable) {
        setEnableFPS(isEnable);
    }

    /**
     * Derives FOV angles from config values 9 (view width), 0 (screen width) and 1 (screen height)
     * and the near plane, adds the delta, and computes a new near from the left angle alone.
     * Example: widths 0.12 and 0.06 give offset 0.03; with near 0.03 the left angle is 45°, +5°
     * gives 50°, and the new near is 0.03/tan 50° ≈ 0.0252. Key 51 gets the delta ×100 (500).
     */
    @Override
    public void changeFov(float deltaAngle) {
        float[] nvrConfigData = getNVRConfig();

        // curNearValue is -1 until the first change, so repeated calls build on the previous
        // result rather than on the config near.
        float tNear = curNearValue == -1.0f ? getConfigNear() : curNearValue;
        float viewWidth = nvrConfigData[9];
        float screenWidth = nvrConfigData[0];
        float screenHeight = nvrConfigData[1];
        float leftFov, rightFov, bottomFov, topFov;
        float xd = Math.abs((screenWidth - viewWidth) / 2);
        leftFov = (float) (Math.atan(Math.abs(xd / tNear)) * 180.0 / Math.PI);
        xd = viewWidth / 2;
        rightFov = (float) (Math.atan(Math.abs(xd / tNear)) * 180.0 / Math.PI);
        xd = screenHeight / 2;
        bottomFov = topFov = (float) (Math.atan(Math.abs(xd / tNear)) * 180.0 / Math.PI);
        leftFov += deltaAngle;
        rightFov += deltaAngle;
        bottomFov += deltaAngle;
        topFov += deltaAngle;
        xd = Math.abs((screenWidth - viewWidth) / 2);
        float distance = (float) (xd / Math.tan(Math.toRadians(leftFov)));
        curNearValue = distance;
        Log.d("ccc", "fov now :" + leftFov + "," + rightFov + "," + topFov + "," + bottomFov + ",near=" + tNear);
        setProjectionNearFar(distance, 1000);
        setIntKeyValue(51, (int) (deltaAngle * 100.0f));
    }


    @Override
    public HeadInfo getHeadInfo() {
        return mHeadInfo;
    }

    @Override
    public int getAPILevel() {
        return 2;
    }

    /**
     * CPU level goes to the manager when present and always to native key 4.
     */
    @Override
    public void setCPUPerformanceLevel(int level) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setCPULevel(level);
        }
        setNVRParamI(4, level);
    }

    @Override
    public void setGPUPerformanceLevel(int level) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setGPULevel(level);
        }
        setNVRParamI(5, level);
    }

    /**
     * Sets CPU and GPU together on the manager, while native gets the single key 3 rather than
     * keys 4 and 5.
     */
    @Override
    public void setPerformanceLevel(int level) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setCPULevel(level);
            mBrisatoVROSManger.setGPULevel(level);
        }
        setNVRParamI(3, level);
    }

    @Override
    public void setDTRLevel(int level) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setDTRLevel(level);
        }
        setNVRParamI(9, level);
    }

    /**
     * For calls coming from native: it only forwards to the Java-side managers and does not write
     * native key 9, unlike setDTRLevel.
     */
    void setDTRLevelJNI(int level) {
        if (mVRManager != null) {
            mVRManager.setDTRLevel(level);
        }
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setDTRLevel(level);
        }
    }

    @Override
    public void setEnableMSAA(boolean isOpen) {
        if (mNativeService == 0) {
            return;
        }
        setNVRParamI(12, isOpen ? 1 : 0);
    }

    @Override
    public void resetHeadTracker() {
        if (mNativeService != 0) {
            resetTracker(mNativeService);
        }
    }

    @Override
    public void setDisplayQuality(int quality) {
        setNVRParamI(18, quality);
    }

    @Override
    public void setAlignLine(boolean isShow) {
    }

    @Override
    public boolean isAlignLine() {
        return false;
    }

    @Override
    public void changeReticleStyle(int style) {
        setIntKeyValue(70, style);
    }

    @Override
    public int getReticleStyle() {
        return getIntValue(70);
    }

    /**
     * Reticle styles need core version 278 or later; changeReticleStyle and getReticleStyle use
     * key 70 whatever this reports.
     */
    @Override
    public boolean isSupportReticleStyle() {
        return BrisatoVRApi.NVR_SDK_VERSION >= 278;
    }

    @Override
    public void bindThreadCpusetGroup(int isLittle) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setParameters("bindThreadCpusetGroup", String.valueOf(isLittle));
        }
    }

    /**
     * Does nothing without a native service. A non-positive scale becomes 1. Native gets
     * hundredths, truncated, so 1.5 sends 150 and 0.004 sends 0, while the Java position callbacks
     * multiply by the float.
     */
    @Override
    public void setTrackPositionScale(float scale) {
        if (mNativeService == 0) {
            return;
        }
        scale = scale <= 0 ? 1 : scale;
        int temp = (int) (scale * 100);
        trackPositionScale = scale;
        setNVRParamI(76, temp);
    }

    @Override
    public float getTrackPositionScale() {
        return trackPositionScale;
    }

    @Override
    public long getServicePtr() {
        return mNativeService;
    }

    /**
     * Overwrites the handle without destroying the one it replaces.
     */
    public void setNativeService(long nativeService) {
        mNativeService = nativeService;
    }

    @Override

    public void setTimeWarpEnable(boolean isEnable) {
        setNVRParamI(33, isEnable ? 1 : 0);
    }

    @Override
    public boolean isTimeWarpEnabled() {
        return getNVRParamI(33) == 1;
    }

    /**
     * Returns 1 only when the manager accepts FIFO scheduling for this process, and 0 otherwise or
     * without a manager.
     */
    int setFIFOSched(int isLittle, int priority) {
        if (mBrisatoVROSManger != null) {
            if (mBrisatoVROSManger.setThreadSchedFifo(getClientPackageName()
                    , Process.myPid(), isLittle, priority)) {
                return 1;
            } else {
                return 0;
            }
        } else {
            Log.e(NVRLog.LOG_TAG, "set fifo sched failed since manager is null");
            return 0;
        }
    }

    @Override
    public void lockTracker() {
        if (mNativeService != 0) {
            lockTracker(mNativeService);
        }
    }

    @Override
    public void unlockTracker() {
        if (mNativeService != 0) {
            unlockTracker(mNativeService);
        }
    }

    /**
     * Key 21 requests a front lock; getTrackerLockState reads key 36, where 1 means front, 2 means
     * current, and any other value means none.
     */
    @Override
    public void lockTrackerToFront() {
        setNVRParamI(21, 1);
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
     * Throws RuntimeException rather than returning a null context.
     */
    @Override
    public Context getContext() {
        if (mContext == null) {
            throw new RuntimeException("why context is null !!! " + (mView.getContext() == null));
        }
        return mContext;
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Runs the category check, EngineMode setup and handler setup, passes the activity to native
     * only for core version 206 or later with a live service, and repeats the app token check,
     * which can throw.
     */
    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
        if (!isValidCategory(activity)) {
            throw new IllegalArgumentException("\nNVR CATEGORY CHECK FAILED: " +
                    " com.brisato.intent.category.NVR is not declared as category in activity tag. " +
                    "Do you forget to register it in AndroidManifest.xml?\n");
        }
        if (mActivity != null) {
            EngineMode.initActivity(mActivity);
        }
        initHandle();
        if (BrisatoVRApi.NVR_SDK_VERSION >= 206) {
            if (mNativeService != 0) {
                setActivity(mNativeService, activity);
            }
        }
        verifyAppToken();
    }

    @Override
    public Platform getPlatform() {
        return mPlatform;
    }

    @Override
    public TRACKER_LOCK_STATE getTrackerLockState() {
        int lockState = getNVRParamI(36);
        if (lockState == 1) {
            return TRACKER_LOCK_STATE.LOCK_FRONT;
        } else if (lockState == 2) {
            return TRACKER_LOCK_STATE.LOCK_CURRENT;
        }
        return TRACKER_LOCK_STATE.LOCK_NONE;
    }

    @Override
    public String getClientPackageName() {
        if (mContext == null) return "";
        return mContext.getPackageName();
    }

    ///*---------------- life cycle ----------------*/

    @Override
    public void onAttachWindow() {
        // After destory the handle is 0, so attaching again re-runs the whole init before the
        // attach state is sent.
        logStateMachine("=== on attach window ===");
        if (mNativeService == 0 && mContext != null) {
            init(mContext);
        }
        setNVRParamI(13, NVR_STATE_ATTACH);
        BrisatoVR.logDebug("onAttachWindow");
    }

    @Override
    public void onDetached() {
    }

    /**
     * The detach state is sent before destory, because afterwards the handle is 0 and setNVRParamI
     * would only log.
     */
    @Override
    public void onDetachWindow() {
        logStateMachine("=== on detach window ===");
        setNVRParamI(13, NVR_STATE_DETACH);
        destory();
        BrisatoVR.destroyBrisatoVRService();
        BrisatoVR.logDebug("onDetachWindow");
    }

    /**
     * Order matters: the config loader is joined first, the receiver and 6DOF listener are
     * removed, the native service is destroyed and zeroed so later guarded calls do nothing, then
     * threads stop and listeners are dropped. A second call skips the native destroy because the
     * handle is already 0.
     */
    @Override
    public void destory() {
        if (fileLoadThread != null) {
            try {
                fileLoadThread.join();
                fileLoadThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
            hasRegisterReceiver = false;
        }
        if (brisato6DOFService != null) {
            brisato6DOFService.unregisterBrisato6DOFListener(brisato6DOFListener);
        }
        if (mNativeService != 0) {
            destoryNativeApi(mNativeService);
            mNativeService = 0;
            BrisatoVR.logDebug("clear mNativeService to 0, " + System.nanoTime() + "," + mNativeService);
        }
        sensorEventListeners.clear();
        if (fixedThreadPool != null && !fixedThreadPool.isShutdown()) {
            fixedThreadPool.shutdownNow();
            fixedThreadPool = null;
        }
        if (vsyncThread != null) {
            vsyncThread.quitSafely();
            vsyncThread = null;
        }
        trackerListener = null;
        mNVREyeInfoListener = null;
        nvrSensor = null;
        mPlatform = null;
        mVSync = null;
        mGLStateListener = null;
        deviceStatusListener = null;
        mHelperCallback = null;
        nvrSyncFrameCoordListener = null;
        brisato6DOFService = null;
    }

    /**
     * The size always goes to native key 15, but mWidth, mHeight and mConfig follow only
     * wider-than-tall sizes; for example 1080x1920 is forwarded and leaves 1920x1080 stored.
     */
    @Override
    public void onSurfaceChanged(int w, int h) {
        logStateMachine("=== on surface changed ===" + w + ", " + h);
        float backingSize[] = {w, h};
        if (w > h) {
            mWidth = w;
            mHeight = h;
            if (mConfig != null) {
                mConfig.setScreen_width(w);
                mConfig.setScreen_height(mHeight);
            }
        }
        setNVRParamFloatArray(15, backingSize);
    }

    /**
     * Returns the manager's OS version code, 1 when the EngineMode flag reports Brisato OS without
     * a manager, and 0 otherwise.
     */
    int getBrisatoOSVersion() {
        if (mBrisatoVROSManger != null) {
            return mBrisatoVROSManger.getNVROSVersionCode();
        } else if (EngineMode.isBrisatoOs) {
            return 1;// 表示nibiruOs 系统
        }
        return 0;
    }

    int getOSServiceVersion() {
        return mOSServiceVersion;
    }

    /**
     * Runs on the GL thread, so the thread id reported to the manager and to BrisatoVR.setVrThread
     * is the render thread's.
     */
    @Override
    public void onSurfaceCreated() {
        int tid = Process.myTid();
        logStateMachine("=== on surface created ===" + Thread.currentThread().toString() + "," + tid);
        // 设置状态
        setNVRParamI(13, 14);
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setParameters("GLThreadId", String.valueOf(tid));
        }
        // set thread id
        BrisatoVR.setVrThread(tid);
    }

    /**
     * A new receiver is created and onReceive is called directly with the reset action, so no
     * broadcast is sent but the same reset path, including interceptTrackerReset, applies.
     */
    @Override
    public void onResetHeadTracker() {
        new NVRActionReceiver().onReceive(mContext, new Intent("com.brisato.vr.sdk.action.reset"));
    }

    /**
     * mConfig is cleared so the next getNVRConfig loads it again or waits for onVRConfigLoaded;
     * unregistering the receiver mirrors the registration in onResumeInternal.
     */
    void onPauseInternal() {
        logStateMachine("=== on pause internal === registered " + hasRegisterReceiver + ","
                + (mReceiver == null) + "," + (mActivity != null ? mActivity.getTaskId() : -1));
        if (mContext == null) {
            BrisatoVR.logError("onPauseInternal mContext is null !!!");
        }

        if (mVRManager != null && mContext != null) {
            mVRManager.onStop(mContext, this);
        }
        mConfig = null;
        if (mReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
            hasRegisterReceiver = false;
        }
    }

    /**
     * The pause state reaches native before VR mode is left and before the receiver and manager
     * are stopped.
     */
    @Override
    public void onPause() {
        logStateMachine("=== on pause  ===");
        setNVRParamI(13, NVR_STATE_PAUSE);
        leaveVRMode();
        onPauseInternal();
    }

    /**
     * mReceiver being non-null prevents a second registration. One receiver object is registered
     * twice: for the helper and reset actions, and for the adb command filter guarded by DUMP.
     */
    void onResumeInternal() {
        logStateMachine("=== on resume internal === registered " + hasRegisterReceiver + ","
                + (mReceiver == null) + "," + (mActivity != null ? mActivity.getTaskId() : -1));
        if (mContext == null) {
            BrisatoVR.logError("onResumeInternal mContext is null !!!");
            return;
        }

        if (mVRManager != null) {
            mVRManager.onStart(mContext, this);
        }

        if (mReceiver == null) {
            mReceiver = new NVRActionReceiver();
            IntentFilter filter = new IntentFilter();
            // helper show / hide
            filter.addAction("com.brisato.vr.sdk.action.helper");
            // add for host reset BroadCast
            filter.addAction("com.brisato.vr.sdk.action.reset");
            // add for ADB Operation: heard only from senders holding DUMP (the shell and the system)
            IntentFilter adbFilter = new IntentFilter("com.brisato.adb.cmd");
            // The overloads that take receiver export flags exist from API 33 (TIRAMISU); older
            // versions use the overloads without flags.
            if (NVRUtils.getAndroidVersion() >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
                mContext.registerReceiver(mReceiver, adbFilter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, filter);
                mContext.registerReceiver(mReceiver, adbFilter, Manifest.permission.DUMP, null);
            }
            hasRegisterReceiver = true;
        }

        setImmersiveSticky();// 兼容粗糙的Launcher和Immersive扩展的支持
    }

    /**
     * Clearing loadingGridTextureBmp lets preDraw queue the grid texture decode again after a
     * resume.
     */
    @Override
    public void onResume() {
        logStateMachine("=== on resume  ===");
        setNVRParamI(13, NVR_STATE_RESUME);
        onResumeInternal();
        loadingGridTextureBmp = false;
    }

    /**
     * Posted to the UI thread because window decor flags must be changed there; nothing happens
     * without an activity.
     */
    void setImmersiveSticky() {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    /**
     * With the system manager the mode goes to it directly; otherwise a broadcast carries
     * brisato_mode, true only when mode is 1.
     */
    @Override
    public void regHandleNKey(int mode) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setNKeyHandler(mode == 1);
            return;
        }
        if (mContext != null) {
            Intent intent = new Intent("com.brisato.mode.self.action");
            intent.putExtra("brisato_mode", mode == 1);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void onFPSEnable(boolean isEnable) {
        mFPS = isEnable;
    }

    /**
     * A null config keeps the current one but still wakes a waiter, so a waiting getNVRConfig
     * falls through to mVRManager's config; notify wakes only one waiting thread.
     */
    @Override
    public void onVRConfigLoaded(NVRConfig config) {
        if (config != null) {
            mConfig = config;
        }
        synchronized (mConfigLock) {
            mConfigLock.notify();
        }
    }

    /**
     * The helper is enabled on the older manager only when both a callback and that manager exist.
     */
    public void registerHelperCallback(NVRHelperCallback callback) {
        mHelperCallback = callback;
        if (mHelperCallback != null && mVRManager != null) {
            mVRManager.setEnableHelper(true);
        }
    }

    public void unregisterHelperCallback() {
        mHelperCallback = null;
        if (mVRManager != null) {
            mVRManager.setEnableHelper(false);
        }
    }

    /*---------------- render --------------*/

    @Override
    public NVREye[] getRenderEyes() {
        // Reuses the same mEyeApp array each call; with RENDER_RL, index 0 of the result is
        // internal eye 1.
        if (mRenderOrder == RENDER_LR) {
            mEyeApp[0] = mEyeInternal[0];
            mEyeApp[1] = mEyeInternal[1];
        } else {
            mEyeApp[0] = mEyeInternal[1];
            mEyeApp[1] = mEyeInternal[0];
        }
        return mEyeApp;
    }

    @Override
    public void startVideoMode() {
        // Key 6 doubles as render mode: 0 means video mode, as isVideoMode checks, and 1 leaves
        // it.
        setNVRParamI(6, 0);
    }

    @Override
    public void stopVideoMode() {
        setNVRParamI(6, 1);
    }

    @Override
    public void requestRender() {
        if (mNativeService != 0) {
            requestRender(mNativeService);
        }
    }

    @Override
    public void notifyVideoFrameUpdate() {
        requestRender();
    }

    @Override
    public int getRenderMode() {
        return getNVRParamI(6);
    }

    @Override
    public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer) {
        return null;
    }

    /**
     * Key 90 holds the scale in percent, so 120 gives 1.2; zero or negative gives 1.0, which is
     * also the result without a native service.
     */
    @Override
    public float getRenderFovScale() {
        int scale = getNVRParamI(90);
        if (scale <= 0) {
            return 1.f;
        } else {
            return scale / 100.f;
        }
    }

    /**
     * -1 means the FOV was never changed; changeFov sets it and resetFov restores it.
     */
    private float curNearValue = -1.f;
    private float trackPositionScale = 1.f;

    /**
     * Only acts after changeFov; restores the configured near with far 1000 and marks the FOV
     * unchanged.
     */
    @Override
    public void resetFov() {
        if (curNearValue == -1f) {
            return;
        }
        if (getNVRConfig() == null) {
            Log.e("brisato", "SDK resetFov NULL");
        } else {
            setProjectionNearFar(getConfigNear(), 1000);
        }
        curNearValue = -1f;
    }

    /**
     * When the system property nvr.ar.offaxis.distortion is "1" and the config has at least 32
     * values, the near plane is index 31; otherwise index 13. Fewer than 14 values, including the
     * empty arrays getNVRConfig returns on failure, give 0.032.
     */
    @Override
    public float getConfigNear() {
        float[] config = getNVRConfig();
        if ("1".equals(BrisatoVR.getSystemProperty("nvr.ar.offaxis.distortion", "0")) && config != null && config.length >= 32) {
            return config[31];// custom near clipping plane
        }
        if (config == null || config.length < 14) {
            BrisatoVR.logError("getConfigNear failed, because getNVRConfig return null !!!");
            return 0.032f;
        }
        return config[13];
    }

    @Override
    public void onLowPowerMode(boolean isEnable) {
        setLowPowerMode(isEnable);
    }

    @Override
    public void setLowPowerMode(boolean isEnable) {
        setNVRParamI(7, isEnable ? 1 : 0);
    }

    /**
     * Key 11 is read only with a live native service; otherwise 0.
     */
    public int getFrameLevel() {
        if (mNativeService != 0) {
            return getNVRParamI(11);
        }
        return 0;
    }

    /**
     * Cores up to 227 do not provide a release date, so -1 is returned.
     */
    @Override
    public int getNativeReleseDate() {
        if (BrisatoVRApi.NVR_SDK_VERSION > 227) {
            return getReleaseDate();
        } else {
            return -1;
        }
    }

    @Override
    public int getNativeRevisionVersion() {
        if (BrisatoVRApi.NVR_SDK_VERSION > 227) {
            return getRevisionVersion();
        } else {
            return -1;
        }
    }

    /**
     * Returns the array produced by native getHeadInfo directly, or null without a service.
     */
    @Override
    public float[] getNativeFBOHeadView() {
        if (mNativeService == 0) {
            return null;
        }
        return getHeadInfo(mNativeService);
    }

    @Override
    public float[] getNativeFBOHeadView(float predictTime) {
        return getNativeFBOHeadView(-1, predictTime);
    }

    /**
     * Cores before 240 ignore eye and time. Times below 100 are multiplied by 1,000,000, so 16.6
     * becomes 16,600,000; larger values pass unchanged. Eye -1 or cores before 354 use the
     * whole-head query; the shared nativeHeadView buffer is copied so callers are not affected by
     * later frames.
     */
    @Override
    public float[] getNativeFBOHeadView(int eye, float predictTime) {
        if (mNativeService == 0) {
            return null;
        }

        if (BrisatoVRApi.NVR_SDK_VERSION < 240) return getNativeFBOHeadView();

        if (predictTime < 100) predictTime *= 1000000;

        if (BrisatoVRApi.NVR_SDK_VERSION >= 354 && eye != -1) {
            if (BrisatoVRApi.NVR_SDK_VERSION >= 354) {
                getHeadInfo247(mNativeService, eye, nativeHeadView, predictTime);// 获取左眼矩阵
                return Arrays.copyOf(nativeHeadView, nativeHeadView.length);
            } else {
                return Arrays.copyOf(nativeHeadView, nativeHeadView.length);// return head info for LeftEye
            }
        } else {
            getHeadInfo3(mNativeService, nativeHeadView, predictTime);
            return Arrays.copyOf(nativeHeadView, nativeHeadView.length);// just return head info
        }
    }

    /**
     * Shared buffer returned without copying, so each call overwrites what earlier callers hold;
     * it stays all zeros without a service or on cores before 248.
     */
    float[] nativeQuaternion = new float[4];

    float[] nativeHeadView = new float[16];

    @Override
    public float[] getNativeFBOQuaternion(int eyeIndex, float predictTime) {
        if (mNativeService == 0 || BrisatoVRApi.NVR_SDK_VERSION < 248) {
            return nativeQuaternion;
        }
        getQuaternion(mNativeService, eyeIndex, predictTime, nativeQuaternion);
        return nativeQuaternion;
    }

    @Override
    public void UpdateFBOHeadView(float[] headView) {
        setNVRParamFloatArray(74, headView);
    }

    /**
     * Cores before 258 get only the matrix on key 74. Otherwise key 87 gets 18 floats: the matrix
     * and both times divided by 1e6, so 33,000,000 becomes 33.0. Arrays shorter than 16 are
     * ignored.
     */
    @Override
    public void UpdateFBOHeadView2(long timeNs0, long timeNs1, float[] headView) {
        if (BrisatoVRApi.NVR_SDK_VERSION < 258) {
            UpdateFBOHeadView(headView);
            return;
        }
        if (headView.length >= 16) {
            if (mFBOHeadView2Data == null) {
                mFBOHeadView2Data = new float[18];
            }
            System.arraycopy(headView, 0, mFBOHeadView2Data, 0, 16);
            mFBOHeadView2Data[16] = timeNs0 / 1E06F;
            mFBOHeadView2Data[17] = timeNs1 / 1E06F;
            setNVRParamFloatArray(87, mFBOHeadView2Data);
        }
    }

    @Override
    public void UpdateFBOQuaternion(float[] quaternion) {
        setNVRParamFloatArray(84, quaternion);
    }

    long getNativeService() {
        return mNativeService;
    }

    @Override
    public void setGameMode(boolean isGameMode) {
        setNVRParamI(16, isGameMode ? 1 : 0);
    }

    @Override
    public NVRTrackerListener getNVRTrackerListener() {
        return trackerListener;
    }

    private NVRTrackerListener trackerListener;

    @Override
    public void setNVRTrackerListener(NVRTrackerListener listener) {
        trackerListener = listener;
    }

    /**
     * Fills the reused dispatchHeadInfo with the pose and notifies the listener, then returns the
     * prediction time set by setHeadPoseCallbackPredictTime, 0 by default.
     */
    @Override
    public float dispathHeadPoseData(float[] headpose) {
        if (headRotationListener != null) {
            dispatchHeadInfo.updateHeadView(headpose);
            headRotationListener.onHeadRotation(dispatchHeadInfo);
        }
        return nextHeadPoseCallbackPT;
    }

    /**
     * The dispatch rate is stored and sent to native key 200; the callback flow itself is switched
     * with keys 99 in start and stop.
     */
    @Override
    public void registerHeadPoseListener(NVRHeadRotationListener listener, int fps) {
        headRotationListener = listener;
        headPoseDispatchFps = fps;
        setIntKeyValue(200, headPoseDispatchFps);
    }

    private int headPoseDispatchFps = 60;
    private HeadInfo dispatchHeadInfo = new HeadInfo();
    private float nextHeadPoseCallbackPT = 0.f;

    @Override
    public void setHeadPoseCallbackPredictTime(float predictTime) {
        nextHeadPoseCallbackPT = predictTime;
    }

    /**
     * The argument is ignored; whichever listener is registered is cleared.
     */
    @Override
    public void unregisterHeadPoseListener(NVRHeadRotationListener listener) {
        headRotationListener = null;
    }

    @Override
    public void startAsyncHeadPoseCallback() {
        setIntKeyValue(99, 1);
    }

    @Override
    public void stopAsyncHeadPoseCallback() {
        setIntKeyValue(99, 0);
    }

    @Override
    public boolean isCardboardMode() {
        return false;
    }

    @Override
    public void stopTracker() {
    }

    /**
     * Fails when the target is null or shorter than 16 or no HeadInfo exists; otherwise HeadInfo
     * decides the result.
     */
    @Override
    public boolean getOriginalRotationMatrix(float[] mat) {
        if (mat == null || mat.length < 16 || mHeadInfo == null) {
            return false;
        }
        return mHeadInfo.getOriginalHeadView(mat);
    }

    /**
     * The mode is queried only from a manager whose version, truncated, is at least 4; otherwise
     * -1.
     */
    @Override
    public int getSystemVRMode(int flag) {
        if (mBrisatoVROSManger != null
                && (int) Float.parseFloat(mBrisatoVROSManger.getServiceVersion()) >= 4) {
            return mBrisatoVROSManger.getSystemVRMode(flag);
        }
        return -1;
    }

    /**
     * Without a manager, a broadcast carries vr_mode, true for any non-zero flag.
     */
    @Override
    public void setSystemVRMode(int flag) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setSystemVRMode(flag);
        } else if (mContext != null) {
            Intent intent = new Intent("com.brisato.vr.sdk.action.switchvr");
            intent.putExtra("vr_mode", flag != 0);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void switchSystemVRMode() {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setSystemVRMode(1000);
        }
    }

    /**
     * Prefers the system manager's channel, then the older manager's, then an empty string.
     */
    @Override
    public String getChannel() {
        if (mBrisatoVROSManger != null) {
            return mBrisatoVROSManger.getChannelCode();
        }
        if (mVRManager != null) {
            return mVRManager.getChannel();
        }
        return "";
    }

    @Override
    public boolean isUseVREngine() {
        return isUseVREngine;
    }

    @Override
    public void setUseVREngine(boolean use) {
        isUseVREngine = use;
    }

    @Override
    public BrisatoVRManager getOldBrisatoVRManager() {
        return mVRManager;
    }

    @Override
    public void setVRView(BrisatoVRView view) {
        brisatoVRView = view;
    }

    private BrisatoVRView brisatoVRView;

    @Override
    public BrisatoVRView getVRView() {
        return brisatoVRView;
    }

    @Override
    public INibiruVRManager getBrisatoVRManager() {
        return mBrisatoVROSManger;
    }


    /**
     * A null config clears manualConfig but keeps the current mConfig.
     */
    @Override
    public void setNVRConfig(NVRConfig config) {
        manualConfig = config;
        if (config != null) {
            mConfig = config;
        }
    }

    /**
     * A null listener is ignored, so this cannot clear the listener. Cached frustums are replayed
     * only while notifyEyeInfoListener is false, that is, when no frustum has yet been delivered
     * live to a listener.
     */
    @Override
    public void setNVREyeInfoListener(NVREyeInfoListener listener) {
        if (listener == null) {
            return;
        }
        mNVREyeInfoListener = listener;
        if (!notifyEyeInfoListener) {
            notifyEyeInfoListener = true;
            if (eyeFrustumArr != null) {
                for (int i = 0; i < eyeFrustumArr.size(); i++) {
                    mNVREyeInfoListener.onFurstumUpdate(eyeFrustumArr.keyAt(i), eyeFrustumArr.valueAt(i));
                }
            }
        }
    }

    @Override
    public void setEnableMultiView(boolean isEnable) {
        setNVRParamI(26, (isEnable ? 1 : 0));
    }

    @Override
    public void setEnableDirectRender(boolean isDirect) {
        setNVRParamI(31, isDirect ? 1 : 0);
    }

    @Override
    public void setEnableDTRPolicy(boolean isEnableDTR) {
        setNVRParamI(35, isEnableDTR ? 1 : 0);
    }

    @Override
    public void setRenderMode(int mode) {
        setNVRParamI(6, mode);
    }

    /**
     * Sent in thousandths, truncated: 0.064 becomes 64.
     */
    @Override
    public void setIpd(float ipd) {
        setNVRParamI(77, (int) (ipd * 1000));
    }

    @Override
    public void update3rdPoseData(float[] data) {
        setNVRParamFloatArray(96, data);
    }

    @Override
    public void setDistortionEnable(boolean flag) {
        setNVRParamI(10, flag ? 1 : 0);
    }

    @Override
    public void setDTRMode(boolean isDtr) {
        setNVRParamI(8, isDtr ? 1 : 0);
    }

    @Override
    public void forceFBOLow(boolean isLow) {
        setNVRParamI(38, isLow ? 1 : 0);
    }

    @Override
    public boolean isForceFBOLow() {
        return 1 == getNVRParamI(38);
    }

    @Override
    public boolean isVideoMode() {
        return getNVRParamI(6) == 0;
    }

    @Override
    public void setQCOMFoveationLevel(int level) {
        setNVRParamI(78, level);
    }

    @Override
    public void hideGaze() {
        setNVRParamI(2, 0);
    }

    /**
     * Requests gaze display on key 2 and returns whether gaze is supported, not whether it is now
     * shown.
     */
    @Override
    public boolean showGaze() {
        setNVRParamI(2, 1);
        return isSupportGaze;
    }

    /**
     * A BrisatoVRView using a texture point answers from the view, unless texture points are
     * disabled; otherwise native key 37 decides.
     */
    @Override
    public boolean isGazeShow() {
        if (mView != null
                && mView instanceof BrisatoVRView) {
            BrisatoVRView view = (BrisatoVRView) mView;
            if (!EngineMode.texturePointDisabled && view.isUseTexturePoint()) {
                return view.isShowTexturePoint();
            }
        }
        return 1 == getNVRParamI(37);
    }

    @Override
    public boolean isSupportMultiView() {
        return 1 == getNVRParamI(27);
    }

    @Override
    public boolean isEnablePredictionPose() {
        return getNVRParamI(88) == 1;
    }

    @Override
    public boolean isDFTMode() {
        return isDFTMode;
    }

    @Override
    public boolean isDTRMode() { // 所见即所得模式
        return getNVRParamI(8) == 1;
    }

    /**
     * The system manager's distortion flag wins over native key 10 whenever a manager exists.
     */
    @Override
    public boolean isDistortionEnabled() {
        if (mBrisatoVROSManger != null) {
            return mBrisatoVROSManger.isEnableDistortion();
        } else {
            return getNVRParamI(10) == 1;
        }
    }

    @Override
    public void setGazeColor(float r, float g, float b) {
        setNVRParamFloatArray(22, new float[]{r, g, b});
    }

    @Override
    public void setGazeDistance(float distance) {
        setNVRParamFloatArray(24, new float[]{distance});
    }

    /**
     * The scale travels as text on string key 71.
     */
    @Override
    public void setGazeScale(float scale) {
        setStringKeyValue(71, String.valueOf(scale));
    }

    @Override
    public void setGazeSize(int size) {
        setNVRParamI(23, size);
    }

    /**
     * Only stores the file name, region and listener and sets key 302; native later delivers the
     * pixels through setBytesArray. A null name or listener keeps the previous one.
     */
    @Override
    public void startScreenShot(String imageName, int xStart, int yStart, int width, int height,
                                NVRScreenShotListener listener) {
        if (imageName != null) {
            screenShotFileName = imageName;
        }

        if (listener != null) {
            mOnScreenShotListener = listener;
        }
        screenShotXStart = xStart;
        screenShotYStart = yStart;
        screenShotWidth = width;
        screenShotHeight = height;
        setNVRParamI(302, 1);
    }

    @Override
    public boolean getVRState() {
        return false;
    }

    @Override
    public void setVRState(boolean isVR) {
    }

    /**
     * Falls back to a new handler on the context's main looper when there is no activity.
     */
    @Override
    public void runOnUiThread(Runnable action) {
        if (mActivity != null) {
            mActivity.runOnUiThread(action);
        } else {
            new Handler(mContext.getMainLooper()).post(action);
        }
    }

    @Override
    public void setEnableBlackBoarder(boolean enable) {
        setNVRParamI(89, enable ? 1 : 0);
    }

    @Override
    public void setEnableOriginalRotationMatrix(boolean isEnable) {
        if (mHeadInfo == null) {
            return;
        }
        mHeadInfo.isEnableOriginRotMatrix = isEnable;
    }

    /**
     * A version still at -1 is read from native key 17 and cached globally. Version 218 or lower
     * returns false; otherwise the result depends on the 6DOF plugin being declared.
     */
    @Override
    public boolean isSupport6Dof() {
        int version = BrisatoVRApi.NVR_SDK_VERSION;
        if (version == -1) {
            version = getNVRParamI(17);
            BrisatoVRApi.NVR_SDK_VERSION = version;
        }
        if (version <= 218) {
            Log.w("ccc", "Not Support 6 Dof ! Version is " + version);
            return false;// 兼容核心库版本
        }
        return BrisatoVR.isPlugin6DOFDeclared();
    }

    /**
     * This check uses the loaded library's getSDKVersion rather than the cached NVR_SDK_VERSION.
     */
    @Override
    public boolean isInteractionSDKEnabled() {
        if (getSDKVersion() < 243) {
            return false;
        }
        return 1 == getNVRParamI(80);
    }

    /**
     * Non-empty data is joined as each float followed by "_", ending with -1: {1.0, 2.5} gives
     * "1.0_2.5_-1". With empty data and no older manager an empty string is returned; with it,
     * this waits up to 500 ms on mConfigLock and then uses that manager's config or defaults.
     */
    @Override
    public String getNVRConfigFullStr() {
        float[] data = getNVRConfigFull();
        if (data.length == 0) {
            if (mVRManager != null) {// get full config

                synchronized (mConfigLock) {
                    try {
                        mConfigLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                NVRConfig config = mVRManager.getNVRConfig();
                if (config == null) {
                    Log.e(NVRLog.LOG_TAG, "NVRConfig is null from BrisatoVRManager !!!");
                    config = new NVRConfig();
                }
                return config.toFullString();
            } else {
                Log.e(NVRLog.LOG_TAG, "BrisatoVRManager is null from brisatoVRServiceGL !!!");
                return "";
            }
        } else {
            String str = "";
            for (float f : data) {
                str += f + "_";
            }
            return str + "-1";
        }
    }

    /**
     * Called with an eye index that must be 0 or 1, since it indexes mEyeInternal; null data is
     * skipped for both the eye and the listener.
     */
    void updateEyeProjection(int index, float[] data) {
        BrisatoVR.logVerbose("updateEyeProjection: " + index + "," + Arrays.toString(data));
        if (mEyeInternal != null && data != null) {
            mEyeInternal[index].updateNativeProjection(data);
        }
        if (mNVREyeInfoListener != null && data != null) {
            mNVREyeInfoListener.onProjectionUpdate(index, data);
        }
    }

    /**
     * Same pattern as the projection update, feeding the eye's view matrix and then the listener.
     */
    void updateEyeView(int index, float[] data) {
        BrisatoVR.logVerbose("updateEyeView: " + index + "," + Arrays.toString(data));
        if (mEyeInternal != null && data != null) {
            mEyeInternal[index].updateNativeView(data);
        }
        if (mNVREyeInfoListener != null && data != null) {
            mNVREyeInfoListener.onViewUpdate(index, data);
        }
    }

    /**
     * Keeps the latest data per eye index even when data is null, so a later listener can be
     * replayed; a live notification sets notifyEyeInfoListener to block that replay.
     */
    void updateEyeFrustum(int index, float[] data) {
        BrisatoVR.logVerbose("updateEyeFrustum: " + index + "," + Arrays.toString(data));
        if (mEyeInternal != null && data != null) {
            mEyeInternal[index].setFrustum(data);
        }
        if (eyeFrustumArr == null) {
            eyeFrustumArr = new SparseArray<>(2);
        }
        eyeFrustumArr.append(index, data);
        if (mNVREyeInfoListener != null && data != null) {
            notifyEyeInfoListener = true;
            mNVREyeInfoListener.onFurstumUpdate(index, data);
        }
    }

    /**
     * Becomes true once a frustum has reached a listener, after which setNVREyeInfoListener no
     * longer replays cached frustums.
     */
    boolean notifyEyeInfoListener = false;

    @Override
    public float[] getNVRConfigArray() {
        return getNVREngineConfigArray(true);
    }

    /**
     * With a manager and platform, service code 2 or higher returns the full engine config, lower
     * codes an empty array. Without a manager the manual config's data or an empty array is used.
     */
    float[] getNVRConfigFull() {
        if (mBrisatoVROSManger != null && mPlatform != null) {
            if (mPlatform.getOSServiceCode() >= 2) {// 2.0后才支持获取扭曲全参
                return getNVRConfigArray();
            }
            return new float[]{};
        }
        if (manualConfig != null) {
            return manualConfig.getNativeData();
        } else {
            return new float[]{};
        }
    }

    /**
     * With a manager, the non-full engine config is returned as is and mConfig is not touched.
     * Without one, a null mConfig triggers a wait of up to 500 ms for onVRConfigLoaded, then
     * mVRManager's config, then manualConfig or defaults, and the landscape screen size is written
     * in before the data is read.
     */
    float[] getNVRConfig() {
        if (mBrisatoVROSManger != null) {
            float[] data = getNVREngineConfigArray(false);
            if (data == null) {
                Log.e(NVRLog.LOG_TAG, "NVR Config is null!");
                return new float[]{};
            } else {
                Log.e(NVRLog.LOG_TAG, "NVR Config is " + Arrays.toString(data));
            }
            return data;
        } else {
            if (mConfig == null) {
                synchronized (mConfigLock) {
                    try {
                        mConfigLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mConfig == null) {
                    mConfig = mVRManager.getNVRConfig();
                    if (mConfig == null) {
                        mConfig = new NVRConfig();
                        if (manualConfig != null) {
                            mConfig = manualConfig;
                        }
                    }
                }
            }
        }
        if (mWidth > 0 && mHeight > 0) {
            if (mWidth > mHeight) {
                mConfig.setScreen_width(mWidth);
                mConfig.setScreen_height(mHeight);
            }
        }
        float[] temp = mConfig.getNativeData();
        if (temp == null) {
            Log.e(NVRLog.LOG_TAG, "NVR Config is null2!");
            return new float[]{};
        }
        return temp;
    }

    /**
     * Any live vsync thread is asked to quit before a new one starts; the new thread's first task
     * quits any previous VSyncChoreographer and runs VSyncStarter there.
     */
    void startVSync() {
        BrisatoVR.logVerbose("start java vsync");
        if (vsyncThread != null && vsyncThread.isAlive()) {
            Log.w(NVRLog.LOG_TAG, "already has vsync thread");
            vsyncThread.quitSafely();
        }
        vsyncThread = new HandlerThread("java_vsync");
        vsyncThread.start();
        mVsyncHandler = new Handler(vsyncThread.getLooper());
        mVsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVSync != null) {
                    mVSync.quit();
                    mVSync = null;
                }
                new VSyncStarter(BrisatoVRServiceGL.this).run();
            }
        });
    }

    /**
     * The quit task is posted before quitSafely, which still runs messages already queued, so the
     * choreographer is quit on its own thread before the looper ends.
     */
    void stopVSync() {
        BrisatoVR.logVerbose("stop java vsync");
        if (mVsyncHandler != null) {
            mVsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mVSync != null) {
                        BrisatoVR.logDebug("==================Vsync===quit");
                        mVSync.quit();
                        mVSync = null;
                    }
                }
            });
        }
        if (vsyncThread != null) {
            vsyncThread.quitSafely();
            vsyncThread = null;
        }
        mVsyncHandler = null;
    }

    /**
     * Off the main thread the launch is posted to the UI thread and false is returned at once,
     * whatever the real outcome.
     */
    @Override
    public boolean startIntent(String packageName) {
        if (mActivity == null) {
            return false;
        }
        if (BrisatoVR.isMainThread()) {
            return startIntentCore(packageName);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startIntentCore(packageName);
                }
            });
            return false;
        }
    }

    /**
     * After a successful launch a verify token is created so that the launched app can pass
     * verifyAppToken.
     */
    private boolean startIntentCore(String packageName) {
        if (mActivity != null && packageName != null) {
            boolean ret = BrisatoVRApi.sendIntent(mActivity, BrisatoVRApi
                    .getLaunchIntentForPackage(mActivity, packageName));
            if (ret) {
                createVerifyToken();
            }
            return ret;
        }
        Log.e("ccc", "startIntent failed , mActivity is null !");
        return false;
    }

    /**
     * A token is created only for apps that pass isBrisatoApp and never on Brisato OS.
     */
    private void createVerifyToken() {
        if (EngineMode.isBrisatoOs || NVRUtils.isBrisatoOS(mContext)) {// ignore Brisato OS
            return;
        }
        if (mNativeService != 0 && isBrisatoApp(mNativeService)) {
            createTokenData(mNativeService);
            return;
        }
        Log.i("ccc", "not need createVerifyToken !");
    }

    @Override
    public boolean startIntent(Intent intent) {
        boolean ret = false;
        if (mActivity != null && intent != null) {
            ret = BrisatoVRApi.sendIntent(mActivity, intent);
            if (ret) {
                createVerifyToken();
            }
        }
        return ret;
    }

    /**
     * Opens data.nvr in another package's private files through createPackageContext, sizes the
     * buffer from available() and reads once, decoding as UTF-8; any listed failure is logged and
     * an empty string returned.
     */
    String getNVRData(String packageName) {
        FileInputStream inputStream = null;
        String path = "";
        try {
            Context otherContext = mContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY
                    | Context.CONTEXT_INCLUDE_CODE);
            inputStream = otherContext.openFileInput("data.nvr");
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            path = new String(buffer, "UTF-8");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ccc", "NameNotFoundException getDataFromPkg failed ," + packageName + "," + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            Log.e("ccc", "FileNotFoundException getDataFromPkg failed ," + packageName + "," + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e("ccc", "UnsupportedEncodingException getDataFromPkg failed ," + packageName + "," + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ccc", "IOException getDataFromPkg failed ," + packageName + "," + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * One fixed input literal skips decryption and returns a JSON result with resCode 0. Otherwise
     * a null key falls back to the client package name.
     */
    String desDecryptData(String data, String key) {
        if ("kJvgnqUTumoHDdIwDiWuMA==".equals(data)) {
            BrisatoVR.logDebug("Trigger Verify Compatibility Logic !");
            return "{\"resCode\":0}";
        }
        BrisatoDESUtil desTools = new BrisatoDESUtil();
        desTools.setKey(key == null ? getClientPackageName() : key);
        return desTools.decryptStr(data);
    }

    /**
     * Enter VR mode.
     */
    private void enterVRMode() {
        if (mNativeService != 0) {
            this.enterNVRMode(mNativeService);
        }

    }

    private native int enterNVRMode(long native_service);

    /**
     * No native call is made once the service has been destroyed.
     */
    public void leaveVRMode() {
        if (mNativeService != 0) {
            leaveNVRMode(mNativeService);
        }
    }

    @Override
    public boolean isBrisatoOSServiceExist() {
        return mBrisatoVROSManger != null;
    }

    @Override
    public void setNVRGLStateListener(NVRGLStateListener listener) {
        mGLStateListener = listener;
    }


    /**
     * Values are stored CPU first and GPU second, the reverse of the parameter order; fps is
     * updated only when a manager exists, and getFPS returns the same array.
     */
    @Override
    public void submitFPS(float gpuFPS, float cpuFPS) {
        if (mBrisatoVROSManger != null) {
            fps[0] = cpuFPS;
            fps[1] = gpuFPS;
            mBrisatoVROSManger.setParametersFloatArray("submit_fps", fps);
        }
    }

    @Override
    public float[] getFPS() {
        return fps;
    }

    float[] fps = new float[2];

    /**
     * The path uses string key 70, the same number as the integer reticle style key.
     */
    @Override
    public void updateReticleAnimationPath(String path) {
        setStringKeyValue(70, path);
    }

    @Override
    public void updateReticleImageTexture(int texture) {
        setIntKeyValue(97, texture);
    }

    @Override
    public boolean isEnableDirectRender() {
        return getNVRParamI(31) == 1;
    }

    @Override
    public boolean isEnableDTRPolicy() {
        return 1 == getNVRParamI(35);
    }

    @Override
    public boolean isEnableFPS() {
        return isEnableFPS == 1;
    }

    @Override
    public boolean isEnableMultiView() {
        return 1 == getNVRParamI(26);
    }

    @Override
    public boolean isSupportMultiView2() {
        return 1 == getNVRParamI(30);
    }

    @Override
    public int getDTRLevel() {
        return getNVRParamI(9);
    }

    @Override
    public void checkWifiDisplayState() {
        setNVRParamI(81, 1);
    }

    @Override
    public void setEnableWifiDisplay(boolean isEnable) {
        setNVRParamI(82, isEnable ? 1 : 0);
    }

    /**
     * The Java fallback, used without a service or before core 233, does not take isNv21.
     */
    @Override
    public void doConvertYUV420SPToARGB8888(byte[] inputByteArr, int[] outputIntArr, int width, int height,
                                            boolean isNv21) {
        if (mNativeService == 0 || BrisatoVRApi.NVR_SDK_VERSION < 233) {
            BrisatoVR.convertYUV420SPToARGB8888(inputByteArr, width, height, outputIntArr);
        } else {
            convertYUV420SPToARGB8888(inputByteArr, outputIntArr, width, height, isNv21);
        }
    }

    @Override
    public void doSaveSensorStatus() {
        setNVRParamI(55, 1);
    }

    @Override
    public void setOptMode(boolean optMode) {

    }

    /**
     * POSITION is downgraded to ROTATION when 6DOF is unsupported, before the mode value reaches
     * key 48.
     */
    @Override
    public void setTrackingMode(TrackerMode mode) {
        boolean isSupport6Dof = isSupport6Dof();
        if (mode == TrackerMode.POSITION && !isSupport6Dof) {
            Log.w("ccc", "Not Support 6 Dof , But Set TrackerMode.POSITION !!! We Just Use TrackerMode.ROTATION");
            mode = TrackerMode.ROTATION;
        }
        Log.d("ccc", "setTrackingMode->" + mode.toString());
        setNVRParamI(48, mode.getValue());
    }

    /**
     * With no listeners nothing is posted. Listeners run on mHandler's thread rather than the
     * sensor thread, and the event is dropped if no handler exists yet.
     */
    private void notitySensorChanged(final SensorEvent event) {
        if (sensorEventListeners.size() == 0) {
            return;
        }
        if (mHandler == null) {
            initHandle();
        }
        if (mHandler == null) {
            return;
        }
        // The framework reuses its SensorEvent for later samples: listeners get a copy where the
        // API can make one (API 34 and up).
        final SensorEvent copy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new SensorEvent(event.sensor, event.accuracy, event.timestamp, event.values.clone()) : event;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sensorEventListeners) {
                    Iterator<SensorEventListener> iterator = sensorEventListeners.iterator();
                    while (iterator.hasNext()) {
                        SensorEventListener listener = iterator.next();
                        listener.onSensorChanged(copy);
                    }
                }
            }
        });
    }

    /**
     * Same delivery rules as sensor samples: skipped with no listeners or no handler and run on
     * the handler's thread.
     */
    private void notityAccuracyChanged(final Sensor sensor, final int accuracy) {
        if (sensorEventListeners.size() == 0) {
            return;
        }
        if (mHandler == null) {
            initHandle();
        }
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sensorEventListeners) {
                    Iterator<SensorEventListener> iterator = sensorEventListeners.iterator();
                    while (iterator.hasNext()) {
                        SensorEventListener listener = iterator.next();
                        listener.onAccuracyChanged(sensor, accuracy);
                    }
                }
            }
        });
    }

    private ArrayList<SensorEventListener> sensorEventListeners = new ArrayList<>();

    /**
     * Registering a listener twice has no effect.
     */
    @Override
    public void registerSensorEventListener(SensorEventListener listener) {
        if (sensorEventListeners.contains(listener)) {
            return;
        }
        sensorEventListeners.add(listener);
    }

    @Override
    public void unRegisterSensorEventListener(SensorEventListener listener) {
        if (sensorEventListeners.contains(listener)) {
            sensorEventListeners.remove(listener);
        }
    }

    /**
     * Resetting sensorCallbackTime to -1 turns off preDraw's sensor watchdog until the next sample
     * arrives.
     */
    void stopSensor() {
        logStateMachine("=== stopSensor ===");
        if (nvrSensor != null) {
            nvrSensor.stop();
        }
        sensorCallbackTime = -1l;
    }

    private long sensorCallbackTime = -1;

    /**
     * Starts nvrSensor with a listener that feeds native and the Java listeners and records the
     * last sample time for preDraw's watchdog. Position and rotation now come from this sensor, so
     * the 6DOF service listener is removed.
     */
    void startSensor(int sensorType) {
        nvrSensor.start(mContext, sensorType, new NVRSensorListener() {
            @Override
            public void onHeadPosition(float[] data) {
                // Scaled in place, like the 6DOF listener, before the array is kept as the
                // external position.
                data[0] *= trackPositionScale;
                data[1] *= trackPositionScale;
                data[2] *= trackPositionScale;
                mExtSensorPosition = data;
            }

            @Override
            public void onHeadRotation(float[] data) {
                mExtSensorHeadView = data;
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                notityAccuracyChanged(sensor, accuracy);
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Samples that arrive after the service is destroyed are dropped with a warning
                // and do not refresh the watchdog time.
                if (mNativeService != 0) {
                    onRevSensorData(mNativeService, event.sensor.getType(), event.timestamp, event.accuracy, event.values);
                    notitySensorChanged(event);
                    sensorCallbackTime = System.currentTimeMillis();
                } else {
                    Log.w("ccc", "Warning mNativeService is 0, please check the code !!!");
                }
            }
        });

        if (brisato6DOFService != null) {
            brisato6DOFService.unregisterBrisato6DOFListener(brisato6DOFListener);
        }
    }

    @Override
    public void setOverlayUISize(float x, float y) {
        setNVRParamFloatArray(61, new float[]{x, y});
    }

    @Override
    public void setOverlayUIPosition(float x, float y) {
        setNVRParamFloatArray(60, new float[]{x, y});
    }

    /**
     * Key 301 turns sync frame on or off; isSyncFrameSupported reports false while direct
     * rendering is enabled.
     */
    @Override
    public void setEnableSyncFrame(boolean isEnableSyncFrame) {
        setNVRParamI(301, isEnableSyncFrame ? 1 : 0);
    }

    @Override
    public boolean isSyncFrameEnabled() {
        return getNVRParamI(301) == 1;
    }

    @Override
    public boolean isSyncFrameSupported() {
        if (isEnableDirectRender()) { // 如果出现直出情况,则屏蔽该功能
            return false;
        }
        return BrisatoVRApi.NVR_SDK_VERSION >= 237; // support sync frame
    }


    /**
     * Null without a service or on cores before 236; otherwise native string key 75.
     */
    @Override
    public String getSyncFrameUrl() {
        if (mNativeService == 0 || BrisatoVRApi.NVR_SDK_VERSION < 236) {
            return null;
        }
        return getNVRParamS(mNativeService, 75);
    }

    @Override
    public float[] getHeadQuaternionFromExtSensor() {
        return null;
    }

    /**
     * Returns zeros until a position callback has arrived; after that, the callback's own array.
     */
    @Override
    public float[] getHeadPositionFromExtSensor() {
        return mExtSensorPosition == null ? new float[]{0, 0, 0} : mExtSensorPosition;
    }

    @Override
    public float[] getHeadInfoFromExtSensor() {
        return mExtSensorHeadView;
    }

    /**
     * Each int becomes a float, so {1, 2} sends {1.0, 2.0}; ints above 16,777,216 may not survive
     * as exact floats.
     */
    @Override
    public void setIntArrayKeyValue(int key, int[] value) {
        if (mNativeService == 0) {
            return;
        }
        float[] floatArr = new float[value.length];
        int index = 0;
        for (int intValue : value) {
            floatArr[index++] = intValue;
        }
        setNVRParamFloatArray(mNativeService, key, floatArr);
    }

    @Override
    public void setStringKeyValue(int key, String value) {
        if (mNativeService != 0) {
            setNVRParamS(mNativeService, key, value);
        }
    }

    @Override
    public void setNVRParamFloatArray(int key, float[] value) {
        if (mNativeService != 0) {
            setNVRParamFloatArray(mNativeService, key, value);
        }
    }

    @Override
    public void setNVRParamI(int key, int value) {
        if (mNativeService != 0) {
            setNVRParamI(mNativeService, key, value);
        } else {
            Log.e("ccc", ">>>>>setNVRParamI failed because NativeLib not init ,"
                    + key + "," + value + "," + mNativeService);
        }
    }

    /**
     * Keys 50 and 57 are answered in Java even without native: 50 is the near plane in thousandths
     * (0.032 gives 32), 57 the network state. Without a service, key 43 gives -1 and every other
     * key 0.
     */
    @Override
    public int getNVRParamI(int key) {
        if (key == 50) {
            return (int) (getConfigNear() * 1000.0f);
        }
        if (key == 57) {
            return BrisatoRequestUtil.isNetworkAvailable(mContext) ? 1 : 0;
        }
        if (mNativeService != 0) {
            return getNVRParamI(mNativeService, key);
        }
        if (key == 43) {
            return -1;
        }
        return 0;
    }

    @Override
    public int getParameterIFromJni(int key) {
        return getNVRParamI(key);
    }

    /**
     * Keys 114 to 120 are handled in Java by setEyeExtraRotation and never reach native.
     */
    @Override
    public void setIntKeyValue(int key, int value) {
        if (key >= 114 && key <= 120) {
            setEyeExtraRotation(key, value);
            return;
        }
        setNVRParamI(key, value);
    }

    /**
     * Negative rotation values from key 83 are reported as 0.
     */
    @Override
    public int getTrackerZRotation() {
        int rotation = getNVRParamI(83);
        return rotation < 0 ? 0 : rotation;
    }

    /**
     * Type 0 runs the event on the main handler, type 1 on the GL thread (queueEvent2 for a
     * BrisatoVRView), and type 2 on the thread pool; other types are ignored.
     */
    void sendEventForThread(final int eventId, int type) {
        if (type == 0) {
            if (mHandler == null) {
                initHandle();
            }
            if (mHandler != null) {
                mHandler.post(new EventRunnable(eventId));
            }
        } else if (type == 1) {
            if (mView != null && mView instanceof BrisatoVRView) {
                ((BrisatoVRView) mView).queueEvent2(new EventRunnable(eventId));
            } else if (mView != null) {
                mView.queueEvent(new EventRunnable(eventId));
            }
        } else if (type == 2) {
            getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (mNativeService == 0) {
                        return;
                    }
                    new EventRunnable(eventId).run();
                }
            });
        }
    }

    /**
     * Checks the handle when it runs rather than when it is queued, since the service may be
     * destroyed in between.
     */
    final class EventRunnable implements Runnable {
        private int eventId = 0;

        public EventRunnable(int eventId) {
            this.eventId = eventId;
        }

        @Override
        public void run() {
            if (mNativeService != 0) {
                handleNVREventNative(mNativeService, eventId);
            } else {
                Log.e("ccc", "EventRunnable failed, mNativeService = 0, eventId=" + eventId);
            }
        }
    }

    /**
     * Handles the helper, reset and adb command actions registered in onResumeInternal, and is
     * also called directly by onResetHeadTracker.
     */
    private class NVRActionReceiver extends BroadcastReceiver {

        private NVRActionReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("ccc", "REV HEAD RESET BROADCAST , intercept = " + interceptTrackerReset + "," + intent.getAction());
            // act 0 shows the helper and any other value hides it; nothing happens without a
            // helper callback.
            if ("com.brisato.vr.sdk.action.helper".equals(intent.getAction())) {
                int act = intent.getIntExtra("act", 0);
                if (mHelperCallback != null) {
                    if (act == 0) {
                        mHelperCallback.onHelperShow();
                        return;
                    }
                    mHelperCallback.onHelperHide();
                }
                return;
            }
            if ("com.brisato.vr.sdk.action.reset".equals(intent.getAction())) {
                // The native tracker and the sensor are reset only when not intercepted, but the
                // tracker listener is always told.
                if (mNativeService != 0 && !interceptTrackerReset) {
                    resetTracker(mNativeService);
                    nvrSensor.reset();
                }
                if (trackerListener != null) {
                    trackerListener.onResetTrigger(interceptTrackerReset);
                }
            } else if ("com.brisato.adb.cmd".equals(intent.getAction())) {
                // CMD_VALUE may be an Integer or a String; for any other type both stay at their
                // sentinels, Integer.MIN_VALUE and null. IME_SHOW_STATUS goes straight to key 300
                // unless the client is the listed package; other commands go to parseAdbCMD.
                if (intent.getExtras() == null || intent.getExtras().get("CMD_KEY") == null) {
                    Log.w("ccc", "no CMD_KEY extra");
                    return;
                }
                String key = intent.getExtras().get("CMD_KEY").toString();
                Object value = intent.getExtras().get("CMD_VALUE");
                String strValue = null;
                int intValue = Integer.MIN_VALUE;
                if (value instanceof Integer) {
                    intValue = intent.getIntExtra("CMD_VALUE", Integer.MIN_VALUE);
                } else if (value instanceof String) {
                    strValue = intent.getStringExtra("CMD_VALUE");
                }
                if (TextUtils.equals(key, "IME_SHOW_STATUS")
                        && !getClientPackageName().equals("com.brisato.doubleime")) {
                    setNVRParamI(300, intValue);
                    return;
                }
                BrisatoVRApi.parseAdbCMD(BrisatoVRServiceGL.this, key, intValue, strValue);
            }
        }
    }

    /**
     * Created on first use; after destory has cleared it, the next call creates a new pool.
     */
    public ExecutorService getThreadPool() {
        if (fixedThreadPool == null) {
            fixedThreadPool = Executors.newFixedThreadPool(2);
        }
        return fixedThreadPool;
    }

    /**
     * Queued to the GL thread; the service is checked when the task runs, since it may be
     * destroyed by then.
     */
    public void endDTR() {
        if (mView == null) {
            return;
        }
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mNativeService != 0) {
                    onDTREnd(mNativeService);
                }
            }
        });
    }

    /**
     * True once verification has started, or when both key values are non-empty.
     */
    @Override
    public boolean isVerifySDKKeyMode() {
        if (enterVerifySDKKey) {
            return true;
        }
        return !(TextUtils.isEmpty(sdkKeyContent) || TextUtils.isEmpty(sdkKeyMeta));
    }

    @Override
    public int getSDKKeyVerifyStatus() {
        return sdkKeyVerifyStatus;
    }

    @Override
    public int getVerifyStatus() {
        return verifyStatus;
    }

    @Override
    public String getPluginIds() {
        return pluginIds;
    }

    /**
     * Marks the key store invalid when the current time is past its validity time, which makes
     * notifyVerifyResult report status 7.
     */
    BrisatoKeyStore getBrisatoKeyStore() {
        BrisatoVR.logDebug("--------NKS Init-------");
        final BrisatoKeyStore keyStore = new BrisatoKeyStore(getContext());
        keyStoreInvalid = System.currentTimeMillis() > keyStore.getInValidTime();
        if (keyStoreInvalid) {
            Log.d("ccc", "keyStoreInvalid" + "_" + System.currentTimeMillis() + ">" + keyStore.getInValidTime());
        }
        return keyStore;
    }

    boolean isUseNibSignature() {
        if (mNativeService == 0) {
            return false;
        }
        return isBrisatoApp(mNativeService);
    }

    private String pluginIds = "";
    private int verifyStatus = -1;

    /**
     * Pay mode 0 returns early and verifyStatus stays -1. An expired key store turns any status
     * into 7. Plugin ids are parsed on the main handler. preDraw replaces the head pose with
     * identity for statuses 1 to 10, so status 8 from verifySDKKey freezes head tracking.
     */
    void notifyVerifyResult(int status, String ids) {
        int payMode = BrisatoVR.getSDKPayMode();
        if (payMode == 0) {
            Log.d("ccc", "free version do not need verify !");
            return;
        }
        if (keyStoreInvalid) {
            status = 7;// 授权码刷新
        }
        verifyStatus = status;
        pluginIds = ids;
        if (status == 4) {
            Log.e("ccc", ">>>>> SERVER VERIFY FAILED, SDK WILL STOP WORKING !!! \n>>>>> " +
                    "PLEASE CHECK YOUR CODE !!! \n>>>>> PRINT BY BRISATO SDK");
        }
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BrisatoPluginManager.getInstance().parsePluginIds(BrisatoVRServiceGL.this);
                }
            });
        } else {
            Log.e("ccc", ">>>>> Why mHandle is null !!!!");
        }
    }

    // 临时文件 ：包括验证码和key
    private String encryFileContent = "";

    /**
     * The key content is decrypted with the package name as key and must split on commas into at
     * least three fields: field 1 is the package and field 2 decrypts the metadata into a company
     * name and uid data. For example "C,com.example.app,t" with metadata giving {"C","u"} passes
     * when the package matches. Every failure reports status 8.
     */
    private void verifySDKKey() {
        BrisatoVR.logDebug("ready to verify sdk key.");
        BrisatoVR.logDebug("VSK." + "[" + (sdkKeyContent != null) + "," + (sdkKeyMeta != null) + "]" + " " + BrisatoVRApi.NVR_SDK_VERSION);
        if (TextUtils.isEmpty(sdkKeyContent) || TextUtils.isEmpty(sdkKeyMeta)) {// 检测authcode & appkey
            BrisatoVR.logDebug("Don't Need Verify SDK Key, because "
                    + (sdkKeyContent != null) + "," + (sdkKeyMeta != null));
            return;
        } else {
            if (BrisatoVRApi.NVR_SDK_VERSION < 350) {// FOR OLD version compatible
                BrisatoVR.savaDataForKey("_vfy_status", "-1");// reset verify status
            }
            enterVerifySDKKey = true;
            encryFileContent = sdkKeyContent;
        }
        int isDecrptFailed = 0;
        keyStoreInvalid = false;

        // 验证前先刷新本地SSK
        BrisatoPluginManager.getInstance().refreshKeyStoreStatus(BrisatoVRServiceGL.this);

        BrisatoVR.logDebug("VSK." + getClientPackageName());
        BrisatoDESUtil desTools = new BrisatoDESUtil();// 使用包名作为加密解密密码
        desTools.setKey(getClientPackageName());
        String result = desTools.decryptStr(sdkKeyContent);
        BrisatoVR.logDebug("VSK.." + result.length());
        String packageName = null;
        String companyName = null;
        String SId[] = {"Default"};
        String tmpComp = "";
        if ((result.split(",").length >= 3)) {
            packageName = result.split(",")[1];
            tmpComp = result.split(",")[2];
            SId = desTools.decryptStrII(sdkKeyMeta, tmpComp);
            BrisatoVR.logDebug("VSK..." + (packageName == null ? "" : packageName) + "_" + (tmpComp == null ? "" : tmpComp));
        }
        // Fewer than two decrypted parts become "Error" placeholders, which then fail the company
        // or package checks below.
        if (SId.length < 2) {
            SId = new String[]{"Error", "Error"};
            BrisatoVR.logDebug("Decrption Failed >>> " + result);
        }
        companyName = SId[0];
        uidDataEncrypted = SId[1];
        // Checks run in order: an empty result or company gives code 8, a result not starting with
        // the company code 10, and a package mismatch code 9; only success sets the status to 1.
        if (result == null || result.length() == 0 || companyName == null || companyName.length() == 0) {
            sdkKeyVerifyStatus = 0;
            BrisatoVR.logDebug("VSK...." + result + "_" + (companyName == null ? "null" : companyName));
            isDecrptFailed = 8;// ssk is null
        } else if (!result.startsWith(companyName)) {
            sdkKeyVerifyStatus = 0;
            isDecrptFailed = 10;
            BrisatoVR.logDebug("VSK....COMPANY DISMATCH");
        } else if (!result.contains(getClientPackageName()) || !TextUtils.equals(packageName, getClientPackageName())) {
            sdkKeyVerifyStatus = 0;
            isDecrptFailed = 9;// pkg name mismatch
            BrisatoVR.logDebug("VSK....PKGNAME DISMATCH: [" + (packageName == null ? "" : packageName) + "]");
        } else {
            sdkKeyVerifyStatus = 1;
        }
        if (isDecrptFailed != 0) {
            notifyVerifyResult(8, getDeclarePluginIds());
        } else {
            BrisatoVR.logDebug("verify sdk key->" + sdkKeyVerifyStatus
                    + "(0=f,1=s,2=nf,3=ns)"
                    + ", p."
                    + (packageName == null ? "" : packageName)
                    + ", c."
                    + (companyName == null ? "" : companyName));
        }
    }

    // called by NativeLib of JNI
    void notifySDKKeyVerifyStatusFromNative(final int status) {// 0: fail, 1: success, 2: not fail, 3: not success
        // keyStoreInvalid is cleared first so this status is not turned into 7; native status 2 is
        // reported as 5 and every other status as 0.
        keyStoreInvalid = false;
        sdkKeyVerifyStatus = status;
        notifyVerifyResult(status == 2 ? 5 : 0, getDeclarePluginIds());
    }

    /**
     * Second part of the decrypted metadata, kept for getUIDDataEncrypted.
     */
    private String uidDataEncrypted = ""; // UID Encrypted Data

    String getUIDDataEncrypted() {
        return uidDataEncrypted;
    }

    String getSignData() {
        String data = EngineMode.getChecker(mContext);// for app
        return data;
    }

    /**
     * Latest rotation matrix and position from an external sensor or the 6DOF service, stored as
     * the callbacks' own arrays.
     */
    private float[] mExtSensorHeadView, mExtSensorPosition;

    /**
     * declare_marker is answered from the plugin manager, 1 or 0; other keys are parsed from the
     * system parameter, and a missing value or a parse failure gives -255.
     */
    int getNVROSParameterInt(String key) {
        if (key != null && key.equals("declare_marker")) {
            return BrisatoPluginManager.getInstance().
                    isDeclaredPluginId(BrisatoPluginManager.getInstance().getMarkerPluginId()) ? 1 : 0;
        }
        String str = getNVROSParametersString(key);
        if (str == null || str.length() == 0) {
            return -255;
        }
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            Log.e(NVRLog.LOG_TAG, "getNVROSParameterInt Failed , key=" + key + " , " + e.getLocalizedMessage());
        }
        return -255;
    }

    /**
     * A missing or unparsable value gives -255.0.
     */
    float getNVROSParameterFloat(String key) {
        String str = getNVROSParametersString(key);
        if (str == null || str.length() == 0) {
            return -255.0f;
        }
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            Log.e(NVRLog.LOG_TAG, "getNVROSParameterFloat Failed , key=" + key + " , " + e.getLocalizedMessage());
        }
        return -255.0f;
    }

    /**
     * Returns an empty string, never null, when there is no manager or the value is missing.
     */
    String getNVROSParametersString(String key) {
        if (mBrisatoVROSManger != null) {
            String result = mBrisatoVROSManger.getParameters(key);
            if (result != null && result.length() > 0) {
                return result;
            }
        }
        return "";
    }

    float[] getNVROSParameters(String key) {
        if (mBrisatoVROSManger != null) {
            float[] result = mBrisatoVROSManger.getParametersFloatArray(key);
            return result == null ? new float[]{} : result;
        }
        return new float[]{};
    }

    void setNVROSParameterFloat(String key, float value) {
        if (mBrisatoVROSManger != null && key != null) {
            mBrisatoVROSManger.setParameters(key, "" + value);
        }
    }

    /**
     * check_sensor_data is kept in Java to toggle the sensor watchdog and is not sent to the
     * manager.
     */
    void setNVROSParameterInt(String key, int value) {
        if ("check_sensor_data".equals(key)) {
            checkSensorDataStatus = value == 1;
            return;
        }
        if (mBrisatoVROSManger != null && key != null) {
            mBrisatoVROSManger.setParameters(key, "" + value);
        }
    }

    /**
     * _fbo_info_ goes to video capture rather than the manager: "-1" clears both ids, and "a,b"
     * calls setBufferId(b, a), so "3,7" gives setBufferId(7, 3).
     */
    void setNVROSParameterString(String key, String value) {
        if ("_fbo_info_".equals(key)) {
            if (value.equals("-1")) {
                BrisatoVideoCapture.getInstance().setBufferId(-1, -1);
                return;
            }
            String[] ids = value.split(",");
            BrisatoVideoCapture.getInstance().setBufferId(Integer.valueOf(ids[1]), Integer.valueOf(ids[0]));
            return;
        }
        if (mBrisatoVROSManger != null && key != null && value != null) {
            mBrisatoVROSManger.setParameters(key, value);
        }
    }

    void setNVROSParameters(String key, float[] values) {
        if (mBrisatoVROSManger != null && values != null && values.length > 0) {
            mBrisatoVROSManger.setParametersFloatArray(key, values);
        }
    }


    /**
     * Empty without a manager or platform. When isLoadEngineConfig, which always probes the FULL
     * key, succeeds, a service code of -1 is read again and cached, and code 2 or higher returns
     * the requested parameter array; otherwise the manager's own config calls are used.
     */
    @Override
    public float[] getNVREngineConfigArray(boolean isGetFull) {
        if (mBrisatoVROSManger != null && mPlatform != null) {
            if (isLoadEngineConfig(true)) {
                int serviceCode = mPlatform.getOSServiceCode();

                if (serviceCode == -1) {
                    try {
                        serviceCode = (int) Float.parseFloat(mBrisatoVROSManger.getServiceVersion());
                        mPlatform.setOSServiceVersion(serviceCode);
                    } catch (Exception e) {
                        Log.e(NVRLog.LOG_TAG, "getNVREngineConfigArray : " + e.getLocalizedMessage());
                    }
                }

                if (serviceCode >= 2) {// 在2.0后才支持获取扭曲全参
                    Log.e(NVRLog.LOG_TAG, "getNVREngineConfigArray : serv=" + serviceCode + ",getFull=" + isGetFull);
                    return mBrisatoVROSManger.getParametersFloatArray(isGetFull ?
                                    SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL
                                    : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
                }

                Log.e(NVRLog.LOG_TAG, "getNVREngineConfigArray : NVR Config is null4!, serv=" + serviceCode);
                return new float[]{};
            } else {
                if (mBrisatoVROSManger != null) {
                    Log.e(NVRLog.LOG_TAG, "getNVREngineConfigArray : NVR Config getFull." + isGetFull);
                    return isGetFull ? mBrisatoVROSManger.getNVRConfigFull() : mBrisatoVROSManger.getNVRConfig();
                }
            }
            Log.e(NVRLog.LOG_TAG, "getNVREngineConfigArray : NVR Config is null5!");
            return new float[]{};
        }
        Log.e(NVRLog.LOG_TAG, "getNVREngineConfigArray : NVR Config is null3!");
        return new float[]{};
    }

    /**
     * Missing or empty data fails, as does data whose last four values are all 0, such as [..., 0,
     * 0, 0, 0]; arrays of one to three values skip that test. A passing array still depends on
     * isUseVREngine.
     */
    private boolean isLoadEngineConfig(boolean isGetFullConfig) {
        if (mBrisatoVROSManger != null) {
            String SYSTEM_PARAMETER_KEY = isGetFullConfig ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG;
            float[] data = mBrisatoVROSManger.getParametersFloatArray(SYSTEM_PARAMETER_KEY);
            if (data == null || data.length == 0) {// 系统内置引擎配置为空时
                BrisatoVR.logDebug("isLoadEngineConfig : Not find engine config parameter !!! key=" + SYSTEM_PARAMETER_KEY);
                return false;
            } else if (data != null && data.length >= 4) {
                if (data[data.length - 1] == 0.0f && data[data.length - 2] == 0f && data[data.length - 3] == 0f && data[data.length - 4] == 0f) {
                    BrisatoVR.logError("isLoadEngineConfig : Why config data is 0, please check it !!! key=" + SYSTEM_PARAMETER_KEY);
                    return false;
                }
            }
        } else {
            BrisatoVR.logDebug("isLoadEngineConfig : BrisatoVROSManger is null !!!");
            return false;
        }
        return isUseVREngine();
    }

    /**
     * Returns -1 without a native service.
     */
    @Override
    public int getInputKey(int key) {
        if (mNativeService != 0) {
            return getInputKey(mNativeService, key);
        } else {
            return -1;
        }
    }

    /**
     * Applies to the eyes in render order, so under RENDER_RL key 114 affects internal eye 1. Keys
     * 114 to 116 set X, Y, Z of render eye 0 and 117 to 119 those of eye 1, as value/10 (25 gives
     * 2.5); 120 enables both eyes only when the value is 1. Other keys do nothing.
     */
    void setEyeExtraRotation(int key, int value) {
        if (getRenderEyes() == null) {
            BrisatoVR.logError("Render Eyes is null !!!");
            return;
        }
        switch (key) {
            case 114:
                getRenderEyes()[0].setEyeExtraRotationX(value / 10.0f);
                break;
            case 115:
                getRenderEyes()[0].setEyeExtraRotationY(value / 10.0f);
                break;
            case 116:
                getRenderEyes()[0].setEyeExtraRotationZ(value / 10.0f);
                break;
            case 117:
                getRenderEyes()[1].setEyeExtraRotationX(value / 10.0f);
                break;
            case 118:
                getRenderEyes()[1].setEyeExtraRotationY(value / 10.0f);
                break;
            case 119:
                getRenderEyes()[1].setEyeExtraRotationZ(value / 10.0f);
                break;
            case 120:
                getRenderEyes()[0].enableEyeExtraRotation(value == 1);
                getRenderEyes()[1].enableEyeExtraRotation(value == 1);
                break;
        }
    }

    /**
     * False with the local library or without a service; otherwise native decides.
     */
    @Override
    public boolean isSupportDTR() { // 是否支持所见即所得
        if (isLocalSupport) {
            return false;
        }
        if (mNativeService != 0) {
            return isDTRSupport(mNativeService) == 1;
        }
        return false;
    }

    /**
     * A non-negative key 32 wins: 1 gives true and 0 false, which is also the answer without a
     * service. For a negative value, direct rendering is supported only when neither DTR nor
     * system distortion is available.
     */
    @Override
    public boolean isSupportDirectRender() { // 是否支持直出
        int value = getNVRParamI(32);
        if (value >= 0) return value == 1;
        boolean supportDTR = isSupportDTR();
        boolean enableDistort = mBrisatoVROSManger != null ? mBrisatoVROSManger.isEnableDistortion() : false;
        return !supportDTR && !enableDistort;
    }

    /**
     * The key is read as screenshot_WIDTH_HEIGHT, so "screenshot_100_50" allocates a direct buffer
     * of 100×50×4 = 20,000 bytes; a null value passes a null buffer. The file is written on a new
     * thread with the current region and listener.
     */
    void setBytesArray(String key, byte[] value) {
        if (key.contains("screenshot")) {
            String[] params = key.split("_");
            int width = Integer.valueOf(params[1]);
            int height = Integer.valueOf(params[2]);
            ByteBuffer buffer = null;
            if (value != null) {
                buffer = ByteBuffer.allocateDirect(width * height << 2);
                buffer.put(value);
                ((Buffer) buffer).position(0);
            }
            ScreenShotThread screenShotThread = new ScreenShotThread(this.screenShotFileName, buffer, width, height);
            screenShotThread.screenShotXStart = screenShotXStart;
            screenShotThread.screenShotYStart = screenShotYStart;
            screenShotThread.screenShotWidth = screenShotWidth;
            screenShotThread.screenShotHeight = screenShotHeight;
            screenShotThread.setScreenShotListener(mOnScreenShotListener);
            screenShotThread.start();
        }
    }

    /**
     * Requires core 234 or later and native key 73 equal to 1.
     */
    @Override
    public boolean isSupportOverlayUI() {
        return BrisatoVRApi.NVR_SDK_VERSION >= 234 && getIntValue(73) == 1;
    }

    @Override
    public int getIntValue(int key) {
        return getNVRParamI(key);
    }

    /**
     * Prefers the activity's files directory, then the view's, then the context's; the result
     * always ends with a slash.
     */
    public String getInternalStorageFilesDir() {
        if (mActivity != null) {
            return toFolderPathFormat(mActivity.getFilesDir().getPath());
        } else if (mView != null) {
            return toFolderPathFormat(mView.getContext().getFilesDir().getPath());
        } else if (mContext != null) {
            return toFolderPathFormat(mContext.getFilesDir().getPath());
        } else {
            Log.e("ccc", "Activity and View is null in getInternalStorageFilesDir method");
            return "";
        }
    }

    public String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public String getInternalStorageRootDir() {
        return toFolderPathFormat(Environment.getDataDirectory().getPath());
    }

    /**
     * Adds a trailing slash when missing, so "/data" becomes "/data/"; a null or empty path gives
     * "/".
     */
    public String toFolderPathFormat(String path) {
        if (path != null && path.length() != 0) {
            return path.charAt(path.length() - 1) != '/' ? path + "/" : path;
        }
        return "/";
    }

    /**
     * Key 108 is read with the raw handle, so no Java-side key handling applies.
     */
    @Override
    public boolean isSupportControllerModel() {
        return mNativeService != 0 && getNVRParamI(mNativeService, 108) == 1;
    }

    int getJavaSDKVersion() {
        return BrisatoVRApi.NVR_JAR_VERSION;
    }

    /**
     * Stored before native is called, so a choice made before init is replayed by init.
     */
    @Override
    public void setEnableFPS(boolean enable) {
        isEnableFPS = enable ? 1 : 0; // set
        setNVRParamI(20, enable ? 1 : 0);
    }

    /**
     * Refreshes the static log level, debug and distortion flags from the manager and returns
     * [logLevel, debug, distortion, fps]; fps is true when enabled locally or by the manager.
     */
    int[] getNVREnvParam() {
        if (mBrisatoVROSManger != null) {
            NVRLog.setLogLev(mBrisatoVROSManger.getLogLevel());
            NVRUtils.DEBUG = mBrisatoVROSManger.isDebug();
            NVRConfig.DISTORTION = mBrisatoVROSManger.isEnableDistortion() ? 1 : 0;
            mFPS = isEnableFPS() ? true : mBrisatoVROSManger.isEnableFPS();
            Log.v(NVRLog.LOG_TAG, "=== log level: " + NVRLog.LOG_LEVEL + " distortion: " + NVRConfig.DISTORTION
                    + ",fps:" + mFPS + ",debug:" + NVRUtils.DEBUG);
        } else {
            Log.w(NVRLog.LOG_TAG, "=== cannot find vr os manager");
        }
        return new int[]{NVRLog.LOG_LEVEL, NVRUtils.DEBUG ? 1 : 0, NVRConfig.DISTORTION, mFPS ? 1 : 0};
    }

    /**
     * The config type picks native string key 109 (studio), 110 (unity) or 111 (anything else); an
     * empty string gives null.
     */
    @Override
    public ControllerConfig getControllerModelConfig(int type) {
        if (!isSupportControllerModel()) {
            return null;
        }
        if (mNativeService != 0 && BrisatoVRApi.NVR_SDK_VERSION >= 236) {
            String data = getNVRParamS(mNativeService,
                    type == ControllerConfig.CONFIG_TYPE_STUDIO ? 109 : (type == ControllerConfig.CONFIG_TYPE_UNITY) ? 110 : 111);
            if (TextUtils.isEmpty(data)) {
                return null;
            }
            return new ControllerConfig(data);
        }
        return null;
    }

    /**
     * Joins the handle and four flags with "_", for example "12345_1_0_1_0": not DFT, distortion,
     * full library, and off-axis marker mode.
     */
    @Override
    public String getResultStr() {
        return getNativeService() + "_" + (!isDFTMode ? 1 : 0) + "_" + (isDistortionEnabled() ? 1 : 0) + "_"
                + (!isLocalSupport ? 1 : 0) + "_" + (BrisatoVR.isOffAxisAndMarkerForUnity() ? 1 : 0);
    }

    /**
     * Only the first non-null view is taken. This object becomes the EGL factory only when DTR is
     * supported, the full library is loaded and the engine is not -1; otherwise the default
     * factories are set. GLSurfaceView accepts factories only before setRenderer, so the view must
     * be set before rendering starts.
     */
    @Override
    public void setSurfaceView(GLSurfaceView view) {
        if (view == null || mView != null) {
            return;
        }
        mView = view;
        if (BrisatoVRApi.NVR_SDK_VERSION >= 206) {
            if (mNativeService != 0) {
                setView(mNativeService, mView);
            }
        }
        logStateMachine("========set_view_" + isSupportDTR() + "," + isLocalSupport + "," + mEngineType);

        if (!isSupportDTR() || isLocalSupport || mEngineType == -1) { // 默认走空的
            mView.setEGLContextFactory(new DefaultContextFactory());
            mView.setEGLWindowSurfaceFactory(new DefaultWindowSurfaceFactory());
        } else {
            mView.setEGLContextFactory(this);
            mView.setEGLWindowSurfaceFactory(this);
        }
        mView.setPreserveEGLContextOnPause(true);
    }

    NVRSyncFrameCoordListener nvrSyncFrameCoordListener;

    /**
     * A motion event that arrived while no listener was set is delivered once to the new listener
     * and then discarded.
     */
    @Override
    public void setSyncFrameCoordListener(NVRSyncFrameCoordListener listener) {
        this.nvrSyncFrameCoordListener = listener;
        if (syncFrameDataArr != null) {
            nvrSyncFrameCoordListener.onMotionEvent(syncFrameDataArr[0], syncFrameDataArr[1], (int) syncFrameDataArr[2]);
            syncFrameDataArr = null;
        }
    }

    private float[] syncFrameDataArr;

    /**
     * Only command 101 is handled: data holds x, y and an action cast to int. Without a listener
     * only the latest event is cached.
     */
    void callBackFromNative(int command, float[] data) {
        if (101 == command) {
            if (nvrSyncFrameCoordListener != null) {
                nvrSyncFrameCoordListener.onMotionEvent(data[0], data[1], (int) data[2]);
            } else {
                syncFrameDataArr = data;// cache
            }
        }
    }

    @Override
    public void setDTRFrameFloorLevel(int level) {
        setNVRParamI(54, level);
    }

    /**
     * For calls from native: it updates the Java-side managers only and writes no native key.
     */
    void setGPULevelJNI(int level) {
        BrisatoVR.logVerbose("setGPULevelJNI." + level);
        if (mVRManager != null) {
            mVRManager.setGPUPerformanceLevel(level);
        }
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setGPULevel(level);
        }
    }

    void setCPULevelJNI(int level) {
        BrisatoVR.logVerbose("setCPULevelJNI." + level);
        if (mVRManager != null) {
            mVRManager.setCPUPerformanceLevel(level);
        }
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setCPULevel(level);
        }
    }

    /**
     * The enum ordinal is sent on key 124, and getColorSpaceType maps the stored number back
     * through values().
     */
    @Override
    public void setColorSpaceType(BrisatoVRService.ColorSpaceType type) {
        if (mNativeService != 0) {
            setNVRParamI(mNativeService, 124, type.ordinal());
        }
    }

    @Override
    public BrisatoVRService.ColorSpaceType getColorSpaceType() {
        if (mNativeService != 0) {
            int type = getNVRParamI(mNativeService, 124);
            return BrisatoVRService.ColorSpaceType.values()[type];
        }
        return BrisatoVRService.ColorSpaceType.GAMMA;
    }

    /**
     * Pose buffer filled by preDraw2 and preDraw247: 16 values for the head matrix, 3 more for
     * position in 6DOF, and in the 40-value layout left rotation 0-15, left position 16-18, right
     * rotation 19-34, right position 35-37, and flags at 38 and 39. Before core 224 native
     * replaces the array.
     */
    float[] tempPose = new float[40]; // fixed 16+1
    int tempPosLen = 0;

    /**
     * Per frame, on the GL thread: apply config rotations once, handle the grid texture, pull the
     * pose from native, fill HeadInfo and both eyes, then run the sensor watchdog and
     * device-motion check. Returns null when native supplies fewer than 16 values, which also
     * skips the watchdog and motion check.
     */
    @Override
    public HeadInfo preDraw() {
        if (brisatoSDKConfig != null && isExtraRotationEnabled && !configExtraRotationInfo) {// try apply
            setEyeExtraRotation(114, brisatoSDKConfig.getExtraRotationX(0));
            setEyeExtraRotation(115, brisatoSDKConfig.getExtraRotationY(0));
            setEyeExtraRotation(116, brisatoSDKConfig.getExtraRotationZ(0));
            setEyeExtraRotation(117, brisatoSDKConfig.getExtraRotationX(1));
            setEyeExtraRotation(118, brisatoSDKConfig.getExtraRotationY(1));
            setEyeExtraRotation(119, brisatoSDKConfig.getExtraRotationZ(1));
            configExtraRotationInfo = true;
        }
        // grid texture: upload once decoded, otherwise decode in background
        if (!isDFTMode && gridTextureBmp != null && BrisatoVRApi.gridTextureId < 0) {
            // The texture is created here because this runs on the GL thread; the id is stored
            // globally, sent on key 107, and the bitmap released. A decode is queued only when the
            // id is exactly -2.
            BrisatoVRApi.gridTextureId = NVRUtils.initTexture(gridTextureBmp, false);
            setIntKeyValue(107, BrisatoVRApi.gridTextureId);
            gridTextureBmp = null;
        } else if (!isDFTMode && gridTextureBmp == null && !loadingGridTextureBmp
                && BrisatoVRApi.gridTextureId == -2) {
            loadingGridTextureBmp = true;
            getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    gridTextureBmp = BitmapFactory.decodeByteArray(NVRUtils.GRID_TEXTURE_PNG, 0, NVRUtils.GRID_TEXTURE_PNG.length);
                }
            });
        }
        if (mNativeService != 0) {
            // The original tracker matrix is copied only when enabled and the core is 226 or
            // later.
            if (BrisatoVRApi.NVR_SDK_VERSION >= 226 && mHeadInfo.isEnableOriginRotMatrix) {
                System.arraycopy(getOriginalTracker(mNativeService), 0,
                        mHeadInfo.getOriginalHeadViewInternal(), 0, 16);// 兼容老版本
            }
            // Before 224 native returns a new array; 224 to 246 use preDraw2, and 247 or later
            // preDraw247, both filling tempPose.
            if (BrisatoVRApi.NVR_SDK_VERSION < 224) {
                tempPose = preDraw(mNativeService);
                if (tempPose == null) {
                    tempPosLen = 0;
                } else {
                    tempPosLen = tempPose.length;
                }
            } else {
                if (mNativeService != 0 && BrisatoVRApi.NVR_SDK_VERSION < 247) {
                    tempPosLen = preDraw2(mNativeService, tempPose);
                } else if (mNativeService != 0 && BrisatoVRApi.NVR_SDK_VERSION >= 247) {
                    tempPosLen = preDraw247(mNativeService, tempPose);
                } else {
                    tempPosLen = 0;
                }
            }
            // When verification has failed, the rotation is replaced by identity, so the view no
            // longer follows the head.
            if (verifyStatus > 0 && verifyStatus <= 10) {// verify failed, sdk will stop for user
                System.arraycopy(tmpIdentityMatrix, 0, tempPose, 0, 16);
                BrisatoVR.logError("Brisato VR SDK Verify Failed, Status is " + verifyStatus);
            }
            if (tempPose == null || tempPosLen < 16) {
                return null;
            }
            // The external position is applied first and may be replaced by the native 6DOF
            // position below.
            if (mExtSensorPosition != null) {
                mHeadInfo.setPosition(mExtSensorPosition[0], mExtSensorPosition[1], mExtSensorPosition[2]);
            }
            // More than 16 values means position data is present: the head matrix goes to the head
            // and both eyes, and the position is used only when the 6DOF plugin is declared,
            // otherwise zeros.
            if (tempPosLen > 16) {// 6dof
                mHeadInfo.isIarEnabled = false;
                System.arraycopy(tempPose, 0, mHeadInfo.getHeadViewInternal(), 0, 16);
                System.arraycopy(tempPose, 0, mHeadInfo.getEyeRotation(0), 0, 16);// update rotation info for two eye
                System.arraycopy(tempPose, 0, mHeadInfo.getEyeRotation(1), 0, 16);// update rotation info for two eye
                if (BrisatoVR.isPlugin6DOFDeclared()) {
                    mHeadInfo.setPosition(tempPose[16], tempPose[17], tempPose[18]);// update position info
                    mHeadInfo.setEyePosition(0, tempPose[16], tempPose[17], tempPose[18]);// update position info for binocular
                    mHeadInfo.setEyePosition(1, tempPose[16], tempPose[17], tempPose[18]);// update position info for binocular
                    ValsaTraManager.getInstance().forwardPositionData(tempPose[16], tempPose[17], tempPose[18]);
                } else {// set as 0,0,0
                    mHeadInfo.setPosition(0, 0, 0);// update position info
                    mHeadInfo.setEyePosition(0, 0, 0, 0);// update position info for binocular
                    mHeadInfo.setEyePosition(1, 0, 0, 0);// update position info for binocular
                }

                // Only the 40-value layout carries per-eye data; value 38 equal to 1 enables it
                // and value 39 equal to 0 sets isIarMapping.
                if (tempPosLen > 32 && tempPosLen == 40 && tempPose.length >= 38) {
                    mHeadInfo.isIarEnabled = 1.0f == tempPose[38];
                    mHeadInfo.isIarMapping = 0.0f == tempPose[39];
                    if (mHeadInfo.isIarEnabled) {
                        // left eye for rotation
                        System.arraycopy(tempPose, 0, mHeadInfo.getEyeRotation(0), 0, 16);
                        // left eye for position
                        System.arraycopy(tempPose, 16, mHeadInfo.getEyePosition(0), 0, 3);
                        // right eye for rotation
                        System.arraycopy(tempPose, 19, mHeadInfo.getEyeRotation(1), 0, 16);
                        // right eye for position
                        System.arraycopy(tempPose, 35, mHeadInfo.getEyePosition(1), 0, 3);
                    }
                }

            } else {// 3dof
                // With 16 values only the head matrix changes; the eye rotation and position slots
                // keep earlier values.
                System.arraycopy(tempPose, 0, mHeadInfo.getHeadViewInternal(), 0, 16);
            }
            // 由于just render循环左右眼,这里改为更新两眼
            for (int i = 0, len = mEyeInternal.length; i < len; i++) {
                // Both eyes get the head rotation, not the per-eye rotations.
                mEyeInternal[i].updateRotation(mHeadInfo.getHeadViewInternal());
            }
        }
        // Warns on every call while more than 15 seconds have passed since the last sample; a time
        // of -1 (no sample yet, or after stopSensor) disables it.
        if (checkSensorDataStatus && sensorCallbackTime > 0
                && System.currentTimeMillis() - sensorCallbackTime > 1000 * 15) {
            Log.w("ccc", "Warning Warning Waring >>> SensorData has a problem (>15s has no data callback) , Please Check the Sensor is OK ???");
            if (nvrSensor != null && nvrSensor.getSensorDataManager() != null) {
                SensorManager manager = nvrSensor.getSensorDataManager().getSensorManager();
                if (manager != null) {
                    Sensor tmpSensor = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                    if (tmpSensor != null) Log.d("ccc", tmpSensor.toString());
                }
            }
        }
        // check device is static
        checkDeviceStatus(mHeadInfo);
        // The same HeadInfo instance is returned every frame and refilled in place.
        return mHeadInfo;
    }

    private NVRDeviceStatusListener deviceStatusListener;
    private boolean enabledCheckDevice;
    private float checkYawRange = 2f, checkPitchRange = 2f; // init 2 degrees for us

    /**
     * Runs at most once per 300 ms. Euler angle changes are converted from radians to degrees
     * (×57.29578), so a yaw change of 0.05 rad is 2.86°, above the default 2°, and reports moving.
     * The first comparison is against itself and reports static.
     */
    public void checkDeviceStatus(HeadInfo headInfo) {
        if (!enabledCheckDevice) {
            return;
        }
        if (checkYawRange == 0 && checkPitchRange == 0) {
            return;
        }
        long curCheckTime = System.currentTimeMillis();
        if (lastCheckEulerAnglesTime == 0) {
            lastCheckEulerAnglesTime = System.currentTimeMillis();
        }
        if ((curCheckTime - lastCheckEulerAnglesTime) > 300) {// ms
            float[] curEulerAngles = new float[3];
            headInfo.getEulerAngles(curEulerAngles, 0);
            if (lastCheckEulerAngles == null) {
                lastCheckEulerAngles = curEulerAngles;
            }
            float yawRet = Math.abs(lastCheckEulerAngles[1] - curEulerAngles[1]) * 57.29578f;
            float pitchRet = Math.abs(lastCheckEulerAngles[0] - curEulerAngles[0]) * 57.29578f;
            if (yawRet > checkYawRange || pitchRet > checkPitchRange) {
                if (deviceStatusListener != null) {// not static
                    deviceStatusListener.deviceMoving();
                }
            } else {
                if (deviceStatusListener != null) {
                    deviceStatusListener.deviceStatic();
                }
            }
            lastCheckEulerAnglesTime = curCheckTime;
            lastCheckEulerAngles = curEulerAngles;
        }
    }

    /**
     * Setting both ranges to 0 disables the check even when enabled.
     */
    @Override
    public void setCheckDeviceStatus(boolean isEnabled, float yaw, float pitch) {
        enabledCheckDevice = isEnabled;
        checkYawRange = yaw;
        checkPitchRange = pitch;
    }

    @Override
    public void setDeviceStatusListener(NVRDeviceStatusListener listener) {
        this.deviceStatusListener = listener;
    }

    private float[] lastCheckEulerAngles;
    private long lastCheckEulerAnglesTime;

    /**
     * Returns -1 without a native service.
     */
    @Override
    public int preDrawEye(int index) {
        if (mNativeService != 0) {
            return preDrawEye(mNativeService, index);
        }
        return -1;
    }

    @Override
    public void postDraw() {
        if (mNativeService != 0) {
            postDraw(mNativeService);
        }
    }

    @Override
    public void postDrawEye(int index) {
        if (mNativeService != 0) {
            postDrawEye(mNativeService, index);
        }
    }

    /**
     * Near and far are sent together as a two-float array on key 1.
     */
    @Override
    public void setProjectionNearFar(float near, float far) {
        setNVRParamFloatArray(1, new float[]{near, far});
    }

    NVRSensor nvrSensor;

    @Override
    public NVRSensor getNVRSensor() {
        return nvrSensor;
    }

    /**
     * Cores before 357 decrypt the metadata with the stored content, map "_", "*" and "." back to
     * "+", "/" and "=", then URL-encode it: "a_b*c." becomes "a+b/c=" and then "a%2Bb%2Fc%3D". The
     * result replaces encryFileContent, so a second call decrypts with the already converted
     * value.
     */
    String getSDKKeyContent() {
        // FOR SUPPORT OLD
        if (BrisatoVRApi.NVR_SDK_VERSION < 357) {
            BrisatoDESUtil desTools = new BrisatoDESUtil();// 使用包名作为加密解密密码
            desTools.setKey(getClientPackageName());
            String tmpComp = encryFileContent;
            String[] SId = desTools.decryptStrII(sdkKeyMeta, tmpComp);
            String content = SId[1].replace("_", "+").replace("*", "/").replace(".", "=");
            encryFileContent = content;
            try {
                content = URLEncoder.encode(content, "utf8");
                encryFileContent = content;
            } catch (Exception e) {
                e.printStackTrace();
            }
            BrisatoVR.logDebug("getSDKKeyContent Trigger Compatibility !" + (encryFileContent != null));
        }
        return encryFileContent;
    }

}
