/*
 * Reads head orientation from an external data-provider service through Android service binding
 * and turns it into rotation matrices for an NVRSensorListener. start binds to the service.
 * onServiceConnected then registers the callback object and asks for permission with an MD5 key
 * built from the context. A granted pushPermission posts a runnable that polls getQuaternion on
 * the main looper, waiting 16 ms after each pass. Each sample is reordered and converted to Euler
 * angles, then re-based so the yaw captured at the first sample or after reset reads as zero, and
 * converted back into a 4x4 matrix. stop unregisters, unbinds and ends the loop through
 * hasDestoryed.
 */
package com.brisato.lib.vr.sensor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.aldero.dataprovider.IService;
import com.aldero.dataprovider.IServiceCallback;
import com.aldero.dataprovider.Quaternion;
import com.aldero.utils.Md5Util;
import com.brisato.lib.vr.BrisatoVR;

public final class AlderoSensor extends NVRSensor{

    private Context mContext;
    /**
     * Set by stop and cleared by start. The polling loop only re-posts itself while this is false,
     * and stop returns early while it is true.
     */
    private boolean hasDestoryed;
    /**
     * True only after a successful bindService with no unbind since, so stop unbinds at most once
     * per start.
     */
    private boolean bound;
    private final String servicePackage = "com.aldero.dataprovider";
    private final String serviceAction = "com.aldero.dataprovider.IService";
    /**
     * Created on the context's main looper in start. The permission callback and the loop itself
     * both post mRunable here, so polling runs on the main thread.
     */
    private Handler mHandler;
    private Runnable mRunable ;

    @Override
    public final void reset() {
        // Only flags the request. The next polling pass that gets a sample takes its yaw as the
        // new baseline and clears the flag.
        resetPending = true;
    }

    @Override
    public final void start(Context context, int trackingType, NVRSensorListener listener) {
        resetPending = false;
        hasDestoryed = false;
        this.listener = listener;
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
        Intent intent = new Intent("com.aldero.dataprovider.IService");
        intent.setPackage("com.aldero.dataprovider");
        // The connection result arrives later in serviceConnection, not here. BIND_AUTO_CREATE
        // lets the system create the provider service if it is not already running.
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // A failed bind (no provider answers) leaves the sensor not started.
        this.trackingType = bound ? trackingType : -1;
        Log.d("ccc","Aldero Sensor start");

    }

    @Override
    public final void stop() {
        // A second stop with no start in between does nothing.
        if(hasDestoryed)return;
        Log.d("ccc","Aldero Sensor stop " + (serviceConnection == null) );
        if (service != null) {
            try {
                // Unregisters while the binder is still bound. If this throws, service stays set,
                // but the unbind below still runs.
                service.unregisterCallback(serviceCallback);
                service = null;
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e("ccc",e.getLocalizedMessage());
            }
        }

        if (bound) {
            mContext.unbindService(serviceConnection);
            bound = false;
        }
        resetPending = false;
        // Makes isStarted report false.
        trackingType = -1;
        hasDestoryed = true;

        if(mHandler != null){
            // Drops a pass that is already queued on the handler. A later pass would not re-post
            // anyway, because hasDestoryed is now true.
            mHandler.removeCallbacks(mRunable);
        }

    }



    @Override
    public final boolean hasRotationMode() {
        return true;
    }

