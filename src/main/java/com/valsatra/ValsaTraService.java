/*
 * Declares what a six-DoF client offers: lifecycle calls, state queries, polling for the latest
 * event, and a listener for pushed device, event and service-ready notifications.
 */
package com.valsatra;

import android.os.Handler;

/**
 * Client of the remote six-DoF service. ValsaTraServiceImpl invokes the listener methods on the
 * main thread.
 */
public interface ValsaTraService {
    public interface OnValsaTraListener {
        void onValsaTraDevice(int state, int type);

        void onValsaTraEvent(int type, ValsaTraEvent event);

        void onValsaTraService(boolean ready);
    }

    /**
     * Polls the service's latest event; null when there is none.
     */
    ValsaTraEvent getValsaTraEvent();

    boolean isEnable();

    boolean isRotationEnable();

    boolean isValsaTraConn();

    void onStart();

    void onStop();

    /**
     * Blocks events but keeps the binding.
     */
    void onPause();

    void onResume();

    void reset();

    void setFeature(int feature);

    void setMainHandler(Handler mainHandler);

    void setValsaTraListener(OnValsaTraListener valsaTraListener);
}
