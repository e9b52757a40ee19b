/*
 * Gives Java static access to the native SLAM tracker's setup, camera-frame input, pose queries,
 * marker queries and parameters, and caches the two eye projection matrices read at setup. A
 * caller initialises with initSlam or initSlamWithArray, which fill the cached projections only on
 * success. It then feeds camera frames, pauses or resumes the tracker, and reads rotation,
 * position and marker transforms into arrays it supplies.
 */
package com.brisato.lib.vr.sensor;

import android.content.Context;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;

import java.util.Arrays;

/**
 * Static wrapper over the native SLAM library. Each call first compares BrisatoVR.getSdkVersion()
 * with the version that added the native entry point. If the version is older, the call logs an
 * error and returns a fallback (nothing, false, null or -512) instead of calling into native code.
 */
public class BrisatoSLAMInterface {
    private static native void onRevCameraFrame(byte[] frame);
    private static native void onRevDualCameraFrame(int index,byte[] frame);
    private static native boolean initSlamLib(Context context, int frameWidth, int frameHeight, int cameraId);
    private static native int  initSlamLib2(Context context,int[] ints);
    private static native void onResume();
    private static native void onPause();
    private static native void getRotAndPos(float[] rotation,float[] position);
    private static native int getRotAndPos2(float[] rotL1,float[] posL1,float[] rotR2,float[] posR2);
    private static native float[] getProjectionMatrix();
    private static native float[] getProjectionMatrix(int eye);
    private static native void queryMarkerTransformation(float[] matrix);
    private static native void queryMarkerTransformation(int markerId,float[] matrix);
    private static native String getMarkerParamters(String key);
    private static native void setMarkerParamters(String key,String value);
    private static native void nativeSetSLAMParameterI(int key,int value);
    private static native int nativeGetSLAMParameterI(int key);


    public static void setSlamParameterI(int key, int value){
        // Version 284 gates the integer parameter calls, as it does initSlamWithArray and
        // getRotationAndPosition2.
        if(BrisatoVR.getSdkVersion() < 284) {
            Log.e("ccc", ">>>>>> BrisatoSLAMInterface setParameterI failed, because so version is lower than 284, must update system firmware !!!");
            return;
        }
        nativeSetSLAMParameterI(key,value);
    }

    public static int getSlamParameterI(int key){
        if(BrisatoVR.getSdkVersion() < 284) {
            Log.e("ccc", ">>>>>> BrisatoSLAMInterface getParameterI failed, because so version is lower than 284, must update system firmware !!!");
            return -512;
        }
        return nativeGetSLAMParameterI(key);
    }
    public static void cameraFrame(byte[] frame){

        if(BrisatoVR.getSdkVersion() < 228){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface cameraFrame failed, because so version is lower than 228, must update system firmware !!!");
            return;
        }
        onRevCameraFrame(frame);
    }
    public static void dualCameraFrame(int index ,byte[] frame){

        // Dual-camera frames need version 287, higher than the 228 that single frames need.
        if(BrisatoVR.getSdkVersion() < 287){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface cameraFrame2 failed, because so version is lower than 287, must update system firmware !!!");
            return;
        }
        onRevDualCameraFrame(index,frame);
    }

    public static boolean initSlam(Context context, int frameWidth, int frameHeight, int cameraId){

        if(BrisatoVR.getSdkVersion() < 228){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface load failed, because so version is lower than 228, must update system firmware !!!");
            return false;
        }
        // Projections are read only after a true result, so a failed init leaves any earlier
        // cached matrices in place.
        boolean res = initSlamLib(context,frameWidth,frameHeight,cameraId);
        Log.d("ccc","initSlamLib res = " + res);

        if(res){
            // Below version 230 only one projection is read, and both eyes share that array. From
            // 230 on, each eye is queried by index, 0 for left and 1 for right.
            if(BrisatoVR.getSdkVersion() < 230){
                leftProjection = getProjectionMatrix();
                rightProjection = leftProjection;
            }else {
                leftProjection = getProjectionMatrix(0);
                rightProjection = getProjectionMatrix(1);
            }
        }

        return res;
    }


