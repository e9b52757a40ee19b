/*
 * Declares the contract between an app and the VR service: string action names, a large table of
 * integer keys and value codes, and methods for activity and surface lifecycle, per-frame drawing,
 * head tracking, the gaze reticle, the overlay UI, performance and screenshots. Many settings go
 * through generic keyed setters such as setIntKeyValue, setStringKeyValue, setIntArrayKeyValue and
 * setNVRParamI, each taking an int key. OverlayUI shows this pattern: it sends its enabled flag,
 * texture id and FBO mode through setIntKeyValue with NVR_OVERLAY_UI_* keys, and its position and
 * size through dedicated setters. The interface has no default methods, so every behaviour and any
 * required call order lives in an implementing class.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.INibiruVRManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;

import com.brisato.api.ControllerConfig;
import com.brisato.lib.vr.listener.NVRDeviceStatusListener;
import com.brisato.lib.vr.listener.NVREyeInfoListener;
import com.brisato.lib.vr.listener.NVRHeadRotationListener;
import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRSyncFrameCoordListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;

/**
 * Every field here is implicitly public static final and every method public and abstract, so the
 * explicit modifiers on some members change nothing.
 */
public interface BrisatoVRService {

  /**
   * These strings are matched by their text rather than by constant name, so changing a value
   * changes what any sender or receiver of that action, service name or category must use.
   */
  public static final String ACTION_VR_MODE = "com.brisato.vr.sdk.action.switchvr";
  public static final String ACTION_HANDLE_NKEY = "com.brisato.mode.self.action";
  public static final String VR_SERVICE_NAME = "com.brisato.vr.sdk.service";
  public static final String INTENT_CATEGORY_VR = "com.brisato.intent.category.NVR";
  public static final String ACTION_ADB_CMD = "com.brisato.adb.cmd";
  /**
   * The ADB_CMD_KEY_* values are short upper-case key strings; only their names group them under
   * ACTION_ADB_CMD.
   */
  public static final String ADB_CMD_KEY_TRACE = "TRACE";
  public static final String ADB_CMD_KEY_DISTORTION = "DISTORTION";
  public static final String ADB_CMD_KEY_LOG_LEVEL = "LOG";
  public static final String ADB_CMD_KEY_FPS = "FPS";
  public static final String ADB_CMD_KEY_SCREENSHOT = "SCREENSHOT";
  /**
   * Integer keys are not assigned in declaration order (7 comes before 6, and 10 before 8 and 9)
   * and leave gaps such as 100 and 126 to 199. Before adding a key, check its value against every
   * group, including 200, 300 to 302 and 10001 to 10003, because two names sharing a number can't
   * be told apart by a method that takes an int key.
   */
  public static final int NVR_PROJECTION_NEARFAR	= 0x01;
  public static final int NVR_ENABLE_GAZE			= 2;
  public static final int NVR_PERFORMANCE = 3;

  public static final int NVR_CPU = 4;
  public static final int NVR_GPU = 5;
  public static final int NVR_LOW_POWER = 7;
  public static final int NVR_RENDER_MODE = 6;
  public static final int NVR_DISTORTION = 10;
  public static final int NVR_FRAME_LEVEL = 11;
  public static final int NVR_ENABLE_MSAA = 12;
  public static final int NVR_DTR_MODE = 8;
  public static final int NVR_DTR_LEVEL = 9;

