/*
 * Abstract base for six-degree-of-freedom tracking services. It keeps the current data mode, a
 * list of position listeners with no duplicates guarded by synchronizing on the list, the time of
 * the last ValsaTra event and an optional BrisatoVRService. Subclasses supply start, stop and
 * reset, and override the notify hooks, which do nothing here; destroy empties the listener list.
 */
package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.BrisatoVRService;

import java.util.ArrayList;

public abstract class Brisato6DOFService extends BrisatoBaseVerifyService{
    protected BrisatoVRService brisatoVRService;
    //---6dof--------
    protected long lastValsaTraEventTime = 0;
    /**
     * 没有数据
     */
    public static final int MODE_NONE = 0;
    /**
     * 只有旋转数据
     */
    public static final int MODE_ROTATION = 1;
    /**
     * 只有位置数据
     */
    public static final int MODE_POSITION = 2;
    /**
     * 既有旋转数据，又有位置数据
     */
    public static final int MODE_ROTATION_POSITION = 3;

    private int modeType = MODE_NONE;

    /**
     * register, unregister and destroy lock on this list; subclasses that notify copy it before
     * iterating.
     */
    protected ArrayList<IBrisato6DOFListener> mBrisato6DOFListenerList = new ArrayList<Brisato6DOFService.IBrisato6DOFListener>();

    public Brisato6DOFService(Context context) {
        super(context);

    }

    public BrisatoVRService getBrisatoVRService() {
        return brisatoVRService;
    }

    public void setBrisatoVRService(BrisatoVRService brisatoVRService) {
        this.brisatoVRService = brisatoVRService;
    }

    public abstract void start();
    public abstract void stop();

    public abstract void reset();
    public void resetDeviceInfo() {
    }

    public boolean isDeviceConnected() {
        return false;
    }

    /**
     * 外部注册监听器
     *
     * @param listener
     */
    public void registerBrisato6DOFListener(IBrisato6DOFListener listener) {
        // A null listener is ignored, and the contains check keeps each listener at most once, as
        // judged by equals.
        if (listener == null) {
            return;
        }
        synchronized (mBrisato6DOFListenerList) {
            if (!mBrisato6DOFListenerList.contains(listener)) {
                mBrisato6DOFListenerList.add(listener);
            }
        }
    }


    /**
     * 外部注销监听器
     *
     * @param listener
     */
    public void unregisterBrisato6DOFListener(IBrisato6DOFListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mBrisato6DOFListenerList) {
            if (mBrisato6DOFListenerList.contains(listener)) {
                mBrisato6DOFListenerList.remove(listener);
            }
        }
    }

    public void destroy() {
        synchronized (mBrisato6DOFListenerList) {
            mBrisato6DOFListenerList.clear();
        }
    }

    /**
     * Notify location data to all listeners
     * @param x
     * @param y
     * @param z
     */
    public  void notifyPositionData(float x, float y, float z) {
    }

    /**
     * Notify rotation data to all listeners
     *
     * @param rotationMatrix
     */
    public  void notifyRotationData(float[] rotationMatrix) {
    }

    public int getModeType() {
        return modeType;
    }

    public void setModeType(int modeType) {
        this.modeType = modeType;
    }

    /**
     * True for MODE_ROTATION (1) and MODE_ROTATION_POSITION (3).
     */
    public boolean hasRotationMode() {
        return modeType == MODE_ROTATION || modeType == MODE_ROTATION_POSITION;
    }

    /**
     * True only for MODE_POSITION (2); MODE_ROTATION_POSITION gives false here even though it
     * carries position.
     */
    public boolean isPositionMode() {
        return modeType == MODE_POSITION;
    }

    public long getLastValsaTraEventTime() {
        return lastValsaTraEventTime;
    }

    public void setLastValsaTraEventTime(long lastValsaTraEventTime) {
        this.lastValsaTraEventTime = lastValsaTraEventTime;
    }


    /**
     * Carries only position; rotation does not pass through this interface.
     */
    public interface IBrisato6DOFListener {

        /**
         * Notify position
         * @param positionData
         */
        void onHeadPosition(float[] positionData);
    }


}