    public AlderoSensor(BrisatoVR.SensorType dataSource) {
        super(dataSource);
        // The polling loop posts itself back to the handler after every pass, so it keeps running
        // until hasDestoryed becomes true or the service is gone.
        mRunable = new Runnable() {
            @Override
            public void run() {
                // A reconnect restarts the loop through pushPermission.
                if (service == null) {
                    return;
                }
                try {
                    // Binder call to the provider. A null result skips the rest of this pass, but
                    // the loop still re-posts.
                    Quaternion quaternion = service.getQuaternion();
                    if(quaternion != null){
                        float[] data = quaternion.getValue();
                        float[] quaternions = new float[4];
                        // Reorders and sign-flips the provider's components: data[0] lands at
                        // index 3, the w slot that getRotationMatrixFromVector reads from a
                        // four-element vector, and the x and z parts are negated.
                        quaternions[0] = -data[2];
                        quaternions[1] = data[3];
                        quaternions[2] = -data[1];
                        quaternions[3] = data[0];
                        float[] euler = new float[3];
                        // euler receives roll, yaw and pitch in radians at indices 0, 1 and 2.
                        getEulerAngles(euler,quaternions);

                        //init
                        if(initialYaw == -1){
                            // A value of -1 means no baseline has been taken yet, so the first
                            // sample's yaw becomes the zero heading.
                            initialYaw = euler[1];
                            Log.d("ccc","machineInitYaw = " + Math.toDegrees(initialYaw) + "," + euler[1]);
                        }
                        //重置
                        if(resetPending){

                            initialYaw = euler[1];
                            resetPending = false;
                            Log.d("ccc","reset="+initialYaw+",euler="+euler[1]);
                        }

                        //补偿算法
                        if(initialYaw >= 0 && euler[1] - initialYaw <= -Math.PI){
                            // Keeps the yaw difference within one turn when atan2 wraps at ±π.
                            // Example: with baseline 3.0 and sample -3.0 the difference is -6.0,
                            // so the sample becomes -3.0 + 2π ≈ 3.283 and the re-based yaw is
                            // about 0.283 rad.
                            euler[1] = (float) (euler[1] + 2 * Math.PI);
                        }else if(initialYaw <  0 && euler[1] - initialYaw >= Math.PI){
                            // Mirrored case for a negative baseline: with baseline -3.0 and sample
                            // 3.0, the sample becomes 3.0 - 2π ≈ -3.283, which re-bases to about
                            // -0.283.
                            euler[1] = (float) (euler[1] - 2 * Math.PI);
                        }


                        // Only yaw is re-based; roll and pitch pass through unchanged.
                        euler[1] -= initialYaw;
                        // Overwrites quaternions in place, keeping the same x, y, z, w order.
                        getQuaternionFromEuler(quaternions, euler);

                        float[] matrix = new float[16];
                        // A four-element input is read as x, y, z, w, and the 16-element output
                        // receives a 4x4 rotation matrix.
                        SensorManager.getRotationMatrixFromVector(matrix, quaternions);
                        if(listener != null){
                            listener.onHeadRotation(matrix);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e("ccc","getQuaternion failed : " + e.getLocalizedMessage());
                }
                // Re-posting only while not stopped is what ends the loop after stop.
                if(!hasDestoryed){
                    mHandler.postDelayed(mRunable, 16);
                }
            }
        };
        Log.d("ccc","Aldero Sensor Init");
    }

    /**
     * Writes into quaternion the rotation given by euler, which holds radians in the order roll,
     * yaw, pitch. This is the same layout that getEulerAngles produces.
     */
    public static void  getQuaternionFromEuler(float[] quaternion,float[] euler){
        //get args
        double cosyaw = Math.cos(euler[1] / 2);
        double cospitch = Math.cos(euler[2] / 2);
        double cosroll = Math.cos(euler[0] / 2);

        double sinyaw = Math.sin(euler[1] / 2);
        double sinpitch = Math.sin(euler[2] / 2);
        double sinroll = Math.sin(euler[0] / 2);
        // Builds each component from products of half-angle sines and cosines. w goes to index 3,
        // which is the layout getEulerAngles reads.
        quaternion[0] =  (float) (sinyaw * sinpitch * cosroll + cosyaw * cospitch * sinroll);
        quaternion[1] = (float) (sinyaw * cospitch * cosroll + cosyaw * sinpitch * sinroll);
        quaternion[2] = (float) (cosyaw * sinpitch * cosroll - sinyaw * cospitch * sinroll);
        quaternion[3] = (float) (cosyaw * cospitch * cosroll - sinyaw * sinpitch * sinroll);
    }

    public static void getEulerAngles(float[] euler, float[] quaternion) {
        float mSqX1 = quaternion[0] * quaternion[0];
        float mSqY1 = quaternion[1] * quaternion[1];
        float mSqZ1 = quaternion[2] * quaternion[2];
        // Yaw and roll come from atan2 and lie in -π..π; pitch comes from asin and lies in
        // -π/2..π/2.
        float mYaw = (float) Math.atan2(2.0F * (quaternion[1] * quaternion[3] - quaternion[0] * quaternion[2]), 1.0F - 2.0F * (mSqY1 + mSqZ1));
        float mPitch = (float) Math.asin(2.0F * (quaternion[0] * quaternion[1] + quaternion[2] * quaternion[3]));
        float mRoll = (float) Math.atan2(2.0F * (quaternion[0] * quaternion[3] - quaternion[1] * quaternion[2]), 1.0F - 2.0F * (mSqX1 + mSqZ1));
        euler[0] = mRoll;
        euler[1] = mYaw;
        euler[2] = mPitch;
    }
    //与服务端通信的接口类对象
    private IService service = null;
    /**
     * Heading baseline in radians, where -1 means not yet captured. Neither start nor stop clears
     * it.
     */
    private float initialYaw = -1;
    /**
     * Set by reset and consumed by the next polling pass that gets a sample. start and stop both
     * clear it.
     */
    private boolean resetPending = false;
    //服务端回调的接口类对象
    private IServiceCallback serviceCallback = new IServiceCallback.Stub(){

        // The key, touch, text, switch and problem pushes are accepted and ignored; only
        // pushPermission affects this sensor.
        @Override
        public void pushKeyEvent(int keyCode, int state) throws RemoteException {
        }

        @Override
        public void pushTouchEvent(int touchState, int echo, int x, int y) throws RemoteException {
        }

        @Override
        public void pushString(String str) throws RemoteException {
        }

        @Override
        public void pushLogicSwitchEvent(int sleepEnable) throws RemoteException {
        }

        @Override
        public void pushProblem(int problem) throws RemoteException {
        }

        @Override
        public void pushPermission(boolean ok) throws RemoteException {
            // Binder callbacks arrive on a binder thread, so a granted permission starts the loop
            // by posting to the main-looper handler rather than running it here.
            if (ok) {
                //请求权限成功
                mHandler.post(mRunable);
            }else{
                Log.d("ccc","pushPermission:hasPermission=false");
            }
        }

    };

    /**
     * 注册回调
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface wraps the binder in a proxy for the remote service.
            service = IService.Stub.asInterface(binder);
            Log.d("ccc","mOtgService == null --> " + (service == null));
            if (service != null) {
                try {
                    // Unregistering first means a repeated connection does not stack this callback
                    // on top of an earlier registration.
                    service.unregisterCallback(serviceCallback);
                    service.registerCallback(serviceCallback);
                    String key = Md5Util.getMd5String(mContext);
                    // The provider answers through pushPermission on serviceCallback, and a grant
                    // there is what starts polling.
                    service.permissionObtain(key);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e("ccc", e.getLocalizedMessage());
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (service != null) {
                // With service cleared, the next polling pass returns without re-posting.
                service = null;
            }
        }
    };
}