  public static final int NVR_STATE_CHANGED		= 13;
  public static final int NVR_STATE_SURFACE_CREATED = 14;
  public static final int NVR_STATE_SURFACE_CHANGED = 15;
  public static final int NVR_GAME_MODE			= 16;
  public static final int NVR_GET_SDK_VERSION	= 17;
  public static final int NVR_DISPLAY_QUALITY	= 18;
  public static final int NVR_DTR_SUPPORT		= 19;
  public static final int NVR_ENABLE_FPS			= 20;
  public static final int NVR_LOCK_SENSOR			= 21;
  public static final int NVR_GAZE_COLOR			= 22;
  public static final int NVR_GAZE_SIZE			= 23;
  public static final int NVR_GAZE_DISTANCE		= 24;
  public static final int NVR_GAZE_SUPPORT		= 25;
  public static final int NVR_MULTIVIEW_ENABLE = 26;
  public static final int NVR_MULTIVIEW_SUPPORT = 27;
  public static final int NVR_VIDEO_MODE 		= 28;
  public static final int NVR_REQUEST_RENDER		= 29;
  public static final int NVR_MULTIVIEW_2_SUPPORT = 30;
  public static final int NVR_DIRECT_RENDER		= 31;
  public static final int NVR_SUPPORT_DIRECT_RENDER = 32;
  public static final int NVR_ENABLE_TIMEWARP = 33;
  public static final int NVR_ENABLE_VRUI = 34;
  public static final int NVR_ENABLE_ADJUST_DTR_FRAME = 35;
  public static final int NVR_TRACKER_LOCK_STATE = 36;
  public static final int NVR_GAZE_STATE          = 37;
  public static final int NVR_FORCE_FRAME_TIME_LOW = 38;
  public static final int NVR_ENABLE_LOG = 39;
  public static final int NVR_ENABLE_TRACE = 40;
  public static final int NVR_EXT_SENSOR			= 41;
  public static final int NVR_KEYEVENT_DISPATCH	= 42;
  public static final int NVR_FADE_ANIM_ENABLE	= 43;
  public static final int NVR_FADE_ANIM_STATUS	= 44;
  public static final int NVR_FADE_ANIM_SELF_CONTROLL	= 45;
  public static final int NVR_FADE_ANIM_FADE_FACTOR		= 46;
  public static final int NVR_SDK_TW_MODE		= 47;
  public static final int NVR_SUPPORT_6DOF		= 48;
  public static final int NVR_DTR_RENDERING       = 49;
  public static final int NVR_PROJECTION_NEAR     = 50; //动态修改projection的near 参数
  public static final int NVR_CHANGE_FOV			= 51; //动态修改fov
  public static final int NVR_RELEASE_DATE		= 52;
  public static final int NVR_SVN_REVISION_VERSION = 53;
  public static final int NVR_SET_DTR_POLICY_FLOOR = 54;
  public static final int NVR_DO_UPDATE_SENSOR_STATUS = 55;
  public static final int NVR_EXT_SENSOR_MODE_TYPE = 56;
  public static final int NVR_NETWORK_AVAILABLE	= 57;
  public static final int NVR_VIDEO_CAPTURE		= 58;
  public static final int NVR_OVERLAY_UI_ENABLED	= 59;
  public static final int NVR_OVERLAY_UI_POSITION = 60;
  public static final int NVR_OVERLAY_UI_SIZE = 61;
  public static final int NVR_OVERLAY_UI_TEXTURE_ID = 62;
  public static final int NVR_ACTIVITY_LIFE	= 63;
  public static final int NVR_APP_PAUSED		= 64;
  public static final int NVR_REAL_ENGINE_TYPE = 65;
  public static final int NVR_SIX_DOF_TYPE_CONFIG = 66;
  public static final int NVR_OFFAXIS_ROTATE_PARAM = 67;
  public static final int NVR_OFFAXIS_CENTER_PARAM_LEFT = 68;
  public static final int NVR_OFFAXIS_CENTER_PARAM_RIGHT = 69;
  public static final int NVR_RETICLE_MODE = 70;
  public static final int NVR_GAZE_SCALE = 71;
  public static final int NVR_OVERLAY_UI_FBO_MODE = 72;
  public static final int NVR_SUPPORT_OVERLAY_UI	= 73;
  public static final int NVR_FBO_HEAD_VIEW		= 74;
  public static final int NVR_GET_SYNC_FRAME_URL = 75;

