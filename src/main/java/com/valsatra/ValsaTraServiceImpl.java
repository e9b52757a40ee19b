/*
 * Binds to the first installed service that answers ValsaTra.SERVICE_NAME, registers one callback
 * stub with it, and wraps its remote calls. Callbacks arrive in the stub, are wrapped in small
 * runnables and posted to the UI thread, where they call the user listener. Every query first
 * checks mService and isEnable(). isEnable() needs both the connection flag, set once listener
 * registration succeeds, and the pause flag `enable`. Remote failures are logged and become
 * default results: null, false or -1.
 */
package com.valsatra;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ralvaren.valsatra.sdk.IValsaTraListener;
import ralvaren.valsatra.sdk.IValsaTraService;

/**
 * Client for the remote six-DoF service. onStart binds, onPause and onResume gate results, onStop
 * unregisters, unbinds and drops the listener and handler; a later onStart binds again.
 */
public class ValsaTraServiceImpl implements ValsaTraService {

    private Context mContext;
    private IValsaTraService mService;
    private ServiceConnectionImpl mServiceConnection;
    private OnValsaTraListener mOnValsaTraListener;
    /**
     * A single stub for the client's whole life, so the object unregistered in onStop is the same
     * one registered on connect.
     */
    private IValsaTraListenerStub mListener = new IValsaTraListenerStub();
    /**
     * Pause gate: onPause clears it, onResume sets it, and onStart sets it to the bindService
     * result.
     */
    private boolean enable = true;
    /**
     * Becomes true only after registerListener succeeds on a connected service; a disconnect
     * clears it.
     */
    private boolean isServiceEnable = false;
    private Handler mMainHandler;
    /**
     * Records whether bindService succeeded, so onStop calls unbindService only for a live
     * binding.
     */
    private boolean bindRes = false;
    /**
     * Not pushed to the service; the service reads it through the stub's getFeature.
     */
    private int feature = ValsaTra.Feature.FEATURE_ORIGIN;

    public ValsaTraServiceImpl(Context context) {
        mContext = context;
    }

    /**
     * Yields -1 when there is no service, when the client is paused, or when the remote call
     * fails; its only use is the version log line written on connect.
     */
    private int getVersion() {
        if (mService == null || !isEnable()) {
            return -1;
        }
        try {
            return mService.getVersion();
        } catch (RemoteException e) {
            Log.e("ValsaTra-SDK", "ValsaTraError: " + e.getMessage());
        }
        return -1;
    }

    /**
     * An Activity context runs the task on its own UI thread. Otherwise the task goes to the
     * handler from setMainHandler, and with neither the task is not run.
     */
    private void runOnUiThread(Runnable runnable) {
        if (mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(runnable);
            return;
        }
        if (mMainHandler != null) {
            mMainHandler.post(runnable);
        }
    }

