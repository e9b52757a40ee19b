package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

/**
 * Slam服务
 *
 * @see BrisatoService
 */
public abstract class BrisatoSLAMService extends BrisatoBaseVerifyService {
    /**
     * Ordinals are sent to the native library as init data and with CMD_CHANGE_MODE, so the order
     * must not change.
     */
    public enum SLAM_MODE {
        NONE,
        MARKER,
        SIX_DOF,
        GLOBAL_SLAM
    }

    /**
     * BrisatoSLAMProService turns a native state number into this enum by ordinal, so the order
     * must match the native states.
     */
    public enum SLAM_RUN_STATE {
        NONE,
        CREATE,
        RESUME,
        PAUSE,
        DESTROY
    }

    /**
     * Ordinals serve as native parameter ids in BrisatoSLAMProService, so the order must be kept.
     */
    public static enum SLAM_PARAM {
        NONE,
        STATE_RUNNING,
        CMD_RESET,
        CMD_CHANGE_MODE,
        STATE_LOSS
    }

    public interface IBrisatoSLAMListener {
        void onFailedLibError(BrisatoCamera2Device.CAMERA_ID cameraId);

        void onFailedCameraBusy(BrisatoCamera2Device.CAMERA_ID cameraId);

        void onStartSuccess(BrisatoCamera2Device.CAMERA_ID cameraId);
    }

    /**
     * manualSetCameraId, cameraZoom and cameraFrameRate stay -1 until their setters run.
     */
    protected int manualSetCameraId = -1;
    /**
     * Defaults 640x480, changed by setPreviewSize. BrisatoSLAMProService reads its own preview size
     * from the config file instead.
     */
    public int BEST_PREVIEW_WIDTH = 640;
    public int BEST_PREVIEW_HEIGHT = 480;
    public int cameraZoom = -1;
    public int cameraFrameRate = -1;

    public BrisatoSLAMService(Context context) {
        super(context);
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getSLAMPluginId();
    }

    abstract public void start();

    abstract public void stop();

    /**
     * 获取slam算法的投影矩阵
     */
    abstract public float[] getProjection();

    /**
     * 获取slam算法的图像投影矩阵
     */
    abstract public float[] getProjection(int eye);

    /**
     * @param org_rot 输入矩阵
     * @param org_pos 输入矩阵
     * @param new_rot 输出矩阵
     * @param new_pos 输出矩阵
     */
    abstract public void getRotAndPosMatrix(float[] org_rot, float[] org_pos, float[] new_rot, float[] new_pos);

    /**
     * 重置
     */
    abstract public void reset();

    /**
     * 是否正在运行
     */
    abstract public boolean isRunning();

    /**
     * 获取slam算法是否跟踪丢失，可用于判断slam算法是否正常
     */
    abstract public boolean hasLoss();

    /**
     * 获取slam算法内部参数
     */
    abstract public String getParameters(String key);

    /**
     * 获取slam算法当前运行状态，可用于判断算法是否已启动
     */
    abstract public SLAM_RUN_STATE getRunningState();

    /**
     * @param params_enum SLAM参数，获取该参数的数值
     * @return 获取的相应数值
     */
    abstract public int getParameterInt(int params_enum);

    /**
     * 设置slam算法内部参数
     */
    abstract public void setParameters(String key, String value);

    abstract public void setParameterInt(int params_enum, int value);

    /**
     * 获取slam模式
     */
    abstract public SLAM_MODE getSLAMode();

    abstract public void setSLAMode(SLAM_MODE mode);

    /**
     * 设置彩色相机的预览尺寸
     *
     * @param width  宽，默认640
     * @param height 高，默认480
     */
    public void setPreviewSize(int width, int height) {
        // Stored without validation.
        BEST_PREVIEW_WIDTH = width;
        BEST_PREVIEW_HEIGHT = height;
    }

    /**
     * 设置彩色相机的缩放倍数
     */
    public void setCameraZoom(int zoom) {
        cameraZoom = zoom;
    }

    /**
     * 设置彩色相机的具体id
     */
    public void setCameraId(int cameraId) {
        manualSetCameraId = cameraId;
    }

    /**
     * 设置彩色相机的帧率
     */
    public void setCameraFrameRate(int frameRate) {
        cameraFrameRate = frameRate;
    }

    /**
     * 设置slam监听
     */
    abstract public void setBrisatoSLAMListener(IBrisatoSLAMListener brisatoSLAMListener);

    /**
     * Returns null unless a subclass overrides it.
     */
    public BrisatoCameraDevice getBrisatoCameraDevice() {
        return null;
    }
}