    public static boolean initSlamWithArray(Context context, int[] params){
        if(BrisatoVR.getSdkVersion() < 284){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface doInit2 failed, because so version is lower than 284, must update system firmware !!!");
            return false;
        }
        // The native init returns an int status where 0 means success. Any other value returns
        // false and skips the projection reads.
        int res = initSlamLib2(context,params);
        Log.d("ccc","initSlamLib res = " + res);

        if(res == 0){
            if(BrisatoVR.getSdkVersion() < 230){
                leftProjection = getProjectionMatrix();
                rightProjection = leftProjection;
            }else {
                leftProjection = getProjectionMatrix(0);
                rightProjection = getProjectionMatrix(1);
            }
        }

        return res == 0;
    }


    public static void resume(){
        if(BrisatoVR.getSdkVersion() < 228){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface cameraFrame failed, because so version is lower than 228, must update system firmware !!!");
            return;
        }
        onResume();
    }
    public static void pause(){
        if(BrisatoVR.getSdkVersion() < 228){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface cameraFrame failed, because so version is lower than 228, must update system firmware !!!");
            return;
        }
        onPause();
    }
    /**
     * Filled by the init methods and null until one succeeds. Left and right may be the same
     * array.
     */
    private static float[] leftProjection;
    private static float[] rightProjection;

    public static void getRotationAndPosition(float[] rotation,float[] position){
        if(BrisatoVR.getSdkVersion() < 228){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface getRotationAndPosition failed, because so version is lower than 228, must update system firmware !!!");
            return;
        }
        // Native code writes into the caller's arrays; on an old version they are left untouched.
        getRotAndPos(rotation,position);
    }

    public static void getRotationAndPosition2(float[] rotL1,float[] posL1,float[] rotR2,float[] posR2){
        if(BrisatoVR.getSdkVersion() < 284){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface getRotationAndPosition2 failed, because so version is lower than 284, must update system firmware !!!");
            return;
        }
        // The int status from the native call is discarded, so callers get no success signal from
        // this method.
        getRotAndPos2(rotL1,posL1,rotR2,posR2);
    }

    public static float[] getLeftProjection(){
        if(leftProjection == null){
            return null;
        }

        // Returns a 16-element copy, so changes by the caller do not reach the cached matrix.
        return Arrays.copyOf(leftProjection,16);
    }
    public static float[] getProjection(int eye){
        // Only the left matrix is checked, because both are set together on success. Any eye other
        // than 0 gets the right matrix; for example, eye 1 and eye 5 both return it.
        if(leftProjection == null){
            return null;
        }
        return Arrays.copyOf(eye == 0 ?leftProjection: rightProjection,16);
    }
    public static void getMarkerTransformation(int markerId,float[] transformation){
        if(BrisatoVR.getSdkVersion() < 228){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface getMarkerModelMatrix failed, because so version is lower than 228, must update system firmware !!!");
            return ;
        }
        // A negative id uses the native overload that takes no id, while 0 and above query that
        // marker.
        if(markerId >= 0) queryMarkerTransformation(markerId,transformation);
        else queryMarkerTransformation(transformation);
    }
    public static void setParameters(String key,String value){
        // The string parameter calls need version 229 and go through the marker-parameter natives.
        if(BrisatoVR.getSdkVersion() < 229){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface setParameters failed, because so version is lower than 229, must update system firmware !!!");
            return;
        }
        setMarkerParamters(key,value);
    }
    public static String getParameters(String key){
        if(BrisatoVR.getSdkVersion() < 229){
            Log.e("ccc",">>>>>> BrisatoSLAMInterface getParameters failed, because so version is lower than 229, must update system firmware !!!");
            return null;
        }
        return getMarkerParamters(key);
    }
}