  public static final int NVR_CHANGE_POSITION_FACTOR = 76;
  public static final int NVR_SET_IPD_FROM_USER  = 77;
  public static final int NVR_SET_QCOM_FOVEATION_LEVEL  = 78;
  public static final int NVR_SIX_DOF_MODE_CONFIG = 79;
  public static final int NVR_ENABLED_INTERACTION_SDK = 80;
  public static final int NVR_WFD_CHECK  = 81;
  public static final int NVR_WFD_ENABLE  = 82;
  public static final int NVR_TRACKER_ROTATION_Z = 83;
  public static final int NVR_FBO_QUATERNION = 84;
  public static final int NVR_TW_FOV_SCALE  = 85;
  public static final int NVR_ENABLE_DOUBLE_TW  = 86;
  public static final int NVR_FBO_HEAD_VIEW2  = 87;
  public static final int NVR_PREDICTION_POSE_ENABLE = 88;
  public static final int NVR_DTR_BLACK_BOARDER  = 89;
  public static final int NVR_RENDER_FOV_SCALE  = 90;
  public static final int NVR_MSAA_SAMPLE = 91;
  public static final int NVR_LEFT_CONTROLLER_BATTERY_LEVEL = 92;
  public static final int NVR_RIGHT_CONTROLLER_BATTERY_LEVEL = 93;
  public static final int NVR_CONTROLLER_HAND_MODE = 94;
  public static final int NVR_SIX_DOF_HEIGHT = 95;
  public static final int NVR_3rd_POSE_DATA = 96;
  public static final int NVR_RETICLE_TEXTURE = 97;
  public static final int NVR_INTERACTION_CALLBACK = 98; // 点击事件
  public static final int NVR_HEAD_POSE_CALLBACK = 99; // 姿态回调
  /**
   * At 200 this key lies outside the 1 to 125 run and must stay distinct from it.
   */
  public static final int NVR_HEAD_POSE_CALLBACK_FPS     = 200;
  /**
   * These four level values are not ordered by strength: NONE is 0, LOW 1, HIGH 2 and MIDDLE 3, so
   * comparing levels numerically does not rank them. Their values 1 to 3 also equal
   * NVR_PROJECTION_NEARFAR, NVR_ENABLE_GAZE and NVR_PERFORMANCE, so mixing them into the NVR_ key
   * numbering would collide.
   */
  public static final int QCOM_FOV_LEVEL_LOW = 1; //FOV move to center low
  public static final int QCOM_FOV_LEVEL_NONE = 0; //FOV no foveation
  public static final int QCOM_FOV_LEVEL_HIGH = 2; //FOV move to center high
  public static final int QCOM_FOV_LEVEL_MIDDLE = 3; //FOV move to center middle
  public static final int NATIVE_DATA_TYPE_SF_COORD = 101;
  public static final int NVR_DTR_RENDER_TIMEOUT = 104;
  public static final int NVR_DTR_Chromatic_TEST_RED = 105;
  public static final int NVR_DTR_Chromatic_TEST_BLUE  = 106;
  /**
   * Values 101 to 107 are declared out of order, with 104 to 106 placed before 102, 103 and 107,
   * so scan the whole block when choosing a new number.
   */
  public static final int NVR_DTR_DISABLE_FBO  = 102;
  public static final int NVR_LOW_FPS_IN_FBO  = 103;
  public static final int NVR_DTR_GRID_TEXTURE  = 107;
  public static final int NVR_SUPPORT_CONTROLLER_MODEL =  108;
  public static final int NVR_CONTROLLER_MODEL_CONFIG_STUIDO = 109;
  public static final int NVR_CONTROLLER_MODEL_CONFIG_UNITY = 110;
  public static final int NVR_CONTROLLER_MODEL_CONFIG_UNREAL = 111;
  public static final int NVR_CONTROLLER_DEVICE_TYPE = 112;
  public static final int NVR_SVR_API_VSYNC = 113;
  public static final int NVR_LEFT_EXTRA_ROTATION_X = 114;
  public static final int NVR_LEFT_EXTRA_ROTATION_Y = 115;
  public static final int NVR_LEFT_EXTRA_ROTATION_Z = 116;
  public static final int NVR_RIGHT_EXTRA_ROTATION_X = 117;
  public static final int NVR_RIGHT_EXTRA_ROTATION_Y = 118;
  public static final int NVR_RIGHT_EXTRA_ROTATION_Z = 119;
  public static final int NVR_EXTRA_ROTATION_ENABLED = 120;
  public static final int NVR_APP_RESUME = 121;
  public static final int NVR_EXT_SENSOR_SWITCH = 122;
  public static final int NVR_START_UI_THREAD_LOOPER = 123;
  public static final int NVR_COLOR_SPACE_TYPE = 124;
  public static final int NVR_BASE_STATION_BATTERY_LEVEL = 125;
  /**
   * At 300 this key sits just below NVR_SYNC_FRAME_ENABLE (301) and NVR_SCREEN_SHOT_ENABLE (302),
   * declared further down, so a new key in this range must avoid all three.
   */
  public static final int NVR_DTR_THREAD_SLEEP =  300;

