/*
 * Drives a ValsaTra tracking service and turns its callbacks into head-tracking data. readyToInit
 * creates and starts the service with this object as listener; onValsaTraService then sets the
 * mode, and onValsaTraDevice refines it from the connection state and passes connection and mode
 * to the BrisatoVRService in use under keys 41 and 56. Each onValsaTraEvent records its time,
 * converts the quaternion into a rotation matrix for the NVR sensor listener and hands position to
 * ValsaTraManager. start, stop and destroy map onto the service's resume, pause and stop.
 */
package com.brisato.service;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.sensor.NVRSensorListener;
import com.brisato.lib.vr.sensor.ValsaTraManager;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.valsatra.ValsaTra;
import com.valsatra.ValsaTraEvent;
import com.valsatra.ValsaTraService;

import java.util.ArrayList;
import java.util.Iterator;

public class Brisato6DOFProService extends Brisato6DOFService implements ValsaTraService.OnValsaTraListener{
    private boolean extDeviceConnected = false;
    private ValsaTraService mValsaTraService;
    static final int feature = 1;

    public Brisato6DOFProService(Context context) {
        super(context);
        BrisatoPayService.getInstance();
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getValsaTraPluginId();
    }

    @Override
    public boolean isDeviceConnected() {
        return extDeviceConnected;
    }

    /**
     * super.destroy empties the listener list; mValsaTraService is stopped here but keeps its
     * reference.
     */
    @Override
    public void destroy() {
        super.destroy();
        lastValsaTraEventTime = System.currentTimeMillis();
        extDeviceConnected = false;
        if(mValsaTraService != null){
            mValsaTraService.onStop();
        }
    }

    @Override
    public void start() {
        if (mValsaTraService != null) {
            // The timestamp is reset before resuming, so time since the last event counts from the
            // resume.
            lastValsaTraEventTime = System.currentTimeMillis();
            mValsaTraService.onResume();
        }
    }

    @Override
    public void stop() {
        if(mValsaTraService != null){
            mValsaTraService.onPause();
        }
    }

    @Override
    public void reset() {
        // Only a connected device is reset; otherwise the state is logged, where the service value
        // prints true when the service is missing.
        if(extDeviceConnected && mValsaTraService != null){
            mValsaTraService.reset();
        }else{
            Log.d("ccc","6dof.reset_extDeviceConnected="+extDeviceConnected+",mValsaTraService="+(mValsaTraService==null));
        }
    }

    @Override
    public void resetDeviceInfo() {
        // Clears connection and mode without touching the service or the values sent to
        // BrisatoVRService.
        extDeviceConnected = false;
        setModeType(MODE_NONE);
    }

    /**
     * Only state 1 counts as connected; any other state, such as 2, sets MODE_NONE. Needs
     * mValsaTraService from readyToInit.
     */
    @Override
    public void onValsaTraDevice(int state, int type) {
        // Worked cases: state 1 with rotation enabled gives MODE_ROTATION_POSITION, so key 41 gets
        // 1 and key 56 gets 3; state 1 without rotation gives MODE_POSITION, key 41 gets 0 and key
        // 56 gets 2; state 2 gives MODE_NONE and 0 for both.
        extDeviceConnected = state == 1;
        //设置模式
        setModeType(extDeviceConnected ?
                (mValsaTraService.isRotationEnable() ? MODE_ROTATION_POSITION : MODE_POSITION)
                : MODE_NONE);
        // The BrisatoVRService is fetched lazily and cached in the field for later calls.
        if (brisatoVRService == null) {
            brisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();
        }
        if (brisatoVRService != null) {
            brisatoVRService.setIntKeyValue(41, (extDeviceConnected && hasRotationMode()) ? 1 : 0);
            brisatoVRService.setIntKeyValue(56, getModeType());
        } else {
            Log.e("ccc", "brisatoVRService is null !!!");
        }
        ValsaTraManager.getInstance().updateTm2Status(extDeviceConnected);
        Log.d("ccc","6dof.onValsaTraDevice_type="+type+",state="+state+",modetype="+getModeType()+",extDeviceConnected="+extDeviceConnected);
    }


