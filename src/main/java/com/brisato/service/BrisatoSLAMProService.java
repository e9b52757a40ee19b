/*
 * Runs a native SLAM engine through BrisatoSLAMInterface, fed by two cameras opened through
 * BrisatoCamera2Service. readyToInit loads the camera ids and preview size; start turns off
 * gestures and calls initSlamApi, which opens both cameras. The open callback starts the preview,
 * initialises the native engine, notifies listeners, registers motion sensors and resumes the
 * engine. Each frame is converted to NV21 and passed on with an index of 0 for the left camera and
 * 1 for the right. The slamInitSucc flag gates most native calls and the frame path; stop, camera
 * close and camera error all clear it.
 */
package com.brisato.service;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.sensor.BrisatoSLAMInterface;
import com.brisato.lib.vr.tracker.SensorDataManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class BrisatoSLAMProService extends BrisatoSLAMService {
    /**
     * Its ordinal goes to the native side both at init and on each change.
     */
    private SLAM_MODE mSLAMode = SLAM_MODE.SIX_DOF;

    /**
     * Set by initSlamApi and released and nulled by stop.
     */
    BrisatoCamera2Service cameraService;
    HashMap<String, String> cameraConfigMap;

    /**
     * Start clears it and stop sets it; the frame callback drops frames while it is true.
     */
    private boolean paused;
    /**
     * True only after native init succeeds in onCameraOpened.
     */
    private boolean slamInitSucc;
    private BrisatoSLAMService.IBrisatoSLAMListener brisatoSLAMListener;

    public BrisatoSLAMProService(Context context) {
        super(context);
    }

    @Override
    boolean readyToInit() {
        // Must come before initSlamApi, which reads the camera ids and preview size it sets.
        loadCameraConfig();
        return true;
    }

    @Override
    void readyToExit() {
        // Releases the cameras and pauses the engine, as for an explicit stop.
        stop();
    }

    /**
     * 获取slam算法是否跟踪丢失，可用于判断slam算法是否正常
     */
    @Override
    public boolean hasLoss() {
        if (slamInitSucc) {
            // The loss parameter reads as 1 when tracking is lost; any other value, or no init,
            // gives false.
            int state = BrisatoSLAMInterface.getSlamParameterI(SLAM_PARAM.STATE_LOSS.ordinal());
            return (state == 1);
        }
        return false;
    }


    /**
     * @param params_enum SLAM参数，获取该参数的数值
     * @return 获取的相应数值，未初始化时为-255
     */
    @Override
    public int getParameterInt(int params_enum) {
        if (slamInitSucc) {
            return BrisatoSLAMInterface.getSlamParameterI(params_enum);
        } else {
            // -255 marks "not initialised" so callers can tell it apart from real values.
            return -255;
        }
    }

    @Override
    public void getRotAndPosMatrix(float[] org_rot, float[] org_pos, float[] new_rot, float[] new_pos) {
        // Before init the output arrays are left untouched.
        if (slamInitSucc) {
            BrisatoSLAMInterface.getRotationAndPosition2(org_rot, org_pos,
                    new_rot, new_pos);
        }
    }


    /**
     * 重置
     */
    @Override
    public void reset() {
        if (slamInitSucc) {
            // Sends the reset command with value 1.
            BrisatoSLAMInterface.setSlamParameterI(SLAM_PARAM.CMD_RESET.ordinal(), 1);
        }
    }

    @Override
    public void setParameterInt(int params_enum, int value) {
        if (slamInitSucc) {
            BrisatoSLAMInterface.setSlamParameterI(params_enum, value);
        }
    }

    /**
     * 获取slam算法的图像投影矩阵
     */
    @Override
    public float[] getProjection(int eye) {
        if (slamInitSucc) {
            return BrisatoSLAMInterface.getProjection(eye);
        }
        return null;
    }

    /**
     * 获取slam算法的投影矩阵
     */
    @Override
    public float[] getProjection() {
        // Null either before init or when the native side has no left projection.
        if (slamInitSucc && BrisatoSLAMInterface.getLeftProjection() != null) {
            return BrisatoSLAMInterface.getLeftProjection();
        }
        return null;
    }

    /**
     * 获取slam算法内部参数
     */
    @Override
    public String getParameters(String key) {
        if (slamInitSucc) {
            return BrisatoSLAMInterface.getParameters(key);
        }
        return null;
    }

    /**
     * 设置slam算法内部参数
     */
    @Override
    public void setParameters(String key, String value) {
        if (slamInitSucc) {
            BrisatoSLAMInterface.setParameters(key, value);
        }
    }

    /**
     * 获取slam算法当前运行状态，可用于判断算法是否已启动
     */
    @Override
    public SLAM_RUN_STATE getRunningState() {
        // Not gated by slamInitSucc; the native number is read as an ordinal, e.g. 2 gives RESUME,
        // while 7 or -1 falls outside the enum and gives NONE.
        int state = BrisatoSLAMInterface.getSlamParameterI(SLAM_PARAM.STATE_RUNNING.ordinal());
        if (state >= 0 && state < SLAM_RUN_STATE.values().length)
            return SLAM_RUN_STATE.values()[state];
        return SLAM_RUN_STATE.NONE;
    }

    /**
     * 获取slam模式
     */
    @Override
    public SLAM_MODE getSLAMode() {
        return mSLAMode;
    }

    @Override
    public void setSLAMode(SLAM_MODE mode) {
        // The native call fires only on an actual change and is not gated by slamInitSucc; the
        // stored mode is also used at the next init.
        if (mode != mSLAMode) {
            mSLAMode = mode;
            BrisatoSLAMInterface.setSlamParameterI(SLAM_PARAM.CMD_CHANGE_MODE.ordinal(), mode.ordinal());
        }
    }

    /**
     * 是否正在运行
     */
    @Override
    public boolean isRunning() {
        if (!slamInitSucc) return false;
        // Running needs both a successful init and the RESUME state.
        return getRunningState() == SLAM_RUN_STATE.RESUME;
    }

    @Override
    public void setBrisatoSLAMListener(IBrisatoSLAMListener brisatoSLAMListener) {
        this.brisatoSLAMListener = brisatoSLAMListener;
    }

    @Override
    public void start() {
        // Gestures are turned off and given 120 ms before the cameras open; the sleep blocks the
        // calling thread.
        BrisatoGestureService gestureService = BrisatoService.getBrisatoService(BrisatoService.TYPE.GESTURE, getContext());
        if (gestureService.isEnable()) {
            gestureService.setEnableGesture(false);
            try {
                Thread.sleep(120);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared before opening the cameras so frames are accepted as soon as init succeeds.
        paused = false;
        initSlamApi();
    }

    @Override
    public void stop() {
        // Set first so the frame callback stops forwarding data while teardown runs.
        paused = true;

        if (cameraService != null) {
            cameraService.stopService();
            cameraService = null;
        }
        // The engine is paused only if it was initialised; the flag is then cleared either way.
        if (slamInitSucc) {
            BrisatoSLAMInterface.pause();
        }
        slamInitSucc = false;
        Log.d("ccc", "stopBrisatoSLAM");
    }

    /**
     * 判断projection是否全部为0
     */
    boolean isAllZero(float[] matrix) {
        // Returns true for an empty array as well.
        for (float value : matrix) {
            if (value != 0f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes an NV21 buffer as a JPEG at quality 90 on a new thread; failures become
     * RuntimeExceptions on that thread and never reach the caller.
     */
    static private void dumpFile(final String fileName, final byte[] data, final int width, final int height) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream outStream;
                try {
                    outStream = new FileOutputStream(fileName);
                } catch (IOException ioe) {
                    throw new RuntimeException("Unable to create output file " + fileName, ioe);
                }
                try {
                    YuvImage image = new YuvImage(data, ImageFormat.NV21,
                            width, height, null);
                    Rect rect = new Rect(0, 0, width, height);
                    // Compress the YuvImage to jpeg.
                    image.compressToJpeg(rect, 90, outStream);
                    outStream.close();
                } catch (IOException ioe) {
                    throw new RuntimeException("failed writing data to file " + fileName, ioe);
                }
            }
        }).start();
    }

    @Override
    void verifyResult(int result) {
        // After the base check, a verified service is marked ready and each registered listener
        // gets a ready callback for SLAM.
        super.verifyResult(result);
        if (available) {
            serviceConnected = true;
            onServiceReady = 1;
            if (mServiceErrorListener != null) {
                for (int i = 0; i < mServiceErrorListener.size(); i++) {
                    mServiceErrorListener.get(i).onServiceReady(BrisatoService.TYPE.SLAM, true);
                }
            }
        }
    }

    /**
     * Set by loadCameraConfig from the super-constructor, so they have no initialisers.
     */
    int previewWidth;
    int previewHeight;
    String leftCameraId;
    String rightCameraId;

    private void loadCameraConfig() {
        // The config file is read once and cached for later calls.
        if (cameraConfigMap == null) {
            cameraConfigMap = BrisatoVR.readConfigData("system/etc/BrisatoCameraConfig.txt");
        }
        // Defaults when keys are absent: left "2", right "1", 640x480; a non-numeric size value
        // makes Integer.valueOf throw NumberFormatException.
        leftCameraId = (cameraConfigMap.containsKey("slam_left_camera_id") ? cameraConfigMap.get("slam_left_camera_id") : "2");
        rightCameraId = (cameraConfigMap.containsKey("slam_right_camera_id") ? cameraConfigMap.get("slam_right_camera_id") : "1");
        previewWidth = cameraConfigMap.containsKey("slam_dual_camera_preview_width") ? Integer.valueOf(cameraConfigMap.get("slam_dual_camera_preview_width")) : 640;
        previewHeight = cameraConfigMap.containsKey("slam_dual_camera_preview_height") ? Integer.valueOf(cameraConfigMap.get("slam_dual_camera_preview_height")) : 480;

        // Only a missing left camera id is logged; the other keys fall back to defaults silently.
        if (!cameraConfigMap.containsKey("slam_left_camera_id")) {
            BrisatoVR.logError("Please check the slam dual camera's config in BrisatoCameraConfig.txt !!!");
        }
    }

    private void notifyServiceStatus() {
        // Ties the reported state to native init, so a failed init tells listeners false.
        serviceConnected = slamInitSucc;
        onServiceReady = (slamInitSucc ? 1 : 0);
        if (mServiceErrorListener != null) {
            for (int i = 0; i < mServiceErrorListener.size(); i++) {
                mServiceErrorListener.get(i).onServiceReady(BrisatoService.TYPE.SLAM, serviceConnected);
            }
        }
    }

    private void initSlamApi() {
        cameraService = BrisatoService.getBrisatoService(BrisatoService.TYPE.CAMERA2, mContext);

        // Every step after the cameras open runs in this callback, not in initSlamApi itself.
        cameraService.openDualCamera2(leftCameraId, rightCameraId, new BrisatoCamera2Device.StateCallback() {
            @Override
            public void onCameraOpened(BrisatoCamera2Device device) {
                BrisatoVR.logDebug("DualCameraService->onCameraOpened." + device.getCameraId());
                // The preview uses YUV_420_888; frames are converted to NV21 before they reach the
                // engine.
                device.startPreview(null, previewWidth, previewHeight, ImageFormat.YUV_420_888, true);

                // Init array layout is [width, height, format, mode]; with defaults and SIX_DOF it
                // is {640, 480, NV21, 2}.
                int[] data = new int[4];
                data[0] = previewWidth;
                data[1]  = previewHeight;
                data[2] = ImageFormat.NV21;
                data[3] = mSLAMode.ordinal();

                slamInitSucc = BrisatoSLAMInterface.initSlamWithArray(getContext(), data);
                notifyServiceStatus();

                if (brisatoSLAMListener != null) {
                    if (slamInitSucc) {
                        brisatoSLAMListener.onStartSuccess(device.getCameraId());
                    } else {
                        brisatoSLAMListener.onFailedLibError(device.getCameraId());
                    }
                }

                BrisatoVRService vrService = BrisatoVR.getUsingBrisatoVRServiceGL();
                // Motion sensors are set up only after a successful init and only for quaternion
                // tracking, via the data manager if present, otherwise through
                // autoRegisterAGMListener.
                if (slamInitSucc && vrService.getNVRSensor() != null) {
                    if(vrService.getNVRSensor().getTrackingType() == Platform.TRACKING_QUAT) {
                        SensorDataManager sensorDataManager = vrService.getNVRSensor().getSensorDataManager();
                        if (sensorDataManager != null) {
                            sensorDataManager.registerListener(Platform.TRACKING_TYPE_ACCELEROMETER);
                            sensorDataManager.registerListener(Platform.TRACKING_TYPE_GYROSCOPE);
                            sensorDataManager.registerListener(Platform.TRACKING_TYPE_TYPE_MAGNETIC_FIELD);
                        } else {
                            vrService.getNVRSensor().autoRegisterAGMListener();
                        }
                    }
                }
                if (slamInitSucc) {
                    // Resume comes last, after listeners and sensors are set up.
                    BrisatoSLAMInterface.resume();
                }
            }

            @Override
            public void onCameraClosed(BrisatoCamera2Device device) {
                BrisatoVR.logDebug("DualCameraService->onCameraClosed." + device.getCameraId());
                // Clearing the flag stops frame forwarding; service listeners are not notified
                // here.
                slamInitSucc = false;
                if (brisatoSLAMListener != null) {
                    brisatoSLAMListener.onFailedCameraBusy(device.getCameraId());
                }
            }

            @Override
            public void onCameraError(BrisatoCamera2Device device, int error) {
                slamInitSucc = false;
                BrisatoVR.logDebug("DualCameraService->onCameraError." + device.getCameraId());
                if (brisatoSLAMListener != null) {
                    brisatoSLAMListener.onFailedCameraBusy(device.getCameraId());
                }
            }

            @Override
            public void onCameraFrameRev(BrisatoCamera2Device device, ImageReader imageReader) {
                // Frames are dropped while paused or before init.
                if (!paused && slamInitSucc) {
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        byte[] data = BrisatoVR.YUV420toNV21(image);
                        // The left camera maps to index 0; any other id maps to 1.
                        BrisatoSLAMInterface.dualCameraFrame((device.getCameraId() == BrisatoCamera2Device.CAMERA_ID.DUAL_LEFT ? 0 : 1), data);
                        // Closing releases the ImageReader buffer so acquireLatestImage can
                        // deliver later frames.
                        image.close();
                    }
                }
            }
        });
    }
}