  /**
   * The 10001 to 10003 block is well clear of every other key; the largest one elsewhere is 302.
   */
  public static final int NVR_SET_FRAME_SUBMIT_MODE = 10001;
  public static final int NVR_SET_THREAD_PRIORITY_POLICY = 10002;
  public static final int NVR_SET_THREAD_AFFINITY = 10003;

  public static final int NVR_SYNC_FRAME_ENABLE = 301;
  public static final int NVR_SCREEN_SHOT_ENABLE = 302;



  //-------------------------Reticle Style --------------------------------------------
  public static final int RETICLE_STYLE_OLD = 0;
  /**
   * With RETICLE_STYLE_OLD at 0 and TEXTURE at 5, NONE is the only negative style, so a value of 0
   * or more always names one of the six other styles.
   */
  public static final int RETICLE_STYLE_POINT = 1;
  public static final int RETICLE_STYLE_RING = 2;
  public static final int RETICLE_STYLE_INPUT = 3;
  public static final int RETICLE_STYLE_ANIMATION = 4;
  public static final int RETICLE_STYLE_TEXTURE = 5;
  public static final int RETICLE_STYLE_NONE = -1;

  // sdk version -------------------------------------
  public static final int SDK_VERSION_6_DOF = 218;
  /**
   * Together with SDK_VERSION_6_DOF these rise in declaration order from 218 to 278, so a version
   * number at or above a later constant is also at or above every earlier one.
   */
  public static final int SDK_VERSION_VERIFY = 223;
  public static final int SDK_VERSION_RETICLE_STYLE = 231;
  public static final int SDK_VERSION_CONVERT_YUV = 233;
  public static final int SDK_VERSION_OVERLAY_UI = 234;
  public static final int SDK_VERSION_RETICLE_STYLE_TEXTUREID = 278;
  //-------- 帧率相关--------------------------------------------------------
  //在设置帧率时使用
  public static final int FRAME_TIME_SYNC = 0;
  public static final int FRAME_TIME_LOW = 1;
  public static final int FRAME_TIME_LOW_LOW = 2;

  /**
   * The frame-time codes above are ints, while this parameter key is a string, so it can't be
   * passed to int-keyed setters such as setIntKeyValue.
   */
  public static final String SYSTEM_PARAMETER_KEY_SUBMIT_FPS = "submit_fps";

  /**
   * 启动Intent，用来处理Helper逻辑
   */
  public static final String ACTION_HELPER = "com.brisato.vr.sdk.action.helper";


  /**
   * 启动Intent，用来重置Tracker
   */
  public static final String ACTION_TRACKER_RESET = "com.brisato.vr.sdk.action.reset";