    @Override
    public void onValsaTraEvent(int type, ValsaTraEvent event) {
        // The time is recorded before the early return, so dropped events still count as activity.
        lastValsaTraEventTime = System.currentTimeMillis();
        // Rotation goes to the NVR sensor listener rather than the registered listeners, yet it is
        // still skipped while no listener is registered.
        if (mBrisato6DOFListenerList.size() == 0 || getModeType() == MODE_NONE) {
            return;
        }
        if (getModeType() == MODE_ROTATION || getModeType() == MODE_ROTATION_POSITION) {
            float[] quat = new float[4];
            quat[0] = event.getQ1();
            quat[1] = event.getQ2();
            quat[2] = event.getQ3();
            quat[3] = event.getQ4();
            float[] rotationMat = new float[16];
            // getRotationMatrixFromVector reads elements 0 to 2 as the vector part and element 3
            // as the scalar, so Q4 is taken as w; a 16-element array gets a 4x4 matrix.
            SensorManager.getRotationMatrixFromVector(rotationMat, quat);
            notifyRotationData(rotationMat);
        }
        if (getModeType() == MODE_POSITION || getModeType() == MODE_ROTATION_POSITION) {
            // Position is passed to ValsaTraManager, not to the listeners directly.
            ValsaTraManager.getInstance().pushPositionData(event.getX(), event.getY(), event.getZ());
        }
        if (getModeType() == MODE_NONE) {
            Log.w("ccc", "6dof.onValsaTraEvent _MODE_NONE_ check it !!!");
        }
    }

    /**
     * Each link from BrisatoVRService to the sensor listener may be null, and any null drops the
     * matrix silently.
     */
    @Override
    public void notifyRotationData(float[] rotationMatrix) {
        if(brisatoVRService==null){
            brisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();
        }
        if (brisatoVRService != null) {
            if(brisatoVRService.getNVRSensor()!=null){
                NVRSensorListener sensorListener=brisatoVRService.getNVRSensor().getNVRSensorListener();
                if(sensorListener!=null){
                    sensorListener.onHeadRotation(rotationMatrix);
                }
            }
        }
    }

    @Override
    public void notifyPositionData(float x, float y, float z) {
        if (mBrisato6DOFListenerList.size() == 0) {
            return;
        }
        float[] position = new float[3];
        position[0] = x;
        position[1] = y;
        position[2] = z;
        // Iterating a copy lets a listener register or unregister during its callback without
        // disturbing the loop; all listeners receive the same position array.
        ArrayList<IBrisato6DOFListener> copyListenerList = new ArrayList<IBrisato6DOFListener>(mBrisato6DOFListenerList);
        Iterator<IBrisato6DOFListener> iterator = copyListenerList.iterator();
        while (iterator.hasNext()) {
            IBrisato6DOFListener listener = iterator.next();
            listener.onHeadPosition(position);
        }
    }

    @Override
    public void onValsaTraService(boolean isReady) {
        Log.d("ccc","6dof.onValsaTraService_" + isReady );

        // When ready, MODE_ROTATION is set first and then replaced by onValsaTraDevice: connected
        // gives a position mode, otherwise MODE_NONE.
        if (!isReady) {
            setModeType(MODE_NONE);
            /**纠正 **/
            ValsaTraManager.getInstance().updateTm2Status(false);

        } else {
            setModeType(MODE_ROTATION);
            if (mValsaTraService.isValsaTraConn()) {
                onValsaTraDevice(1, 1);
            }else {
                onValsaTraDevice(2, 1);
            }
        }
        // Readiness is kept both as 1 or 0 and as a boolean before the listeners are told.
        onServiceReady = isReady ? 1 : 0;
        serviceConnected = isReady;
        if (mServiceErrorListener != null) {
            // Each service listener is told in list order, with TYPE.SIX_DOF marking the source.
            for (int i = 0; i < mServiceErrorListener.size(); i++) {
                mServiceErrorListener.get(i).onServiceReady(BrisatoService.TYPE.SIX_DOF,isReady);
            }
        }
    }

    @Override
    boolean readyToInit() {
        // Handler, feature and listener are all set before onStart so they are in place for the
        // callbacks that follow; the connection flag stays false until onValsaTraDevice reports.
        mValsaTraService = ValsaTra.getValsaTraService(getContext());
        mValsaTraService.setMainHandler(new Handler(getContext().getMainLooper()));
        mValsaTraService.setFeature(feature);
        mValsaTraService.setValsaTraListener(this);
        mValsaTraService.onStart();
        extDeviceConnected = false;
        return true;
    }

    @Override
    protected void stopService() {
        // The base class stops first, then the ValsaTra service is paused.
        super.stopService();
        stop();
    }

    @Override
    void readyToExit() {
        // Pauses the service, then destroy stops it and empties the listener list.
        stop();
        destroy();

    }
}
