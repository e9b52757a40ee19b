/*
 * Delivers head-mounted and controller motion readings, plus light and proximity values, to
 * registered callbacks, picking a data source when a callback registers. Motion callbacks are
 * keyed by type and location, one per key. registerSensorListener probes the system service
 * parameters, then either polls float arrays on a dedicated handler thread, attaches the shared
 * sensorEventListener to the NVR sensor, or starts a SensorDataManager with that same listener.
 * stopSensor runs once the last motion callback is removed; it pauses the SensorDataManager, quits
 * the thread and resets the flags. Light and proximity split the same way: parameter values are
 * compared with the last value in checkRunningState, otherwise platform sensor listeners push
 * changes.
 */
package com.brisato.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.SensorDataManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 传感器服务，用来处理一些传感器相关的
 * 任务
 */
public final class BrisatoSensorService extends BrisatoService {
   
    /**
     * checkLight never passes -1, which getLightValue returns for a missing or unreadable value.
     */
    public interface IBrisatoLightChangeListener {
        public void onLightChanged(int value);
    }

    public interface IBrisatoProximityChangeListener {
        public void onProximityChanged(int value);
    }

    /**
     * Each instance is stored under one type and location key, but the same instance may be
     * registered under several keys; unregisterSensorListener removes it from all of them.
     */
    public interface IBrisatoSensorDataListener {
        public void onSensorDataChanged(BrisatoSensorEvent event);
    }

    /**
     * 向NibiruSensorService注册陀螺仪数据回调的频率，单位：Hz
     */
    public static int SensorCallbackFps =100;// 100hz

    /**
     * Created by the first useDefaultSensor call and paused and nulled by stopSensor, so the next
     * fallback registration builds a new one.
     */
    private SensorDataManager sensorDataManager;
    /**
     * The ordinal is written into map keys and read back by toSensorLocation: 0 gives HMD, 1 gives
     * CONTROLLER and anything else gives NONE.
     */
    public enum SENSOR_LOCATION {
        HMD, CONTROLLER, NONE;
        public static SENSOR_LOCATION toSensorLocation(int location){
            if (location == HMD.ordinal()) {
                return HMD;
            }else if (location == CONTROLLER.ordinal()) {
                return CONTROLLER;
            } else {
                return NONE;
            }
        }
    }

    /**
     * Ordinals run UNKNOWN 0, ACCELEROMETER 1, GYROSCOPE 2, MAGNETIC_FIELD 3; generateMapKey
     * writes them into keys and toSensorType reads them back.
     */
    public enum SENSOR_TYPE {
        UNKNOWN,ACCELEROMETER, GYROSCOPE,MAGNETIC_FIELD;
        public static SENSOR_TYPE toSensorType(int sensorType) {
            if (sensorType== ACCELEROMETER.ordinal()) {
                return ACCELEROMETER;
            } else if (sensorType == GYROSCOPE.ordinal()) {
                return GYROSCOPE;
            } else if (sensorType == MAGNETIC_FIELD.ordinal()){
                return MAGNETIC_FIELD;
            } else {
                return ACCELEROMETER;
            }
        }
    }

    /**
     * Set once the NVR sensor gets sensorEventListener, so later registrations do not attach it
     * again; getHMDRotationMatrix and getHMDRotationMatrix2 also read it before asking the VR
     * service for head data.
     */
    private boolean hasSetNvrSensorListener = false;
    /**
     * Captured once in the constructor and cleared by stopSensor. Nothing in this class sets it
     * true again, so after stopSensor, registrations that reach the fallback branch use the
     * default sensor.
     */
    private boolean isVRSericeInited = false;
    /**
     * Stops mPollRunnable from reposting itself; each successful registration resets it to false.
     */
    private boolean hasDestoryed;

    /**
     * GYROSCOPE at HMD gives "Key_2_0"; the two parsers below rely on this exact layout.
     */
    private String generateMapKey(SENSOR_TYPE type, SENSOR_LOCATION location) {
        return "Key_" + type.ordinal() + "_" + location.ordinal();
    }

    /**
     * "Key_2_0" splits into ["Key", "2", "0"]; index 1, the value 2, maps back to GYROSCOPE.
     */
    private SENSOR_TYPE getSensorTypeFromMapKey(String key) {
        String[] strArr = key.split("_");
        return SENSOR_TYPE.toSensorType(Integer.valueOf(strArr[1]));
    }

