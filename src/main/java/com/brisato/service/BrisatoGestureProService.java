/*
 * Connects the gesture SDK's GestureService to the app's listener model. readyToInit creates the
 * SDK service once, sets this object as its listener and starts it. readyToExit stops the service
 * and drops it, after which the public getters fall back to -1 or false and the control calls do
 * nothing. Gesture and hover events go first to a single manager listener, chosen by its class
 * name; only if it does not claim the event do they go to the other registered listeners in order.
 * onServiceReady records readiness and forwards it to the service error listeners as TYPE.GESTURE.
 */
package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ralvaren.gesture.sdk.Gesture;
import ralvaren.gesture.sdk.GestureEvent2;
import ralvaren.gesture.sdk.GestureService;
import ralvaren.gesture.sdk.HoverEvent;

/**
 * <b>概述</b><br>
 * BrisatoGestureProService 手势服务类<br>
 * <b>功能</b><br>
 * 作为公有类，提供给外部更简易的手势操作集合<br>
 */
public class BrisatoGestureProService extends BrisatoGestureService implements GestureService.OnGestureListener {

    private GestureService mGestureService; // - 手势服务

    /**
     * Class name that marks a listener as the manager listener; such a listener is kept in its own
     * field, not in the list.
     */
    private static final String XENGINE_NAME = "x.core.manager.ControlManager";
    private IBrisatoGestureListener gestureManagerListener;
    /**
     * Created on the first registration of a non-manager listener; a copy-on-write list lets
     * dispatch iterate it while listeners are added or removed.
     */
    private List<IBrisatoGestureListener> mBrisatoGestureListeners;

    public BrisatoGestureProService(Context context) {
        super(context);
        BrisatoPayService.getInstance();
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getGesturePluginId();
    }

    /**
     * 获得手势的版本号
     * 
     * @return
     */
    @Override
    public int getVersion() {
        if (mGestureService != null) {
            return mGestureService.getVersion();
        }
        return -1;
    }

    /**
     * 判断手势是否是相机手势
     * 
     * @return
     */
    @Override
    public boolean isCameraGesture() {
        if (mGestureService != null) {
            return mGestureService.isCameraGesture();
        }
        return false;
    }

    @Override
    public boolean isEnable() {
        if (mGestureService != null) {
            return mGestureService.isServiceEnable();
        }
        return false;
    }

    @Override
    public void onGestureEvent(GestureEvent2 event) {
        // A true result from the manager listener consumes the event and skips every other
        // listener; the other listeners' results are ignored.
        if (gestureManagerListener != null && gestureManagerListener.onGestureEvent(event)) {
            return;
        }
        if (mBrisatoGestureListeners != null) {
            for (IBrisatoGestureListener l : mBrisatoGestureListeners) {
                l.onGestureEvent(event);
            }
        }
    }

    @Override
    public void onHoverEvent(HoverEvent event) {
        if (gestureManagerListener != null && gestureManagerListener.onHoverEvent(event)) {
            return;
        }
        if (mBrisatoGestureListeners != null) {
            for (IBrisatoGestureListener l : mBrisatoGestureListeners) {
                l.onHoverEvent(event);
            }
        }
    }

    @Override
    public void onPause() {
        if (mGestureService != null) {
            mGestureService.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mGestureService != null) {
            mGestureService.onResume();
        }
    }

    @Override
    public void onServiceReady(boolean isReady) {
        // serviceConnected and onServiceReady are superclass fields; the int form is 1 for ready
        // and 0 otherwise.
        serviceConnected = isReady;
        onServiceReady = (isReady) ? 1 : 0;
        if (mServiceErrorListener != null) {
            for (int i = 0; i < mServiceErrorListener.size(); i++) {
                mServiceErrorListener.get(i).onServiceReady(TYPE.GESTURE, isReady);
            }
        }
    }

    @Override
    void readyToExit() {
        if (mGestureService != null) {
            mGestureService.onStop();
            // Cleared so that the next readyToInit creates a fresh SDK service.
            mGestureService = null;
        }
    }

    @Override
    boolean readyToInit() {
        // Only the first call creates and starts the SDK service; later calls return true without
        // restarting it.
        if (mGestureService == null) {
            mGestureService = Gesture.getGestureService(getContext());
            mGestureService.setGestureListener(this); // 回调
            mGestureService.onStart();
        }
        return true;
    }

    /**
     * 注册手势监听
     * 
     * @param ngl
     */
    @Override
    public void registerBrisatoGestureListener(IBrisatoGestureListener ngl) {
        // Matching is on the exact runtime class name, so a subclass of that class goes into the
        // list instead; ngl must not be null here.
        if (ngl.getClass().getName().equals(XENGINE_NAME)) {
            // A later manager listener replaces an earlier one.
            this.gestureManagerListener = ngl;
        } else {
            if (mBrisatoGestureListeners == null) {
                mBrisatoGestureListeners = new CopyOnWriteArrayList<IBrisatoGestureListener>();
            }
            // A listener that is already present is not added a second time.
            if (!mBrisatoGestureListeners.contains(ngl)) {
                mBrisatoGestureListeners.add(ngl);
            }
        }
    }

    /**
     * 设置手势是否可用
     * 
     * @param enable
     *            true可用，false不可用
     */
    @Override
    public void setEnableGesture(boolean enable) {
        if (mGestureService != null) {
            mGestureService.enableGesture(enable);
        }
    }

    @Override
    protected void stopService() {
        super.stopService();
    }

    /**
     * 取消手势监听
     * 
     * @param ngl
     */
    @Override
    public void unregisterBrisatoGestureListener(IBrisatoGestureListener ngl) {
        // A null argument is ignored.
        if (ngl == null) {
            return;
        }
        // Unregistering any listener of the manager class clears the manager slot, even if a
        // different instance is the one held.
        if (ngl.getClass().getName().equals(XENGINE_NAME)) {
            gestureManagerListener = null;
        } else {
            if (mBrisatoGestureListeners != null) {
                mBrisatoGestureListeners.remove(ngl);
            }
        }
    }
}
