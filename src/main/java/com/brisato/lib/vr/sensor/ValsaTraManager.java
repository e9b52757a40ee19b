/*
 * Decides one six-DoF mode and type for the process and pushes them to the VR service as integer
 * key values. initialize() reads the mode and type from manifest metadata or system parameters;
 * when it finds a mode it sets the source to 0, which turns every later updateTm2Status() call
 * into a no-op. Otherwise updateTm2Status() chooses the mode from hasTm2 and from the
 * "nvr.tw.mode" flag that initialize() reads, so initialize() is expected to run first.
 * pushPositionData() relays positions to the six-DoF service only while the mode is 0.
 */
package com.brisato.lib.vr.sensor;

import android.content.Context;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.TrackerMode;
import com.brisato.service.Brisato6DOFService;
import com.brisato.service.BrisatoCameraDevice;
import com.brisato.service.BrisatoCameraService;
import com.brisato.service.BrisatoService;

public class ValsaTraManager {

    /**
     * 默认6DoF模式
     */
    private int valsaTraMode = -1;
    /**
     * Sent to key 66; stays 0 unless the manifest, a system parameter or the Qualcomm branch of
     * updateTm2Status() sets it.
     */
    private int valsaTraType = 0;

    /**
     * 六轴来源, 0: manifest默认值, 1:tm2设置，-1: 自适应
     */
    private int sixModeSource = -1;
    private Context mContext;
    private Brisato6DOFService brisato6DOFService;
    private BrisatoVRService mBrisatoVRService;
    private BrisatoCameraDevice cameraDevice;

    /**
     * 是否是高通SDK
     */
    private boolean qualcommSdk = false;

    private BrisatoCameraService cameraService;
    /**
     * volatile lets the unlocked null check in getInstance() see a fully constructed object.
     */
    private volatile static ValsaTraManager instance;

    private ValsaTraManager() {
    }

    public static ValsaTraManager getInstance() {
        if (instance == null) {
            synchronized (ValsaTraManager.class) {
                if (instance == null) {
                    instance = new ValsaTraManager();
                }
            }
        }
        return instance;
    }

    private void logConfig(){
        StringBuilder sb = new StringBuilder();
        sb.append(">>>>>>>>> Six Dof Config Begin\n");
        sb.append("valsaTraMode=").append(valsaTraMode).append("\n");
        sb.append("valsaTraType=").append(valsaTraType).append("\n");
        sb.append("sixModeSource=").append(sixModeSource).append("\n");
        sb.append("qualcommSDK=").append(qualcommSdk).append("\n");
        sb.append(">>>>>>>>> Six Dof Config End ");
        Log.d("ccc", sb.toString());
    }

    /**
     * destroy() does not reset the mode, type or six-DoF service, but dropping the instance means
     * the next getInstance() builds a new manager with default fields.
     */
    public static void clear() {
        if (instance != null) {
            instance.destroy();
        }
        instance = null;
    }

    /**
     * 设置trackback数据
     */
    public final void pushPositionData(float x, float y, float z) {
        if (valsaTraMode == 0) {
            if (brisato6DOFService != null) {
                brisato6DOFService.notifyPositionData(x, y, z);
            }
        }
    }

    /**
     * 销毁资源
     */
    private void destroy() {
        Log.d("ccc", "BrisatoValsaTraManager->destroy");
        sixModeSource = -1;
        mBrisatoVRService = null;
        cameraDevice = null;
        cameraService = null;
        mContext = null;
    }