  /**
   * Exchanged through getColorSpaceType and setColorSpaceType. If an int is ever needed for the
   * int key NVR_COLOR_SPACE_TYPE, ordinal() gives GAMMA 0 and LINEAR 1, and reordering the
   * constants would change those numbers.
   */
  public enum ColorSpaceType{
    GAMMA, LINEAR
  }


  /**
   * onResume and onPause mirror each other, as do onAttachWindow and onDetachWindow; onDetached
   * and destory are separate end-of-life entry points.
   */
  void onResume();

  void onPause();

  void onDetached();

  void onAttachWindow();

  void onDetachWindow();

  boolean getVRState();

  void setVRState(boolean state);

  void setVRView(BrisatoVRView view);

  BrisatoVRView getVRView();

  void setSurfaceView(GLSurfaceView glView);

  /**
   * The argument is an NVRRenderer, but the return value is a GLSurfaceView.Renderer, the type
   * GLSurfaceView.setRenderer accepts, so a GLSurfaceView must be given the returned object rather
   * than the argument.
   */
  GLSurfaceView.Renderer setRenderer(NVRRenderer renderer);

  void requestRender();

  void setNVRGLStateListener(NVRGLStateListener glStateListener);

  void setNVREyeInfoListener(NVREyeInfoListener eyeInfoListener);

  /**
   * Float arrays go through this keyed setter, while ints, strings and int arrays each have their
   * own keyed setter further down.
   */
  void setNVRParamFloatArray(int paramName, float[] val);

  String getResultStr();

  void onSurfaceCreated();

  void onSurfaceChanged(int width, int height);

  void regHandleNKey(int mode);

  void setProjectionNearFar(float near, float far);

  int getNVRTest();

  /**
   * Paired with unlockTracker; lockTrackerToFront and getTrackerLockState belong to the same lock
   * state by name.
   */
  void lockTracker();

  void unlockTracker();

  /**
   * enableFPS, declared further down, takes the same boolean; isEnableFPS is the read side of this
   * setter.
   */
  void setEnableFPS(boolean enable);

  boolean isEnableFPS();

  boolean isVideoMode();


  void notifyVideoFrameUpdate();

  int getRenderMode();

  void setRenderMode(int mode);

  NVREye[] getRenderEyes();

  float getRenderFovScale();

  void setDisplayQuality(int value);

  void setCPUPerformanceLevel(int level);

  void setGPUPerformanceLevel(int level);

  void setDTRLevel(int level);

  int getDTRLevel();

  void setDTRMode(boolean enable);

  void setGameMode(boolean enable);

  void setEnableMSAA(boolean enable);

  void setDTRFrameFloorLevel(int level);

  void enableFPS(boolean enable);

  void setLowPowerMode(boolean enable);

  boolean isDistortionEnabled();

  void setDistortionEnable(boolean enable);

  void setEnableMultiView(boolean enable);

  boolean isEnableMultiView();

  int getAPILevel();

  /**
   * OverlayUI calls this with NVR_OVERLAY_UI_ENABLED and NVR_OVERLAY_UI_FBO_MODE, sending true as
   * 1 and false as 0, and with NVR_OVERLAY_UI_TEXTURE_ID carrying a texture id or -1. getIntValue
   * is the matching int read.
   */
  void setIntKeyValue(int key, int value);

  int getIntValue(int key);

  void setStringKeyValue(int key, String value);

  boolean isEnableDirectRender();

  void setEnableDirectRender(boolean enable);

  void setPerformanceLevel(int level);

  /**
   * Per-frame hooks come in pre and post pairs: preDraw returns a HeadInfo and postDraw takes
   * nothing, while preDrawEye takes an eye number and returns an int and postDrawEye takes a
   * faceId.
   */
  int preDrawEye(int eye);

  void postDrawEye(int faceId);

  HeadInfo preDraw();

  void postDraw();

  boolean getOriginalRotationMatrix(float[] mat);

