/*
 * Combines an external six-degree-of-freedom service with the device's own motion sensors as one
 * head-tracking source. The constructor fetches the 6DOF service, and start registers this object
 * as its listener and starts it. start then sets usingQualcommSDK from a system property, the
 * engine type and platform, a declared plugin marker and native integer key 122. Android sensor
 * events are read through a SensorDataManager only when that flag and cardboard mode are both
 * false. Those events reach the listener only while no external device is connected or the service
 * is in position mode, and a connected device silent for over 300 s is reset.
 */
package com.brisato.lib.vr.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.tracker.SensorDataManager;
import com.brisato.service.Brisato6DOFService;
import com.brisato.service.BrisatoService;

public final class AndroidExtSensor extends NVRSensor implements Brisato6DOFService.IBrisato6DOFListener{




    private SensorDataManager dataManager;
    /**
     * Decided afresh on every start. When it is true, start creates no SensorDataManager and no
     * Android sensor events are forwarded.
     */
    private boolean usingQualcommSDK;

    @Override
    public final SensorDataManager getSensorDataManager() {
        return dataManager;
    }

    public AndroidExtSensor(Context context, BrisatoVR.SensorType dataSource) {
        super(dataSource);
        Log.d("ccc","ExtAndroid Sensor Init");
        // May be null, and every use below checks for that. Once destroy releases it, nothing here
        // fetches it again.
        brisato6DOFService = (Brisato6DOFService) BrisatoService.getBrisatoService(BrisatoService.TYPE.SIX_DOF,context);
    }

    @Override
    public final void reset() {
        // The reset goes to the 6DOF service only; with no service it does nothing.
        if(brisato6DOFService != null)
            brisato6DOFService.reset();
    }

    @Override
    public final void setBrisatoVRService(BrisatoVRService brisatoVRService) {
        super.setBrisatoVRService(brisatoVRService);
        // Hands the same service on, so the 6DOF service and this sensor share it.
        if(brisato6DOFService != null)
            brisato6DOFService.setBrisatoVRService(brisatoVRService);
    }

