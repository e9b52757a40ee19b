/*
 * Delivers light and proximity sensor readings on one shared "thread-light_proximity_sensor"
 * HandlerThread. Each sensor holds at most one listener, and registering a new one unregisters the
 * previous one. A register call starts the thread when it finds none alive, and the thread is quit
 * once both listeners have been unregistered.
 */
package com.brisato.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * 
 * <b>概述</b><br>
 * BrisatoLightAndProximitySensorManager 光线与距离传感器管理类<br>
 * <b>功能</b><br>
 * 在工作线程上注册和注销光线、距离传感器监听<br>
 */
public class BrisatoLightAndProximitySensorManager {
    private SensorManager mSensorManager;
    private Sensor mLightSensor;
    private SensorEventListener mLightListener;
    private Sensor mProximitySensor;
    private SensorEventListener mProximityListener;

    HandlerThread mWorkThread;
    Handler mWorkHandler;

    public BrisatoLightAndProximitySensorManager(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks that sensor type.
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void registerLightListener(SensorEventListener listener) {
        if (listener == null) {
            return;
        }
        if (mLightListener != null) {
            // Replaces rather than adds: the old listener stops receiving light events before the
            // new one is stored.
            mSensorManager.unregisterListener(mLightListener, mLightSensor);
        }
        mLightListener = listener;
        // Started on demand and shared with the proximity path; the isAlive check lets a thread
        // that was quit by an unregister call be replaced.
        if (mWorkThread == null || !mWorkThread.isAlive()) {
            mWorkThread = new HandlerThread("thread-light_proximity_sensor");
            mWorkThread.start();
            mWorkHandler = new Handler(mWorkThread.getLooper());
        }
        // Only one light listener is held; an earlier one is unregistered above.
        mSensorManager.registerListener(mLightListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL, mWorkHandler);
    }

    public void registerProximityListener(SensorEventListener listener) {
        if (listener == null) {
            return;
        }
        if (mProximityListener != null) {
            mSensorManager.unregisterListener(mProximityListener, mProximitySensor);
        }
        mProximityListener = listener;
        if (mWorkThread == null || !mWorkThread.isAlive()) {
            mWorkThread = new HandlerThread("thread-light_proximity_sensor");
            mWorkThread.start();
            mWorkHandler = new Handler(mWorkThread.getLooper());
        }
        // Events are delivered through mWorkHandler, so the listener callbacks run on the worker
        // thread.
        mSensorManager.registerListener(mProximityListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL, mWorkHandler);
    }

    public void unregisterLightListener() {
        if (mLightListener != null) {
            mSensorManager.unregisterListener(mLightListener, mLightSensor);
            mLightListener = null;
        }
        // The shared thread is quit only when neither sensor has a listener; for example,
        // unregistering light while proximity is still registered leaves the thread running.
        if (mLightListener == null && mProximityListener == null) {
            if(mWorkThread != null) {
                // mWorkThread stays set; a later register call starts a new thread once this one
                // is no longer alive.
                mWorkThread.quitSafely();
                mWorkHandler = null;
            }
        }
    }
    public void unregisterProximityListener() {
        if (mProximityListener != null) {
            mSensorManager.unregisterListener(mProximityListener, mProximitySensor);
            mProximityListener = null;
        }
        // Same rule as for the light listener: quit only when both listeners are gone.
        if (mLightListener == null && mProximityListener == null) {
            if(mWorkThread != null) {
                mWorkThread.quitSafely();
                mWorkHandler = null;
            }
        }
    }
}