  void setEnableOriginalRotationMatrix(boolean enable);

  void hideGaze();

  boolean showGaze();

  void interceptTrackerResetRev();

  void resumeTrackerResetRev();

  float[] getHeadQuaternionFromExtSensor();

  float[] getHeadPositionFromExtSensor();

  float[] getHeadInfoFromExtSensor();

  /**
   * A YUV420SP frame of width by height holds width*height luma bytes plus half that again of
   * interleaved chroma, and ARGB8888 uses one int per pixel. For example, 640x480 needs 460800
   * input bytes and 307200 output ints.
   */
  void doConvertYUV420SPToARGB8888(byte[] byteArray, int[] output, int width, int height, boolean useNEON);

  String getPluginIds();

  Activity getActivity();

  Platform getPlatform();

  /**
   * This getter returns the manager interface imported from android.app, while
   * getOldBrisatoVRManager returns this package's BrisatoVRManager, so go by the return types
   * rather than the method names.
   */
  INibiruVRManager getBrisatoVRManager();

  BrisatoVRManager getOldBrisatoVRManager();

  void runOnUiThread(Runnable runnable);

  void setActivity(Activity activity);

  boolean isSupportMultiView();

  boolean isSupportMultiView2();

  boolean isTimeWarpEnabled();

  boolean startIntent(String action);

  boolean startIntent(Intent intent);

  boolean isForceFBOLow();

  void forceFBOLow(boolean enable);

  int getNativeReleseDate();

  int getNativeRevisionVersion();

  void checkWifiDisplayState();

  boolean isBrisatoOSServiceExist();

  void doSaveSensorStatus();

  void UpdateFBOHeadView(float[] mat);

  /**
   * Unlike UpdateFBOHeadView, this variant tags the matrix with a long frame index and a target
   * time stamp.
   */
  void UpdateFBOHeadView2(long frameIndex, long targetTimeStamp, float[] mat);

  long getServicePtr();

  void update3rdPoseData(float[] poseData);

  float dispathHeadPoseData(float[] poseData);

  /**
   * There are three overloads: no argument, a predicted display time, and a submit index plus that
   * time. getNativeFBOQuaternion takes the same index-and-time pair.
   */
  float[] getNativeFBOHeadView();

  float[] getNativeFBOHeadView(float predictedDisplayTimeS);

  float[] getNativeFBOHeadView(int submitIndex, float predictedDisplayTimeS);

  void UpdateFBOQuaternion(float[] mat);

  float[] getNativeFBOQuaternion(int submitIndex, float predictedDisplayTimeS);

  float[] getNVRConfigArray();

  /**
   * This is a separate array from getNVRConfigArray; the flag only asks for logging.
   */
  public float[] getNVREngineConfigArray(boolean printLog);

  public float getTrackPositionScale();

  public void setTrackPositionScale(float scale);

  ColorSpaceType getColorSpaceType();

  void setColorSpaceType(ColorSpaceType colorSpaceType);

  boolean isCardboardMode();

  void resetHeadTracker();

  void setSystemVRMode(int mode);

  int getParameterIFromJni(int key);

  void setNVRParamI(int key, int value);

  int getNVRParamI(int key);

  /**
   * Paired with unRegisterSensorEventListener, which takes the same listener type.
   */
  void registerSensorEventListener(SensorEventListener eventListener);

  boolean isDFTMode();

  void unRegisterSensorEventListener(SensorEventListener eventListener);

  float getConfigNear();

  void setNVRConfig(NVRConfig nvrConfig);

  String getSyncFrameUrl();

  void changeReticleStyle(int style);

  void setGazeColor(float r, float g, float b);

  void setGazeSize(int value);

  void setGazeDistance(float value);

  int getSystemVRMode(int key);

  Context getContext();

  void startVideoMode();

  void stopVideoMode();

  void updateReticleImageTexture(int textureId);

  void updateReticleAnimationPath(String animationName);

