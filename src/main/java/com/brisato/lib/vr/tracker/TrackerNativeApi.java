/*
 * A tracker whose tracking state lives in an NVRNativeApi object, installed statically through
 * setNVRNativeApi and shared by every instance. It forwards reset, lock and unlock to that object
 * only when one is set. The rotation matrix is always zeros, and getHeadInfo returns the HeadInfo
 * without updating it.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;

import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.engine.NVRNativeApi;

public class TrackerNativeApi extends BaseTracker {
    /**
     * Static, so one object serves all instances; it is null until setNVRNativeApi is called, and
     * until then the forwarding methods do nothing.
     */
    private static NVRNativeApi nvrNativeApi;

    public TrackerNativeApi(Context context, int algType, Platform platform) {
        super(context);
        context.getApplicationContext();
    }



    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public float[] getCurrentRotationMatrix(long timeStamp) {
        return new float[16];
    }



    @Override
    public HeadInfo getHeadInfo() {
        return getHeadInfo(0);
    }

    @Override
    public HeadInfo getHeadInfo(long frameTimeNanos) {
        if(headInfo == null)
            headInfo = new HeadInfo();


        return headInfo;
    }

    @Override
    public void reset() {
        if(nvrNativeApi != null){
            nvrNativeApi.resetTracker();
        }

    }

    @Override
    public void startTracker() {
        super.startTracker();

    }

    @Override
    public void stopTracker() {
        super.stopTracker();

    }

    /**
     * These overrides replace the base locking, so the locked flag and the delayed stop checks are
     * never used here.
     */
    @Override
    public void lockTracker() {
        if(nvrNativeApi != null){
            nvrNativeApi.lockTracker();
        }
    }

    @Override
    public void unlockTracker() {
        if(nvrNativeApi != null){
            nvrNativeApi.unlockTracker();
        }
    }

    public static void setNVRNativeApi(NVRNativeApi nVRNativeApi) {
        nvrNativeApi = nVRNativeApi;
    }

}