    /**
     * Index 2 of the split key is the location ordinal, so "Key_2_0" gives 0, which is HMD.
     */
    private SENSOR_LOCATION getSensorLocationFromMapKey(String key) {
        String[] strArr = key.split("_");
        return SENSOR_LOCATION.toSensorLocation(Integer.valueOf(strArr[2]));
    }


    /**
     * Static, so every instance of this class shares it; it keeps a poll pass from running while a
     * registration or unregistration changes the map.
     */
    private static final Object mLock = new Object();

    /**
     * Holds at most one listener per key. sensorEventListener reads it without mLock, on whatever
     * thread delivers the events.
     */
    private ConcurrentHashMap<String, IBrisatoSensorDataListener> sensorDataLisMap = new ConcurrentHashMap<String, IBrisatoSensorDataListener>();
    private HashSet<SENSOR_LOCATION> sensorLocationSet = new HashSet<SENSOR_LOCATION>();
    private HashSet<SENSOR_TYPE> sensorTypeSet = new HashSet<SENSOR_TYPE>();
  
    /**
     * Shared by the NVR sensor path and the SensorDataManager path, so both feed the same throttle
     * counter.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        long callbackCount = 0;
        @Override
        public void onSensorChanged(SensorEvent event) {
            callbackCount++;
            // With SensorCallbackFps at 100 the divisor is 1000 / 100 = 10, so only events 10, 20,
            // 30 and so on pass. The count covers gyroscope, accelerometer and magnetic events
            // together, so the one-in-ten ratio applies to the combined stream, not to each type.
            if (callbackCount % (1000 / SensorCallbackFps) != 0) {
                return;
            }

            // Only HMD keys are looked up here, so controller registrations get nothing from this
            // path; other sensor types leave listener null and the event is dropped.
            int sensorType = event.sensor.getType();
            SENSOR_TYPE type = SENSOR_TYPE.UNKNOWN;
            IBrisatoSensorDataListener listener = null;
            if (sensorType == Sensor.TYPE_GYROSCOPE) {
                //陀螺仪数据
                listener = sensorDataLisMap.get(generateMapKey(type = SENSOR_TYPE.GYROSCOPE, SENSOR_LOCATION.HMD));
            } else if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                //加速度数据
                listener = sensorDataLisMap.get(generateMapKey(type = SENSOR_TYPE.ACCELEROMETER, SENSOR_LOCATION.HMD));
            } else if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                //磁力数据
                listener = sensorDataLisMap.get(generateMapKey(type = SENSOR_TYPE.MAGNETIC_FIELD, SENSOR_LOCATION.HMD));
            }

            if (listener != null) {
                listener.onSensorDataChanged(new BrisatoSensorEvent(type, SENSOR_LOCATION.HMD, event.values, event.timestamp));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Polling loop for values published by the system service. Each pass reads the matching float
     * array for every registered key and reposts itself every 1000 / SensorCallbackFps ms, dropping
     * any other pending copy, until stopSensor sets hasDestoryed.
     */
    private Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // Listener callbacks run inside this lock on the sensor thread, so a slow callback
            // delays registrations and unregistrations waiting on mLock.
            synchronized (mLock) {
                Set<Map.Entry<String, IBrisatoSensorDataListener>> entries = sensorDataLisMap.entrySet();
                for (Map.Entry<String, IBrisatoSensorDataListener> item : entries) {
                    // Type and location are not stored separately; they come back from the key
                    // string each pass.
                    SENSOR_TYPE type = getSensorTypeFromMapKey(item.getKey());
                    SENSOR_LOCATION location = getSensorLocationFromMapKey(item.getKey());
                    if (item != null && item.getValue() != null) {
                        if (type == SENSOR_TYPE.GYROSCOPE) {
                            // Any location other than HMD, including NONE, reads the controller
                            // parameter. The timestamp is System.nanoTime at poll time, not the
                            // time the sample was taken.
                            float gyro[] = mBrisatoManager.getParametersFloatArray(
                                    location == SENSOR_LOCATION.HMD ? "hmd_gyro_values" : "controller_gyro_values");
                            item.getValue().onSensorDataChanged(new BrisatoSensorEvent(type, location, gyro, System.nanoTime()));
                        } else if (type == SENSOR_TYPE.ACCELEROMETER) {
                            float gravity[] = mBrisatoManager.getParametersFloatArray(
                                    location == SENSOR_LOCATION.HMD ? "hmd_gravity_values" : "controller_gravity_values");
                            item.getValue().onSensorDataChanged(new BrisatoSensorEvent(type, location, gravity, System.nanoTime()));
                        } else if (type == SENSOR_TYPE.MAGNETIC_FIELD) {
                            float compass[] = mBrisatoManager.getParametersFloatArray(
                                    location == SENSOR_LOCATION.HMD ? "hmd_compass_values" : "controller_compass_values");
                            item.getValue().onSensorDataChanged(new BrisatoSensorEvent(type, location, compass, System.nanoTime()));
                        }
                    }
                }
            }
            if (!hasDestoryed) {
                // Each successful registration posts this runnable once more, so the removal here
                // keeps a single chain of passes instead of one chain per registration.
                mSensorHandler.removeCallbacks(this);
                // At 100 Hz the delay is 1000 / 100 = 10 ms between passes, plus the time each
                // pass takes.
                mSensorHandler.postDelayed(this, 1000 / SensorCallbackFps);
            }
        }
    };

    /**
     * Snapshots BrisatoVR.isVRSericeInited() once; a later change in the VR service is not seen
     * here.
     */
    BrisatoSensorService(Context context) {
        super(context);
        isVRSericeInited = BrisatoVR.isVRSericeInited();
        
    }


    /**
     * Any type other than ACCELEROMETER or MAGNETIC_FIELD, UNKNOWN included, maps to the gyroscope
     * tracking constant.
     */
    private int getSensorType(SENSOR_TYPE type) {       
        if (type == SENSOR_TYPE.ACCELEROMETER) {
            return Platform.TRACKING_TYPE_ACCELEROMETER;
        } else if (type == SENSOR_TYPE.MAGNETIC_FIELD) {
            return Platform.TRACKING_TYPE_TYPE_MAGNETIC_FIELD;
        }
        return Platform.TRACKING_TYPE_GYROSCOPE;
    }

    /**
     * Created by the first registration and nulled by stopSensor; the poll runnable posts itself
     * on it.
     */
    Handler mSensorHandler;
    HandlerThread mSensorHandlerThread;

    /**
     * Returns false and changes nothing when listener is null or the key already has a listener,
     * even if it is the same one. The source probe always reads a gyroscope parameter, whatever
     * type is requested: a non-null array selects polling for every key. Otherwise the NVR sensor
     * or the default sensor is used, and neither looks at location.
     */
    public final synchronized boolean registerSensorListener(SENSOR_TYPE type, SENSOR_LOCATION location, IBrisatoSensorDataListener listener) {
        String mapKey = generateMapKey(type, location);
        synchronized (mLock) {
            if (listener!=null&&!sensorDataLisMap.containsKey(mapKey)) {
                sensorTypeSet.add(type);
                sensorLocationSet.add(location);
                sensorDataLisMap.put(mapKey, listener);
            } else {
                BrisatoVR.logError("registerSensorListener failed, " + mapKey);
                return false;
            }
            
        }
        // The thread is started on the first registration even when the NVR or default sensor path
        // is taken and nothing is posted to it.
        if (mSensorHandlerThread == null) {
            mSensorHandlerThread = new HandlerThread(
                    "brisato_sensor_thread");
            mSensorHandlerThread.start();
            mSensorHandler = new Handler(
                    mSensorHandlerThread.getLooper());
        }
        hasDestoryed = false;
        float values[] = mBrisatoManager == null ? null : mBrisatoManager.getParametersFloatArray(
                location == SENSOR_LOCATION.HMD ? "hmd_gyro_values" : "controller_gyro_values");
        if (values != null) {
            BrisatoVR.logDebug("useSystemServiceSensor");
            // Posted right away, so the first pass runs without the 10 ms delay.
            mSensorHandler.post(mPollRunnable);
        } else {
            NVRSensor nvrSensor = BrisatoVR.getBrisatoSensor(getContext());
            // The default sensor is used when the VR service was not initialised, or when the NVR
            // sensor is missing or has not started.
            if (!isVRSericeInited || nvrSensor == null || !nvrSensor.isStarted()) {
                BrisatoVR.logDebug("useDefaultSensor." + type);
                // Passes only the type; data from this source reaches only HMD keys through
                // sensorEventListener.
                useDefaultSensor(type);
            } else {
                if (!hasSetNvrSensorListener && isVRSericeInited) {
                    BrisatoVR.logDebug("useNVRSensor." + type);
                    nvrSensor.setSensorEventListener(sensorEventListener);
                    hasSetNvrSensorListener = true;
                }
            }
        }
        return true;
    }

    /**
     * The first call builds the manager for this type and resumes it with sensorEventListener;
     * later calls add their type to the existing manager with registerListener.
     */
    private void useDefaultSensor(SENSOR_TYPE type) {
        int sensorType = getSensorType(type);
        if (sensorDataManager == null) {
            sensorDataManager =  new SensorDataManager(getContext(),sensorType);
            sensorDataManager.resume(sensorEventListener, 1);
        } else {
            sensorDataManager.registerListener(sensorType, 1);
        }
    }

    /**
     * Compares by identity, so a listener stored under several keys is removed from every one.
     * Keys are copied into a list before any removal. The emptiness check runs after the lock is
     * released and calls stopSensor once no motion callback is left.
     */
    public final synchronized void unregisterSensorListener(IBrisatoSensorDataListener listener) {
        synchronized (mLock) {
            List<String> keyList = new ArrayList<String>();
            keyList.addAll(sensorDataLisMap.keySet());
            for (String key : keyList) {
                if (sensorDataLisMap.get(key) == listener) {
                    sensorDataLisMap.remove(key);
                }
            }
        }
        if (sensorDataLisMap.size() == 0) {
            stopSensor();
        }
    }

    /**
     * Clears under mLock, then stops every source, even if the map was already empty.
     */
    public final synchronized void unregisterSensorListenerAll() {
        synchronized (mLock) {
            sensorDataLisMap.clear();
        }
        stopSensor();
    }

    public final void stopSensor() {
        // Set before the thread quits, so a pass already running does not post itself again.
        hasDestoryed = true;
        isVRSericeInited = false;
        hasSetNvrSensorListener = false;
        if (sensorDataManager != null) {
            sensorDataManager.pause();
            sensorDataManager = null;
        }
        if (mSensorHandlerThread != null) {
            // Quitting the looper discards pending messages, so a queued poll pass never runs; the
            // next registration creates a new thread.
            mSensorHandlerThread.quit();
            mSensorHandlerThread = null;
            mSensorHandler = null;
        }
    }

    /**
     * Reused identity scratch array, so getHMDRotationMatrix2 needs no allocation on its fallback
     * path.
     */
    float unitMat[] = new float[16];


    /**
     * @return 头显的旋转矩阵
     */
    public final float[] getHMDRotationMatrix() {
        // True only after a registration took the NVR path. If the service or the head info is
        // null, the message is logged and the code falls through to return an identity matrix.
        if (isVRSericeInited && hasSetNvrSensorListener) {
            BrisatoVRService brisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();
            if (brisatoVRService != null) {
                HeadInfo headInfo = brisatoVRService.getHeadInfo();
                if (headInfo != null) {
                    return headInfo.getHeadView();
                } else {
                    Log.d("ccc", "getHMDRotationMatrix headInfo is null !");
                }
            } else {
                Log.d("ccc", "getHMDRotationMatrix brisatoVRService is null !");
            }
        }
        float mat[] = new float[16];
        // A new 4x4 identity in a 16-float array on every call in this fallback.
        Matrix.setIdentityM(mat, 0);
        return mat;
    }

    /**
     * 与getHMDRotationMatrix相比，不会每次new一个float[16]返回
     * @param mat 用传入的这个进行填充
     * @return 是否取到了头显的旋转矩阵
     */
    public final boolean getHMDRotationMatrix2(float[] mat) {
        if (isVRSericeInited && hasSetNvrSensorListener) {
            BrisatoVRService brisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();
            if (brisatoVRService != null) {
                HeadInfo headInfo = brisatoVRService.getHeadInfo();
                if (headInfo != null) {
                    // Returns whatever getHeadView reports for filling mat.
                    return headInfo.getHeadView(mat);
                } else {
                    Log.d("ccc", "getHMDRotationMatrix headInfo is null !");
                    // Unlike getHMDRotationMatrix, these null cases return false without writing
                    // mat, so the caller's array keeps its old contents.
                    return false;
                }
            } else {
                Log.d("ccc", "getHMDRotationMatrix brisatoVRService is null !");
                return false;
            }
        }
        Matrix.setIdentityM(unitMat, 0);
        // mat must hold at least 16 floats. It gets the identity, yet the result is still false.
        System.arraycopy(unitMat,0,mat,0,unitMat.length);
        return false;
    }
    /** 接近光传感器 */
    int mProximityValue = -1;
    /** 光线传感器 */
    int mLightValue = -1;

    List<IBrisatoProximityChangeListener> mProximityChangeListener = new ArrayList<IBrisatoProximityChangeListener>();
    List<IBrisatoLightChangeListener> mLightChangeListener = new ArrayList<IBrisatoLightChangeListener>();

    /**
     * Reads the parameter only when someone listens. A -1 reading is ignored, so the last good
     * value stays. Example: stored 120 and read 120 does nothing; read 80 stores 80 and each
     * listener gets 80.
     */
    public final void checkLight() {
        if (mLightChangeListener.size() == 0) {
            return;
        }
        int newVal = getLightValue();
        if (newVal != mLightValue && newVal != -1) {
            mLightValue = newVal;
            // Iterates over a copy, so a listener can unregister itself inside its callback
            // without breaking the loop.
            ArrayList<IBrisatoLightChangeListener> list = new ArrayList<IBrisatoLightChangeListener>(mLightChangeListener);
            for (IBrisatoLightChangeListener listener : list) {
                listener.onLightChanged(mLightValue);
            }
        }
    }

    public final void checkProximity() {
        if (mProximityChangeListener.size() == 0) {
            return;
        }
        // Same rule as checkLight: -1 is skipped and only a changed value is delivered.
        int newVal = getProximityValue();
        if (newVal != mProximityValue && newVal != -1) {
            mProximityValue = newVal;
            ArrayList<IBrisatoProximityChangeListener> list = new ArrayList<IBrisatoProximityChangeListener>(mProximityChangeListener);
            for (IBrisatoProximityChangeListener listener : list) {
                listener.onProximityChanged(mProximityValue);
            }
        }
    }
    

    @Override
    protected final void checkRunningState() {
        // Proximity is checked before light on each call.
        checkProximity();
        checkLight();
    }
    
    /**
     * 获取 亮度值
     * 
     */
    public final int getLightValue() {
        // Stays -1 when the manager is null, the parameter is missing, or the text is not an
        // integer; "12.5" makes parseInt throw, so the result is -1.
        int ret = -1;
        String value = mBrisatoManager == null ? null : mBrisatoManager.getParameters("light_value");
        if (value != null) {
            try {
                ret = Integer.parseInt(value);
            } catch (Exception e) {

            }
        }
        return ret;
    }

    /**
     * 获取 接近光值
     */
    public final int getProximityValue() {
        // Same parsing as getLightValue, for the "proximity_value" parameter.
        int ret = -1;
        String value = mBrisatoManager == null ? null : mBrisatoManager.getParameters("proximity_value");
        if (value != null) {
            try {
                ret = Integer.parseInt(value);
            } catch (Exception e) {

            }
        }

        return ret;
    }

    // //////////////////////光线和接近传感器的处理////////////////////////////////

    BrisatoLightAndProximitySensorManager mBrisatoLightAndProximitySensorManager;
    /**
     * One platform listener serves all light callbacks; it is created once and nulled when the
     * last light callback leaves.
     */
    SensorEventListener mLightSensorListener;
    SensorEventListener mProximitySensorListener;

    /**
     * 注册光线强弱监听
     * 
    */
    public final void registerLightChangeListener(IBrisatoLightChangeListener listener) {
        // A listener already in the list is ignored. The source is chosen per call: when
        // "light_value" is present the parameter path with addCheckRunningStateTask is used,
        // otherwise the platform light sensor.
        if (!mLightChangeListener.contains(listener)) {
            mLightChangeListener.add(listener);
            String value = mBrisatoManager == null ? null : mBrisatoManager.getParameters("light_value");
            if (value != null) {
                // Called once per newly added light listener.
                addCheckRunningStateTask();
            } else {
                if (mBrisatoLightAndProximitySensorManager == null) {
                    mBrisatoLightAndProximitySensorManager = new BrisatoLightAndProximitySensorManager(mContext);
                }
                if (mLightSensorListener == null) {
                    mLightSensorListener = new SensorEventListener() {
                        @Override
                        public void onSensorChanged(SensorEvent event) {
                            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                                // The float reading is truncated, so 12.7 is stored and delivered
                                // as 12.
                                int newVal = (int) event.values[0];
                                if (newVal != mLightValue) {
                                    boolean changed = newVal != mLightValue;
                                    mLightValue = newVal;
                                    if (changed) {
                                        ArrayList<IBrisatoLightChangeListener> list = new ArrayList<IBrisatoLightChangeListener>(mLightChangeListener);
                                        for (IBrisatoLightChangeListener listener : list) {
                                            listener.onLightChanged(mLightValue);
                                        }
                                    }
                                }
                            }
                        }
                        @Override
                        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        }
                    };
                    // Only reached when the field is null, so the platform manager gets one light
                    // listener at a time.
                    mBrisatoLightAndProximitySensorManager.registerLightListener(mLightSensorListener);
                }
            }
        }
    }

    /**
     * 反注册
     * 
     * 
     */
    public final void unregisterLightChangeListener(IBrisatoLightChangeListener listener) {
        // The source is probed again here, so the branch taken depends on whether "light_value" is
        // readable now.
        mLightChangeListener.remove(listener);
        String value = mBrisatoManager == null ? null : mBrisatoManager.getParameters("light_value");
        if (value != null) {
            // light and proximity both rely on the check task, so it is removed only when both
            // lists are empty.
            if (mProximityChangeListener.size() == 0
                    && mLightChangeListener.size() == 0) {
                removeCheckRunningStateTask();
            }
        } else {
            if (mLightChangeListener.size() == 0) {
                if (mBrisatoLightAndProximitySensorManager != null) {
                    mBrisatoLightAndProximitySensorManager.unregisterLightListener();
                    // Nulling the field makes the next light registration create and register a
                    // new platform listener.
                    mLightSensorListener = null;
                }
            }
        }

    }

    /**
     * 注册是否接近人眼监听
     * 
    */
    public final void registerProximityChangeListener(IBrisatoProximityChangeListener listener) {
        // Duplicates are ignored; the source is picked by probing "proximity_value", as in the
        // light method.
        if (!mProximityChangeListener.contains(listener)) {
            mProximityChangeListener.add(listener);
            String value = mBrisatoManager == null ? null : mBrisatoManager.getParameters("proximity_value");
            if (value != null) {
                addCheckRunningStateTask();
            } else {
                if (mBrisatoLightAndProximitySensorManager == null) {
                    mBrisatoLightAndProximitySensorManager = new BrisatoLightAndProximitySensorManager(mContext);
                }
                if (mProximitySensorListener == null) {
                    mProximitySensorListener = new SensorEventListener() {
                        @Override
                        public void onSensorChanged(SensorEvent event) {
                            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                                // Truncated like the light value, so 5.0 is delivered as 5.
                                int newVal = (int) event.values[0];
                                if (newVal != mProximityValue) {
                                    mProximityValue = newVal;
                                    ArrayList<IBrisatoProximityChangeListener> list = new ArrayList<IBrisatoProximityChangeListener>(mProximityChangeListener);
                                    for (IBrisatoProximityChangeListener listener : list) {
                                        listener.onProximityChanged(mProximityValue);
                                    }
                                }
                            }
                        }
                        @Override
                        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        }
                    };
                    mBrisatoLightAndProximitySensorManager.registerProximityListener(mProximitySensorListener);
                }
            }
        }

    }

    /**
     * 反注册
     * 
     * 
     */
    public final void unregisterProximityChangeListener(IBrisatoProximityChangeListener listener) {
        // The probe repeats here, so the branch taken depends on whether "proximity_value" is
        // readable now.
        mProximityChangeListener.remove(listener);
        String value = mBrisatoManager == null ? null : mBrisatoManager.getParameters("proximity_value");
        if (value != null) {
            if (mProximityChangeListener.size() == 0
                    && mLightChangeListener.size() == 0) {
                removeCheckRunningStateTask();
            }
        } else {
            if (mProximityChangeListener.size() == 0) {
                if (mBrisatoLightAndProximitySensorManager != null) {
                    mBrisatoLightAndProximitySensorManager.unregisterProximityListener();
                    // Nulling the field lets the next proximity registration register a new
                    // platform listener.
                    mProximitySensorListener = null;
                }
            }
        }
    }

    @Override
    protected final void stopService() {
        // Stops the motion sources first; clearing both lists afterwards makes checkLight and
        // checkProximity return early.
        unregisterSensorListenerAll();
        mLightChangeListener.clear();
        mProximityChangeListener.clear();
    }
}