    public final void initialize(BrisatoVRService pBrisatoVRService, Context pContext) {
        mContext = pContext;
        // A missing property defaults to "0", so qualcommSdk is true only when the value is
        // exactly "1".
        qualcommSdk =  "1".equals(BrisatoVR.getSystemProperty("nvr.tw.mode","0"));
        Log.d("ccc", "nvr.tw.mode: " + BrisatoVR.getSystemProperty("nvr.tw.mode","0") + ", qualcomm sdk." + qualcommSdk);
        brisato6DOFService = (Brisato6DOFService) BrisatoService.getBrisatoService(BrisatoService.TYPE.SIX_DOF, mContext);
        String s6DOF = BrisatoVR.getSystemParameters("six_dof_mode");
        String s6DOFType = BrisatoVR.getSystemParameters("six_dof_type");
        String manifest6Dof = BrisatoVR.getMetaData(mContext, "BRISATO_SIX_DOF_MODE");
        String manifest6Type = BrisatoVR.getMetaData(mContext, "BRISATO_SIX_DOF_TYPE");

        // manifest > 系统参数 > 默认值 优先级
        if (manifest6Dof != null) {
            // Integer.valueOf throws NumberFormatException on a non-numeric value. Example:
            // manifest "1" with system parameter "0" gives mode 1; with neither present the mode
            // stays -1.
            valsaTraMode = Integer.valueOf(manifest6Dof);
        } else if (s6DOF != null) {
            valsaTraMode = Integer.valueOf(s6DOF);
        }

        if (manifest6Type != null) {
            valsaTraType = Integer.valueOf(manifest6Type);
        } else if (s6DOFType != null) {
            valsaTraType = Integer.valueOf(s6DOFType);
        }

        // Stored before the check so updateTm2Status() can reuse this service instead of looking
        // one up.
        mBrisatoVRService = pBrisatoVRService;

        // Only a configured mode reaches here. Setting source 0 locks out updateTm2Status().
        // pBrisatoVRService must be non-null on this path.
        if (valsaTraMode != -1) {
            sixModeSource = 0;
            mBrisatoVRService.setIntKeyValue(66, valsaTraType);
            mBrisatoVRService.setIntKeyValue(79, valsaTraMode);
            // Keys 41 and 56 are zeroed for type 1 whatever the mode; position tracking is
            // switched on only when the mode is also 1.
            if (valsaTraType == 1) {
                mBrisatoVRService.setIntKeyValue(41, 0);
                mBrisatoVRService.setIntKeyValue(56, 0);
                if (1 == valsaTraMode) {
                    mBrisatoVRService.setTrackingMode(TrackerMode.POSITION);
                }
            }
            logConfig();
        }
    }

    /**
     * 设置trackback数据
     */
    public final void forwardPositionData(float x, float y, float z) {
        // Unlike pushPositionData(), this forwards regardless of valsaTraMode.
        if (brisato6DOFService != null) {
            brisato6DOFService.notifyPositionData(x, y, z);
        }
    }

    public final void updateTm2Status(boolean hasTm2) {
        Log.d("ccc", "notifyTM2Status->" + hasTm2 + "," + valsaTraMode + "," + sixModeSource);
        // Runs only when initialize() found no configured mode. Because it sets the source to 1,
        // not 0, it can run again on each status change, and each run restarts from mode -1.
        if (sixModeSource != 0) {

            valsaTraMode = -1;

            Log.i("ccc", "autoCheck6DofMode: " + hasTm2 + " ,using Qualcomm: " + qualcommSdk);
            if (hasTm2) {
                // Mode 0 is the only mode in which pushPositionData() forwards data. valsaTraType
                // keeps its earlier value.
                valsaTraMode = 0;
            }
            else if (qualcommSdk) {
                // Example: hasTm2 false with nvr.tw.mode "1" gives mode 1, type 1 and key 66 set
                // to 1; the service is looked up only if initialize() did not supply one.
                valsaTraMode = 1;
                valsaTraType = 1;
                if (mBrisatoVRService == null){
                    mBrisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();
                }
                if (mBrisatoVRService == null){
                    Log.e("ccc", "[Warning] brisatoVRService_1 is null !!!");
                }
            } else {
                // The mode stays -1 here, so pushPositionData() drops all data.
                Log.w("ccc", "[Warning] ValsaTra Mode is null !!!");
            }

            // Key 66 is rewritten in every branch, even when the mode ended at -1; key 79 is never
            // sent from this method.
            if (mBrisatoVRService != null){
                mBrisatoVRService.setIntKeyValue(66, valsaTraType);
            } else {
                Log.w("ccc", "Warning brisatoVRService_-2 is null, setIntKeyValue failed !!!");
            }

            sixModeSource = 1;
            logConfig();
        }
    }
}