  void setTrackingMode(TrackerMode mode);

  void setEnableDTRPolicy(boolean enable);

  boolean isEnableDTRPolicy();

  void setEnableWifiDisplay(boolean enable);

  void setGazeScale(float scale);

  int getReticleStyle();

  boolean isSupportReticleStyle();

  void setOverlayUISize(float sizeWidth, float sizeHeight);

  void setOverlayUIPosition(float posX, float posY);

  boolean isSupportOverlayUI();

  boolean isSyncFrameEnabled();

  void setEnableSyncFrame(boolean enable);

  boolean isSyncFrameSupported();

  void setIntArrayKeyValue(int key, int[] value);

  void setNVRTrackerListener(NVRTrackerListener nvrTrackerListener);

  NVRTrackerListener getNVRTrackerListener();

  void setSyncFrameCoordListener(NVRSyncFrameCoordListener sfCoordListener);

  /**
   * The sf-prefixed width, height and origin describe a region, and the method returns void, so
   * any result reaches the caller through the NVRScreenShotListener.
   */
  void startScreenShot(String imgPath, int sfWidth, int sfHeight, int sfOriginX, int sfOriginY, NVRScreenShotListener listener);

  void setOptMode(boolean enable);

  void submitFPS(float boost, float renderTime);

  boolean isUseVREngine();

  void setUseVREngine(boolean enable);

  void destory();

  void setQCOMFoveationLevel(int level);

  void bindThreadCpusetGroup(int cpuGroupId);

  boolean isEnablePredictionPose();

  void setHeadPoseCallbackPredictTime(float predictTimeS);

  void startAsyncHeadPoseCallback();

  void stopAsyncHeadPoseCallback();

  /**
   * Works alongside unregisterHeadPoseListener, start/stopAsyncHeadPoseCallback and
   * setHeadPoseCallbackPredictTime; checkFrequency is an int here, while setCheckDeviceStatus
   * takes its frequency as a float.
   */
  void registerHeadPoseListener(NVRHeadRotationListener nvrHeadRotationListener, int checkFrequency);

  void unregisterHeadPoseListener(NVRHeadRotationListener nvrHeadRotationListener);

  int getInputKey(int keyCode);

  void lockTrackerToFront();

  void resetFov();

  void setEnableBlackBoarder(boolean enable);

  NVRSensor getNVRSensor();

  void setDeviceStatusListener(NVRDeviceStatusListener nvrDeviceStatusListener);

  HeadInfo getHeadInfo();

  TRACKER_LOCK_STATE getTrackerLockState();

  int getTrackerZRotation();

  /**
   * Enables the check with a threshold and frequency; the listener set through
   * setDeviceStatusListener is the matching receiving side.
   */
  void setCheckDeviceStatus(boolean enable, float threshold, float checkFrequency);

  int getRealEngineType();

  boolean isInteractionSDKEnabled();

  void switchSystemVRMode();

  boolean isInterceptTrackerReset();

  boolean isDTRMode();

  String getChannel();

  boolean isSupport6Dof();

  boolean isGazeShow();

  void stopTracker();

  void changeFov(float fov);

  void setTimeWarpEnable(boolean enable);

  boolean isSupportDirectRender();

  /**
   * Takes an int device type and is paired with isSupportControllerModel.
   */
  ControllerConfig getControllerModelConfig(int controllerDeviceType);

  boolean isSupportControllerModel();

  void setIpd(float ipd);

  int getVerifyStatus();

  String getNVRConfigFullStr();

  int getEngineType();

  boolean isVerifySDKKeyMode();

  int getSDKKeyVerifyStatus();

  void setAlignLine(boolean show);

  boolean isAlignLine();

  /**
   * Returns an array rather than a single rate, so callers must index into it.
   */
  float[] getFPS();

  /**
   * Boolean query next to setDTRMode, isDTRMode and the DTR level setters above.
   */
  boolean isSupportDTR();

}
