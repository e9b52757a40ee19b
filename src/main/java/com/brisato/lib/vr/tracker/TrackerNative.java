/*
 * Feeds Android motion-sensor samples into a native tracking library and reads back 4x4 rotation
 * matrices, which become the shared HeadInfo. The native side is reached through a handle in
 * nativeService, created by either the platform constructor or initAPI; while it is 0, every
 * native call is skipped and matrices come back as zeros. SensorDataManager delivers events to
 * onSensorChanged on its worker thread. Each event is passed to the native service and, when
 * listeners are registered and a Handler exists, reposted to them on the Handler's thread.
 * Lifecycle and start/stop calls act on the Java sensor stream first and then on the native
 * service.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.Platform;

import java.util.ArrayList;

public class TrackerNative extends BaseTracker implements SensorEventListener {
    //Tracker Hardware System
    public static final int SYSTEM = 0;
    //Tracker Hardware 9axis Motion Module
    public static final int NINEAXIS = 1;
    //Algorithm Mode 6
    public static final int ALG_MODE_6 = 6;
    //Algorithm Mode 9
    public static final int ALG_MODE_9 = 9;
    /**
     * Null when the two-argument constructor gets a type other than SYSTEM, in which case this
     * tracker registers no sensors.
     */
    private SensorDataManager sensorDataManager;
    /**
     * Handle to the native service; 0 means none has been created, and each method checks it
     * before making a native call.
     */
    private long nativeService = 0;
    private int type = 0;
    /**
     * Only the SYSTEM constructor creates it, so listener notifications are dropped for instances
     * built by the platform constructor.
     */
    private Handler mHandler;

    //Sensor Listener List
    private ArrayList<SensorEventListener> sensorEventListeners = new ArrayList<SensorEventListener>();

    public TrackerNative(Context context, int type) {
        super(context);
        this.type = type;
        if(this.type == SYSTEM){
            sensorDataManager = new SensorDataManager(context, Platform.TRACKING_RAW);
            // Handler() binds to the looper of the constructing thread, and that thread then runs
            // the listener notifications.
            mHandler = new Handler();
        }
    }

    public void setLog(boolean isEnable){
        // This needs the nvr_tracker library to be loaded, as the platform constructor and initAPI
        // do.
        setLog(isEnable ? 1 : 0);
    }

    private native long getNativeService(int[] param);

    public TrackerNative(Context context, int algType, Platform platform) {
        super(context);
        // The algorithm type also serves as the SensorDataManager tracking-type code, so it
        // chooses which sensors resume registers.
        sensorDataManager = new SensorDataManager(context, algType);
        try {
            System.loadLibrary("nvr_tracker");
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("Tracker", "can not find lib: nvr_tracker");
            // If loading fails, nativeService stays 0: the Java sensor stream can still run, but
            // matrices are all zeros.
            return;
        }

        // The field type is still 0 here because this constructor never assigns it.
        nativeService = getNativeService(new int[]{algType, type, platform.getPlatform()});

        int ver = getVersion(nativeService);
        Log.i(NVRLog.LOG_TAG, ">>>> Load Brisato Tracker Lib >> Version: " + ver);
        setLog(true);
    }

    private native void setLog(int logEnable);

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {
        super.onResume();

        if(sensorDataManager != null)
            sensorDataManager.resume(this);

        if(nativeService != 0)
            onResume(nativeService);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(sensorDataManager != null)
            sensorDataManager.pause();

        if(nativeService != 0)
            onPause(nativeService);
    }

    private native void onPause(long nativeService);

    private native void onResume(long nativeService);

    @Override
    public float[] getCurrentRotationMatrix(long timeStamp) {
        // Without a service the result is all zeros, not an identity matrix.
        if(nativeService == 0)
            return new float[16];

        return getHeadInfoNative(nativeService, timeStamp);
    }

    private native float[] getHeadInfoNative(long nativeService, long timeStamp);

    @Override
    public HeadInfo getHeadInfo() {
        return getHeadInfo(0);
    }

    @Override
    public HeadInfo getHeadInfo(long frameTimeNanos) {
        if(headInfo == null)
            headInfo = new HeadInfo();

        // While locked, or without a service, the previous head view is returned unchanged, which
        // freezes the view.
        if(nativeService == 0 || locked)
            return headInfo;

        float m[] = getCurrentRotationMatrix(frameTimeNanos);
        headInfo.updateHeadView(m);
        return headInfo;
    }

    /**
     * eyeType 1 shifts by +0.0305 on X (half of 0.061), eyeType 2 by -0.0305, and any other value
     * keeps the identity for a centered view. The result is headView × translation, built from the
     * head view cached by the last getHeadInfo call rather than from a new sample.
     */
    public float[] getEyeView(int eyeType) {
        float[] eyeModelview = new float[16];

        Matrix.setIdentityM(eyeModelview, 0);

        float eyeX = 0.0f;
        if(eyeType == 1) {
            eyeX = 0.061f / 2.0f;
            Matrix.translateM(eyeModelview, 0, eyeX, 0.0f, 0.0f);
        }else if(eyeType == 2){
            eyeX = -0.061f / 2.0f;
            Matrix.translateM(eyeModelview, 0, eyeX, 0.0f, 0.0f);
        }

        if(this.headInfo == null)
            this.getHeadInfo(40000000);
        // The result may not overlap an operand, so the translation is passed as a copy.
        Matrix.multiplyMM(eyeModelview, 0, this.headInfo.getHeadViewInternal(), 0, eyeModelview.clone(), 0);

        return eyeModelview;
    }

    @Override
    public void reset() {
        if(nativeService != 0)
            resetNative(nativeService);
    }

    /**
     * Returns false only when the library cannot be loaded. Otherwise it creates a new service for
     * TRACKING_RAW and sets it to algorithm mode ALG_MODE_6.
     */
    public boolean initAPI(){
        try {
            System.loadLibrary("nvr_tracker");
            Log.e("nvr-tracker", "load lib nvr tracker success");
        } catch (Throwable e) {
            Log.e("nvr-tracker", "can not link nvr tracker");
            return false;
        }

        nativeService = getNativeService(new int[]{Platform.TRACKING_RAW, 0, 0});


        int ver = getVersion(nativeService);
        Log.i(NVRLog.LOG_TAG, ">>>> Load Brisato Tracker Lib >> Version: " + ver +",nativeService: "+nativeService);


        setAlgMode(nativeService, ALG_MODE_6);


        return true;
    }

    private native int getVersion(long nativeService);

    private native float[] getQuat(long nativeService, long timestamp);

    private native void destoryService(long nativeService);

    private native boolean getHeadInfoNative(long nativeService, long timeStamp, float[] out_tracker_info);

    private native void onRevEvent(long nativeService, int sensorType, long timestamp, int accuracy, float[] values);

    private native void stopSensorNative(long nativeService);

    private native void startSensorNative(long nativeService);

    private native void resetNative(long nativeService);

    private native void setAlgMode(long nativeService, int mode);

    @Override
    public void startTracker() {
        super.startTracker();
        // The Java sensor stream restarts before the native sensor side, as in onResume.
        // stopTracker reverses this, and its pause blocks until the worker thread exits.
        if(sensorDataManager != null)
            sensorDataManager.resume(this);

        if(nativeService != 0)
            startSensorNative(nativeService);
    }

    @Override
    public void stopTracker() {
        super.stopTracker();
        if(sensorDataManager != null)
            sensorDataManager.pause();

        if(nativeService != 0)
            stopSensorNative(nativeService);
    }

    public float[] getQuatNative(){
        if(nativeService == 0)
            return new float[4];
        return getQuat(nativeService, 20000000);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Runs on SensorDataManager's worker thread; samples are forwarded, and listeners
        // notified, only once a service exists.
        if(nativeService != 0) {
            onRevEvent(nativeService, event.sensor.getType(), event.timestamp, event.accuracy, event.values);
            notitySensorChanged(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Unlike sensor samples, accuracy changes reach listeners even when there is no native
        // service.
        notityAccuracyChanged(sensor, accuracy);
    }


    /**
     * regist sensor event callback
     *
     * @param listener
     */
    public void registerSensorEventListener(SensorEventListener listener) {

        // contains uses equals, so a listener that is already present is not added twice.
        if (sensorEventListeners.contains(listener)) {
            return;
        }

        sensorEventListeners.add(listener);
    }

    public void reportData(float[] acc , float[] gyo, float[] mag){

        if(nativeService == 0)
            return;
        // All three injected samples share one System.nanoTime timestamp and report accuracy 0;
        // they are fed in accelerometer, gyroscope, magnetometer order.
        long timestamp = System.nanoTime();
        onRevEvent(nativeService, Sensor.TYPE_ACCELEROMETER, timestamp, 0, acc);
        onRevEvent(nativeService, Sensor.TYPE_GYROSCOPE, timestamp, 0, gyo);
        onRevEvent(nativeService, Sensor.TYPE_MAGNETIC_FIELD, timestamp, 0, mag);

    }

    /**
     * unregist sensor event callback
     *
     * @param listener
     */
    public void unRegisterSensorEventListener(
            SensorEventListener listener) {
        // Removing a listener that is not registered does nothing.
        if (sensorEventListeners.contains(listener)) {
            sensorEventListeners.remove(listener);
        }
    }

    /**
     * The event is delivered later on mHandler's thread. The framework reuses its SensorEvent for
     * later samples, so listeners receive a copy where the API can make one (API 34 and up).
     */
    private void notitySensorChanged(final SensorEvent event) {
        // Nothing is posted when no listener is registered or when this instance has no Handler.
        if(sensorEventListeners.size() == 0)
            return;

        if(mHandler == null)
            return;

        final SensorEvent copy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new SensorEvent(event.sensor, event.accuracy, event.timestamp, event.values.clone()) : event;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loop holds the list's monitor while it calls each listener on mHandler's
                // thread.
                synchronized (sensorEventListeners) {
                    for (SensorEventListener lis : sensorEventListeners) {
                        lis.onSensorChanged(copy);
                    }
                }
            }
        });
    }

    private void notityAccuracyChanged(final Sensor sensor, final int accuracy) {
        if(sensorEventListeners.size() == 0)
            return;

        if(mHandler == null)
            return;

        // The sensor and accuracy are posted as they are; only the sample path makes a copy.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sensorEventListeners) {
                    for (SensorEventListener lis : sensorEventListeners) {
                        lis.onAccuracyChanged(sensor, accuracy);
                    }
                }
            }
        });
    }

}
