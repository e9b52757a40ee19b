/*
 * Base type for the head-tracking sources. Subclasses implement start, reset and stop, while this
 * class holds the state they share: the listener, an optional raw SensorEventListener, the VR and
 * 6DOF services, the AGM auto-registration request and the tracking type.
 */
package com.brisato.lib.vr.sensor;

import android.content.Context;
import android.hardware.SensorEventListener;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.tracker.SensorDataManager;
import com.brisato.service.Brisato6DOFService;

// tracking strategy for sensor
public abstract  class NVRSensor {



    protected SensorEventListener sensorEventListener;
    private BrisatoVR.SensorType sensorDataSource;
    /**
     * A value of -1 means not started. Subclasses store the start argument here and put -1 back on
     * stop, and isStarted reads it.
     */
    protected int trackingType = -1;

    /**
     * Set by autoRegisterAGMListener and read by subclasses when they start. Nothing in this class
     * clears it.
     */
    protected boolean autoRegisterAGM;

    public void autoRegisterAGMListener() {
        this.autoRegisterAGM = true;
    }

    protected BrisatoVRService brisatoVRService;
    public void setBrisatoVRService(BrisatoVRService brisatoVRService){
        this.brisatoVRService = brisatoVRService;
    }


    protected NVRSensorListener listener;
    public NVRSensor(BrisatoVR.SensorType dataSource){
        sensorDataSource = dataSource;
    }
    public void setSensorEventListener(SensorEventListener l){
        sensorEventListener = l;
    }
    public abstract void start(Context context, int trackingType, NVRSensorListener listener);
    public abstract void reset();
    public abstract void stop();
    /**
     * Does nothing by default; subclasses that hold resources override it.
     */
    public  void destroy(){}
    public boolean hasRotationMode(){
        // False by default; subclasses backed by a rotation-capable source override it.
        return false;
    }
    public NVRSensorListener getNVRSensorListener(){
        return listener;
    }
    protected Brisato6DOFService brisato6DOFService;
    public Brisato6DOFService getBrisato6DOFService(){
        return brisato6DOFService;
    };
    public BrisatoVRService getBrisatoVRService() {
        return brisatoVRService;
    }
    public SensorDataManager getSensorDataManager(){
        // Returns null unless a subclass keeps a SensorDataManager.
        return null;
    }
    public boolean isStarted(){
        return trackingType != -1;
    }
    public BrisatoVR.SensorType getSensorDataSource(){
        return sensorDataSource;
    }
    public int getTrackingType() {
        return trackingType;
    }
}
