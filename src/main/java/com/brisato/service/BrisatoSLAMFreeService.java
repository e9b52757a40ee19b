/*
 * Provides a do-nothing SLAM service: every method is empty or returns a fixed value, so callers
 * get a working object with no tracking. Its return values differ from BrisatoSLAMProService in
 * places, such as an empty projection array where that class returns null, and 0 instead of -255
 * from getParameterInt.
 */
package com.brisato.service;

import android.content.Context;

public class BrisatoSLAMFreeService extends BrisatoSLAMService {
    public BrisatoSLAMFreeService(Context context) {
        super(context);
    }

    /**
     * Returns false, where BrisatoSLAMProService loads its camera config and returns true.
     */
    @Override
    boolean readyToInit()
    {
        return false;
    }

    @Override
    void readyToExit()
    {

    }
    /**
     * 获取slam算法是否跟踪丢失，可用于判断slam算法是否正常
     */
    @Override
    public boolean hasLoss() {
        // Always false, so callers checking for tracking loss never see one.
        return false;
    }


    /**
     * @param params_enum SLAM参数，获取该参数的数值
     * @return 获取的相应数值
     */
    @Override
    public int getParameterInt(int params_enum) {
        // Returns 0 for every id, not the -255 BrisatoSLAMProService uses before init.
        return 0;
    }

    /**
     * Leaves both output arrays unchanged.
     */
    @Override
    public void getRotAndPosMatrix(float[] org_rot, float[] org_pos, float[] new_rot, float[] new_pos) {

    }


    /**
     * 重置
     */
    @Override
    public void reset() {

    }

    @Override
    public void setParameterInt(int params_enum, int value) {

    }

    /**
     * 获取slam算法的图像投影矩阵
     */
    @Override
    public float[] getProjection(int eye) {
        // Empty array rather than null, so callers that check only for null get a zero-length
        // matrix.
        return new float[0];
    }

    /**
     * 获取slam算法的投影矩阵
     */
    @Override
    public float[] getProjection() {
        return new float[0];
    }

    /**
     * 获取slam算法内部参数
     */
    @Override
    public String getParameters(String key) {
        // Null for every key.
        return null;
    }

    /**
     * 设置slam算法内部参数
     */
    @Override
    public void setParameters(String key, String value) {

    }

    /**
     * 获取slam算法当前运行状态，可用于判断算法是否已启动
     */
    @Override
    public SLAM_RUN_STATE getRunningState() {
        // NONE, so isRunning-style checks read as never started.
        return SLAM_RUN_STATE.NONE;
    }

    /**
     * 获取slam模式
     */
    @Override
    public SLAM_MODE getSLAMode() {
        // Null rather than a SLAM_MODE value, so callers must handle a null mode.
        return null;
    }

    @Override
    public void setSLAMode(SLAM_MODE mode) {

    }

    /**
     * 是否正在运行
     */
    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void setBrisatoSLAMListener(IBrisatoSLAMListener brisatoSLAMListener) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
