package com.brisato.service;

import android.content.Context;

import ralvaren.gesture.sdk.GestureEvent2;
import ralvaren.gesture.sdk.HoverEvent;

/**
 * 
 * <b>概述</b><br>
 * BrisatoGestureService <br>
 * <b>功能</b><br>
 * 提供手势操作相关接口<br>
 */
public abstract class BrisatoGestureService extends BrisatoBaseVerifyService {

    /**
     * Returning true marks the event handled. BrisatoGestureProService only acts on that value from
     * the listener whose class is its manager listener.
     */
    public interface IBrisatoGestureListener {
        /**
         * 监听手势回调
         * 
         * @param event
         * @return true 表示事件已处理
         */
        public boolean onGestureEvent(GestureEvent2 event);

        /**
         * Hover回调
         * 
         * @param event
         * @return true 表示事件已处理
         */
        public boolean onHoverEvent(HoverEvent event);
    }

    public BrisatoGestureService(Context context) {
        super(context);
    }

    /**
     * Defaults for a service without a gesture backend: version -1, not enabled, and calls that do
     * nothing.
     */
    public int getVersion() { return -1;}

    public boolean isCameraGesture() { return false;}

    public boolean isEnable() { return false;}

    public void onPause() {}

    public void onResume() {}

    public void registerBrisatoGestureListener(IBrisatoGestureListener ngl) {}

    public void setEnableGesture(boolean enable) {}

    public void unregisterBrisatoGestureListener(IBrisatoGestureListener ngl) {}

}
