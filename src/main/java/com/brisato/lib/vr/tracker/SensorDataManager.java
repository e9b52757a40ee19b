/*
 * Registers an Android SensorEventListener for a set of motion sensors chosen by a tracking-type
 * code, and delivers its events on a dedicated HandlerThread so sensor callbacks run off the
 * caller's thread. resume installs the listener, starts a fresh worker thread and registers the
 * sensors for the configured type at the fastest rate. registerListener can then add one more
 * sensor type on that same thread, and pause unregisters the listener and stops and joins the
 * thread. The listener, thread and handler fields are shared by these calls, so registerListener
 * only registers anything between a resume and the next pause.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.Platform;

public class SensorDataManager {

    /**
     * Tracking-type code fixed at construction; it selects the sensor set in resume and is refused
     * as an extra type in registerListener.
     */
    private int sensorType = Platform.TRACKING_RAW;
    private SensorManager mSensorManager;
    private SensorEventListener sensorListener;
    /**
     * Worker thread and its handler. Every registration passes mWorkHandler, so callbacks run on
     * this thread; both are replaced on each resume and cleared by a pause whose join completes.
     */
    private HandlerThread mWorkThread;
    private Handler mWorkHandler;

    public SensorDataManager(Context context, int sType){
        this.sensorType = sType;
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    }

    public SensorManager getSensorManager() {
        return mSensorManager;
    }

    /**
     * 释放资源
     */
    public void pause(){
        // pause blocks until the worker thread has finished, so the time it takes is measured and
        // logged, with a warning above 200 ms.
        Log.i(NVRLog.LOG_TAG, "sensor manager on pause begin." + Thread.currentThread().getName());
        long stamp = System.currentTimeMillis();
        if(sensorListener != null){
            // Unregistering first stops new events from being queued before the thread is asked to
            // quit.
            mSensorManager.unregisterListener(sensorListener);
            sensorListener = null;
        }

        if(mWorkThread != null) {
            // quitSafely lets messages already queued run before the looper ends, and join then
            // waits for the thread to exit. If the wait is interrupted, the fields keep their
            // references and the next resume quits that thread again if it is still alive.
            mWorkThread.quitSafely();
            try {
                mWorkThread.join();
                mWorkThread = null;
                mWorkHandler = null;
            } catch (InterruptedException e) {
                BrisatoVR.logError("HandlerThread quit !!! " + e.getLocalizedMessage());
            }
        }

        long consumeTime = System.currentTimeMillis() - stamp;
        Log.i(NVRLog.LOG_TAG, "sensor manager on pause end, cousume time is "+consumeTime+" ms!");
        if(consumeTime > 200 ){
            Log.w(NVRLog.LOG_TAG, "[Warning] >>>>>> Why Sensor Pause ConsumeTime > 200ms , Please Check It !!!");
        }

    }

    public void registerListener(int inputType){
        registerListener(inputType, 0);
    }

    public void registerListener(int inputType, int extraFlag){
        // Only a sensor type other than the current one is registered in addition
        if(sensorType == inputType || sensorListener == null || mSensorManager == null) {
            Log.d("ccc", "sensor manager registerListener failed, sType=" + inputType + ", mType=" + sensorType);
            return;
        }


        // Each accepted type adds one default sensor at SENSOR_DELAY_FASTEST on the worker
        // handler. An inputType matching none of the three codes registers nothing, and extraFlag
        // only appears in the log.
        if(inputType == Platform.TRACKING_TYPE_GYROSCOPE) {
            boolean result = mSensorManager.registerListener(sensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
            Log.i(NVRLog.LOG_TAG, "d_0_sensor manager registerListener TYPE_GYROSCOPE : " + result + "," +extraFlag);

        }else if(inputType == Platform.TRACKING_TYPE_ACCELEROMETER){
            boolean result = mSensorManager.registerListener(sensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
            Log.i(NVRLog.LOG_TAG, "d_1_sensor manager registerListener TYPE_ACCELEROMETER : " + result + "," +extraFlag);

        }else if(inputType == Platform.TRACKING_TYPE_TYPE_MAGNETIC_FIELD){
            boolean result = mSensorManager.registerListener(sensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
            Log.i(NVRLog.LOG_TAG, "d_2_sensor manager registerListener TYPE_MAGNETIC_FIELD : " + result + "," +extraFlag);
        }
    }

    /**
     * 创建监听器
     * @param sensorListener
     *
     */
    public void resume(SensorEventListener sensorListener){
        resume(sensorListener, 0);
    }
    public void resume(SensorEventListener sensorListener, int extraFlag){
        // A null listener leaves the current registrations and the worker thread untouched.
        if(sensorListener == null)
            return;

        // A listener still registered stays bound to the old thread's looper, so it is
        // unregistered before it is registered again on the new thread.
        if(this.sensorListener != null)
            mSensorManager.unregisterListener(this.sensorListener);
        this.sensorListener = sensorListener;
        // A still-running worker is asked to quit without a join, so resume does not block; that
        // thread ends on its own once its queue drains.
        if(mWorkThread != null && mWorkThread.isAlive() ){
            Log.w(NVRLog.LOG_TAG,"already has sensor");
            mWorkThread.quitSafely();
        }

        Log.i(NVRLog.LOG_TAG, "sensor manager on resume: " + sensorType +","+extraFlag);
        mWorkThread = new HandlerThread("thread-sensor-data");
        mWorkThread.start();
        // getLooper blocks until the new thread has prepared its looper, so the handler is ready
        // before any sensor is registered.
        mWorkHandler = new Handler(mWorkThread.getLooper());

        StringBuffer buffer = new StringBuffer("sensor manager registerListener ");
        boolean result = false;
        if(sensorListener != null) {
            // TRACKING_RAW and TRACKING_RAW_ALL register the calibrated gyroscope, accelerometer
            // and magnetometer together. If a device lacks one of them, that single registration
            // reports false and the others still go ahead.
            if(sensorType == Platform.TRACKING_RAW || sensorType == Platform.TRACKING_RAW_ALL) {
                result = mSensorManager.registerListener(sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
                buffer.append(" TYPE_GYROSCOPE : " + result);


                result = mSensorManager.registerListener(sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
                buffer.append(" ,TYPE_ACCELEROMETER : " + result);

                result = mSensorManager.registerListener(sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
                buffer.append(" ,TYPE_MAGNETIC_FIELD : " + result);
            }else if(sensorType == Platform.TRACKING_RAW_UNCALIBRATED || sensorType == Platform.TRACKING_RAW_ALL) {

                // The uncalibrated set pairs the uncalibrated gyroscope and magnetometer with the
                // ordinary accelerometer.
                result = mSensorManager.registerListener(sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
                buffer.append(" TYPE_GYROSCOPE_UNCALIBRATED : " + result);

                result = mSensorManager.registerListener(sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
                buffer.append(" ,TYPE_ACCELEROMETER : " + result);

                result = mSensorManager.registerListener(sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
                buffer.append(" ,TYPE_MAGNETIC_FIELD_UNCALIBRATED : " + result);

            }

            // The rotation-vector check stands apart from the chain above, so TRACKING_RAW_ALL
            // adds the rotation vector on top of its raw sensors.
            if(sensorType == Platform.TRACKING_QUAT || sensorType == Platform.TRACKING_RAW_ALL){
                result = mSensorManager.registerListener(sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
                buffer.append(" TYPE_ROTATION_VECTOR : " + result);
            }


            // Single-sensor codes register just that one sensor, the same sensors that
            // registerListener accepts as extra types.
            if(sensorType == Platform.TRACKING_TYPE_GYROSCOPE){
                result = mSensorManager.registerListener(this.sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
                buffer.append(" TYPE_GYROSCOPE_0 : " + result);
            }else if(sensorType == Platform.TRACKING_TYPE_ACCELEROMETER){
                result = mSensorManager.registerListener(this.sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
                buffer.append(" TYPE_ACCELEROMETER_1 : " + result);
            }else if(sensorType == Platform.TRACKING_TYPE_TYPE_MAGNETIC_FIELD){
                result = mSensorManager.registerListener(this.sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
                buffer.append(" TYPE_MAGNETIC_FIELD_2 : " + result);
            }

        }

        // result holds only the outcome of the last registration made; each individual outcome is
        // in the buffer text.
        Log.i("ccc", buffer.append(", RES "+result).toString());
    }

}