    /**
     * Resolves services for the action and skips entries with no service class name. When
     * packageName is not null, only that package is kept. It returns an explicit intent for the
     * first match, with the package also stored in the "packageName" extra, or null when context
     * is null or nothing matches.
     */
    Intent getServiceIntent(Context context, String packageName, String serviceAction) {
        if (context == null) {
            return null;
        }
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(new Intent(serviceAction),
                0);
        List<Intent> services = new ArrayList<Intent>();
        if (resolveInfos != null && resolveInfos.size() > 0) {
            Iterator<ResolveInfo> iterator = resolveInfos.iterator();
            while (iterator.hasNext()) {
                ResolveInfo ri = iterator.next();
                if (ri == null || ri.serviceInfo == null || TextUtils.isEmpty(ri.serviceInfo.name)) {
                    continue;
                }
                if (packageName == null || TextUtils.equals(packageName, ri.serviceInfo.packageName)) {
                    Intent intent = new Intent(serviceAction);
                    intent.setComponent(new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name));
                    intent.putExtra("packageName", ri.serviceInfo.packageName);
                    services.add(intent);
                }
            }
        }
        if (services.size() > 0) {
            return services.get(0);
        }
        return null;
    }


    /**
     * Called by the service process on a binder thread, so these methods only read fields or hand
     * work to runOnUiThread. getFeature, getVersion and isSdkEnable let the service ask about the
     * client's state.
     */
    class IValsaTraListenerStub extends IValsaTraListener.Stub {
        public int getFeature() throws RemoteException {
            return feature;
        }

        public int getVersion() throws RemoteException {
            return ValsaTra.SDK_VERSION_INT;
        }

        public boolean isSdkEnable() throws RemoteException {
            return enable;
        }

        /**
         * Device state changes are forwarded even while paused, unlike events.
         */
        public void onValsaTraDevice(int state, int type) throws RemoteException {
            runOnUiThread(new ValsaTraDeviceRunnable(state, type));
        }

        /**
         * The event is built first and then dropped unless the client is connected and not paused.
         */
        public void onValsaTraEvent(Bundle event) throws RemoteException {
            ValsaTraEvent valsaTraEvent = new ValsaTraEvent(event);
            if (isEnable()) {
                runOnUiThread(new ValsaTraEventRunnable(valsaTraEvent));
            }
        }
    }

    class ServiceConnectionImpl implements ServiceConnection {

        /**
         * Registers the stub before marking the client usable. If registration throws, onStop
         * unregisters nothing, unbinds and clears the listener and handler, and isServiceEnable
         * ends up false.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IValsaTraService.Stub.asInterface(service);
            boolean isSucc = true;
            try {
                mService.registerListener(mListener);
            } catch (RemoteException e) {
                isSucc = false;
                onStop();
            }
            isServiceEnable = isSucc;
            Log.i("ValsaTra-SDK", "SDK_VERSION_INT:" + ValsaTra.SDK_VERSION_INT + "\nSERVICE_VERSION_INT:" + getVersion());
            // The result reaches the user listener through onValsaTraService on the UI thread.
            runOnUiThread(new ValsaTraServiceRunnable(isServiceEnable));
        }

        /**
         * Called when the service process dies; the listener is told, and queries return defaults
         * until the system reconnects.
         */
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mService also lets a later onStart go on to rebind instead of returning
            // early.
            mService = null;
            isServiceEnable = false;
            runOnUiThread(new ValsaTraServiceRunnable(false));
        }
    }

    /**
     * Reads mOnValsaTraListener when it runs, not when it is posted, so a listener cleared by
     * onStop in between gets nothing.
     */
    class ValsaTraDeviceRunnable implements Runnable {

        private int state;
        private int type;

        public ValsaTraDeviceRunnable(int state, int type) {
            this.state = state;
            this.type = type;
        }

        @Override
        public void run() {
            if (mOnValsaTraListener != null) {
                mOnValsaTraListener.onValsaTraDevice(state, type);
            }
        }

    }

    class ValsaTraServiceRunnable implements Runnable {

        private boolean isSucc;

        public ValsaTraServiceRunnable(boolean isSucc) {
            this.isSucc = isSucc;
        }

        @Override
        public void run() {
            if (mOnValsaTraListener != null) {
                mOnValsaTraListener.onValsaTraService(isSucc);
            }
        }

    }

    class ValsaTraEventRunnable implements Runnable {

        private ValsaTraEvent event;

        public ValsaTraEventRunnable(ValsaTraEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnValsaTraListener != null) {
                // Passes the event's own type along with the event itself.
                mOnValsaTraListener.onValsaTraEvent(event.getType(), event);
            }
        }

    }

    /**
     * Polls the service for its current event. It returns null when there is no service, when
     * paused, when the service gives no bundle, or when the call fails.
     */
    @Override
    public ValsaTraEvent getValsaTraEvent() {
        if (mService == null || !isEnable()) {
            return null;
        }
        try {
            Bundle bundle = mService.getValsaTraEvent();
            if (bundle != null) {
                return new ValsaTraEvent(bundle);
            }
        } catch (RemoteException e) {
            Log.e("ValsaTra-SDK", "ValsaTraError: " + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean isEnable() {
        return isServiceEnable && enable;
    }

    /**
     * Returns false when there is no service, when paused, or when the remote call throws.
     */
    @Override
    public boolean isRotationEnable() {
        if (mService == null || !isEnable()) {
            return false;
        }
        boolean res = false;
        try {
            res = mService.isRotationEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public boolean isValsaTraConn() {
        if (mService == null || !isEnable()) {
            return false;
        }
        boolean res = false;
        try {
            res = mService.isValsaTraConn();
        } catch (RemoteException e) {
            Log.e("ValsaTra-SDK", "ValsaTraError: " + e.getMessage());
        }
        return res;
    }

    /**
     * Only the local gate changes. The binding stays, incoming events are dropped, and the stub's
     * isSdkEnable reports false.
     */
    @Override
    public void onPause() {
        enable = false;
    }

    @Override
    public void onResume() {
        enable = true;
    }

    /**
     * Returns at once if a service is already connected. A leftover connection object without a
     * service is torn down by onStop first. The listener and handler are saved around that call
     * because onStop clears them.
     */
    @Override
    public void onStart() {
        if (mService != null) {
            return;
        }
        if (mServiceConnection != null) {
            OnValsaTraListener valsaTraListener = mOnValsaTraListener;
            Handler mainHandler = mMainHandler;
            onStop();
            mOnValsaTraListener = valsaTraListener;
            mMainHandler = mainHandler;
        }
        mServiceConnection = new ServiceConnectionImpl();
        Intent intent = getServiceIntent(mContext, null, ValsaTra.SERVICE_NAME);
        // When no service matches, nothing is bound, bindRes stays false and no connection
        // callback will come.
        if (intent == null) {
            Log.e("ValsaTra-SDK", ValsaTra.SERVICE_NAME + "  intent == null");
            return;
        }
        // A failed bind also makes isEnable() false through `enable`. A successful bind still
        // waits for onServiceConnected to set isServiceEnable.
        bindRes = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        enable = bindRes;
    }

    /**
     * Unregisters the stub before dropping the service reference, so the service is told to stop
     * calling back. The listener and handler are dropped too, so both must be set again before the
     * next onStart if callbacks are wanted.
     */
    @Override
    public void onStop() {
        if (mService != null) {
            try {
                mService.unregisterListener(mListener);
            } catch (RemoteException e) {
                Log.e("ValsaTra-SDK", "ValsaTraError: " + e.getMessage());
            }
        }
        mService = null;
        mOnValsaTraListener = null;
        if (mContext != null) {
            if (bindRes) {
                mContext.unbindService(mServiceConnection);
                bindRes = false;
            }
            mServiceConnection = null;
        }
        mMainHandler = null;
    }

    /**
     * Forwards the reset only while connected and not paused; a failure is only printed.
     */
    @Override
    public void reset() {
        if (mService == null || !isEnable()) {
            return;
        }
        try {
            mService.reset();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFeature(int feature) {
        this.feature = feature;
    }

    /**
     * Used for delivery only when the context is not an Activity.
     */
    @Override
    public void setMainHandler(Handler mainHandler) {
        mMainHandler = mainHandler;
    }

    @Override
    public void setValsaTraListener(OnValsaTraListener valsaTraListener) {
        mOnValsaTraListener = valsaTraListener;
    }

}
