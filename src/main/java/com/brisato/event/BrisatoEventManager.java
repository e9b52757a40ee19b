/*
 * A single shared hub that keeps registered listeners and hands each event to every listener whose
 * receivedEventTypes holds the event's type or EVENT_ALL. The event's ThreadMode decides the
 * delivery thread. POSTING runs the listener on the caller's thread, ASYNC starts a new thread for
 * each matching listener, and MAIN runs it on the Android main looper through a Handler made on
 * first need. Listeners sit in a CopyOnWriteArrayList, so registering or unregistering while a
 * dispatch is running leaves that loop's snapshot unchanged.
 */
package com.brisato.event;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class BrisatoEventManager {
    private CopyOnWriteArrayList<BrisatoEventListener>   eventListeners = new CopyOnWriteArrayList<>();
    private Handler                                     mainHandler;

    private BrisatoEventManager() {
    }

    /**
     * Holder-class idiom: the instance is made when getInstance first touches this class, and JVM
     * class initialisation makes that happen once.
     */
    private static class SingletonInstance {
        static BrisatoEventManager instance = new BrisatoEventManager();
    }

    public static BrisatoEventManager getInstance() {
        return SingletonInstance.instance;
    }

    public void dispatchEvent(BrisatoEvent event) {
        // Concurrent dispatchEvent calls run one at a time on this lock; register and unregister
        // do not take it and rely on the list's copy-on-write instead.
        synchronized (eventListeners) {
            for (BrisatoEventListener mBrisatoEventListener : eventListeners) {
                if(mBrisatoEventListener != null){
                    // The types are asked for again on every dispatch, so a listener may change
                    // its subscriptions between events. The array must be non-null, because
                    // Arrays.asList throws on a null array.
                    List<String> mEventTypes= Arrays.asList(mBrisatoEventListener.receivedEventTypes());
                    // Matching uses equals. A listener returning {"e_all"} gets every event, and
                    // one returning {"e_co"} gets only EVENT_CAMERA_OPEN.
                    if (mEventTypes.contains(event.getEventType()) || mEventTypes.contains(EVENT_ALL)) { //是否订阅了对应的事件类型
                        switch (event.getThreadMode()) {
                            case POSTING:
                                // Runs inline, so a slow listener delays the ones after it, and an
                                // exception ends the loop for the rest.
                                mBrisatoEventListener.handleEvent(event);
                                break;
                            case ASYNC:
                                // Each matching listener gets its own thread, so ASYNC listeners
                                // have no order among themselves or relative to the caller.
                                Thread mAsyncThread= new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBrisatoEventListener.handleEvent(event);
                                    }
                                });
                                mAsyncThread.setName("event_async_"+ TimeUnit.MINUTES);
                                mAsyncThread.start();
                                break;
                            case MAIN:
                                // On the main thread the listener runs at once; otherwise it is
                                // queued and runs after dispatchEvent has returned.
                                boolean isMainLooper= Looper.getMainLooper() == Looper.myLooper();
                                if (!isMainLooper) {
                                    if (mainHandler == null) {
                                        mainHandler = new Handler(Looper.getMainLooper());
                                    }
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBrisatoEventListener.handleEvent(event);
                                        }
                                    });
                                } else {
                                    mBrisatoEventListener.handleEvent(event);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public void registerEventListener(BrisatoEventListener listener) {
        if (listener == null) {
            return;
        }
        // The same listener registered twice is kept once, so it gets each event only once.
        if (eventListeners.contains(listener)) {
            return;
        }
        eventListeners.addIfAbsent(listener);
    }

    public void unregisterEventListener(BrisatoEventListener listener) {
        if (listener == null) {
            return;
        }
        // Removal matches by equals; an unregistered listener is ignored.
        if (eventListeners.contains(listener)) {
            eventListeners.remove(listener);
        }
    }

    //事件定义
    public static final String EVENT_CAMERA_PREVIEW_READY="e_cpr";//相机预览就绪
    public static final String EVENT_CAMERA_PREVIEW_STOP="e_cps";//相机预览关闭
    public static final String EVENT_CAMERA_OPEN="e_co";//相机打开
    public static final String EVENT_CAMERA_PREVIEW_SIZE_CHOOSEN="e_cpsc";//相机预览尺寸已经确定
    public static final String EVENT_CAMERA_REVIEW_SURFACETEXTURE_READY="e_cpsr";//相机预览需要SurfaceTexture
    public static final String EVENT_CAMERA_STARTED_PREVIEW_MARKER="e_cspm";//用于标记相机已经开始预览
    /**
     * Used as a wildcard in receivedEventTypes rather than as the type of a dispatched event.
     */
    public static final String EVENT_ALL ="e_all";//所有事件
    public static final String EVENT_SYNC_BUFFER_READ="e_sbr";
    public static final String EVENT_CALL_BACK_PERMISSIONS="cc_prst";
    public static final String EVENT_REQUEST_PERMISSIONS="e_rps";

    public static final String EVENT_VOLUME_UP="e_vp"; //音量增加
    public static final String EVENT_VOLUME_DOWN="e_vd"; //音量减少

}