    @Override
    public final void start(Context context, int trackingType, NVRSensorListener listener) {
        Log.d("ccc","AndroidExtSensor start sensor");
        if(brisato6DOFService != null) {
            // Registering this object routes head positions from the service through
            // onHeadPosition to the listener.
            brisato6DOFService.registerBrisato6DOFListener(this);
            brisato6DOFService.start();
        }
        this.listener = listener;
        this.trackingType = trackingType;

        // A value of "1" turns the flag on. Any other value, or the default "0" when the property
        // is missing, leaves it off.
        usingQualcommSDK = "1".equals(BrisatoVR.getSystemProperty("nvr.tw.mode", "0"));

        //Unity 引擎 (engineType 3) 且平台不支持 DTR 时不使用高通 SDK
        if(getBrisatoVRService()!= null && getBrisatoVRService().getEngineType() == 3 && !getBrisatoVRService().getPlatform().isSupportUnityDTR()){
            usingQualcommSDK = false;
        }

        final boolean cardboard = getBrisatoVRService() != null && getBrisatoVRService().isCardboardMode();

        // 声明了插件 marker 时不使用高通 SDK
        if(usingQualcommSDK && BrisatoVR.isPluginMarkerDeclared()){
            usingQualcommSDK = false;
            Log.w("ccc","marker service use sensor in Qualcomm platform !!!");
        }

        //使用本地开关
        if(getBrisatoVRService() != null){
            // Key 122 overrides all the checks above: 1 forces the flag off, 2 forces it on, and
            // any other value keeps the earlier result.
            int keyUseMarkerOrSensor = getBrisatoVRService().getIntValue(122);

            if(keyUseMarkerOrSensor == 1){
                usingQualcommSDK = false;
                BrisatoVR.logDebug("Change usingQualcommSDK to false by native switch !");
            }else if(keyUseMarkerOrSensor == 2){
                usingQualcommSDK = true;
                BrisatoVR.logDebug("Change usingQualcommSDK to true by native switch !");
            }
        }

        Log.d("ccc","Qual_"+usingQualcommSDK+",Card_"+cardboard);

        // Cardboard mode skips the data manager even when the flag is off.
        if(!usingQualcommSDK && !cardboard) {
            // Reused across starts until stop nulls it, and it keeps the trackingType of the start
            // that created it.
            if (dataManager == null) {
                dataManager = new SensorDataManager(context, trackingType);
            }
            // Stamps the current time so the 300 s timeout below counts from this start.
            if(brisato6DOFService != null)
                brisato6DOFService.setLastValsaTraEventTime(System.currentTimeMillis());
            dataManager.resume(new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    // The raw listener from setSensorEventListener sees every event, whatever the
                    // device state checked below.
                    if(sensorEventListener != null){
                        sensorEventListener.onAccuracyChanged(sensor,accuracy);
                    }
                    // Forwards events only when no external device is connected (or no 6DOF
                    // service is left) or the device is in position mode.
                    if (AndroidExtSensor.this.listener != null && (brisato6DOFService == null || !brisato6DOFService.isDeviceConnected() || brisato6DOFService.isPositionMode())) {
                        AndroidExtSensor.this.listener.onAccuracyChanged(sensor, accuracy);
                    }
                }
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if(sensorEventListener != null)
                        sensorEventListener.onSensorChanged(event);
                    if(brisato6DOFService != null &&  brisato6DOFService.isDeviceConnected()){
                        // Example: a stamp 301 s old gives a difference above 300000 ms, so the
                        // external device's data counts as timed out.
                        boolean timeOut = (System.currentTimeMillis() - brisato6DOFService.getLastValsaTraEventTime()) > 300000l;
                        if(timeOut){
                            // Writes 0 under native key 41, resets the device info, then reports
                            // the service's mode type under key 56.
                            brisatoVRService.setIntKeyValue(41,0);
                            brisato6DOFService.resetDeviceInfo();
                            brisatoVRService.setIntKeyValue(56,brisato6DOFService.getModeType());
                            // Pushing the stamp 30 minutes ahead stops the check from firing on
                            // the following events. Without new device events it fires again after
                            // about 35 minutes (30 + 5).
                            brisato6DOFService.setLastValsaTraEventTime(System.currentTimeMillis() + 1800000l);
                            Log.d("ccc","Ext Device Sensor Data TimeOut , > 300s !!! So We use android sensor ......");
                        }
                    }
                    if (AndroidExtSensor.this.listener != null && (brisato6DOFService == null || !brisato6DOFService.isDeviceConnected() || brisato6DOFService.isPositionMode())) {
                        AndroidExtSensor.this.listener.onSensorChanged(event);
                    }
                }
            });
            // Accelerometer, gyroscope and magnetometer are registered only if
            // autoRegisterAGMListener was called before this start.
            if(autoRegisterAGM){
                dataManager.registerListener(Platform.TRACKING_TYPE_ACCELEROMETER);
                dataManager.registerListener(Platform.TRACKING_TYPE_GYROSCOPE);
                dataManager.registerListener(Platform.TRACKING_TYPE_TYPE_MAGNETIC_FIELD);
            }
        }



        ValsaTraManager.getInstance();
    }

    @Override
    public final void onHeadPosition(float[] headPosition) {
        if(listener != null){
            listener.onHeadPosition(headPosition);
        }
    }

    @Override
    public final boolean hasRotationMode() {
        // Falls back to the base-class answer of false once destroy has released the service.
        if(brisato6DOFService != null)
            return brisato6DOFService.hasRotationMode();
        return super.hasRotationMode();
    }

    @Override
    public final void stop() {
        if(dataManager != null){
            // Nulling the manager makes the next start build a new one with that start's
            // trackingType.
            dataManager.pause();
            dataManager = null;
            // Cleared only when a data manager existed, so a request made before a start that
            // skipped the manager carries over.
            autoRegisterAGM = false;
        }
        if(brisato6DOFService != null){
            brisato6DOFService.unregisterBrisato6DOFListener(this);
            brisato6DOFService.stop();
        }
        trackingType = -1;
        ValsaTraManager.getInstance();
    }

    @Override
    public final void destroy() {
        // Unlike stop, this neither pauses the data manager nor unregisters this listener. It
        // destroys the 6DOF service and clears the references.
        if(brisato6DOFService != null){
            brisato6DOFService.destroy();
            brisato6DOFService = null;
        }
        dataManager = null;
        listener = null;
    }
}
