/*
 * Binds to the first installed service that answers Gesture.SERVICE_NAME, registers one callback
 * stub, and forwards queries and the gesture switch to it. Gesture and hover bundles that arrive
 * in the stub become event objects, posted to the UI thread where runnables call the current
 * listener. One flag, isServiceEnable, serves as both the connection state and the pause gate. The
 * bind result, registration, onPause, onResume and a disconnect all write it. Remote failures are
 * logged and turn into -1, false or a skipped call.
 */
package ralvaren.gesture.sdk;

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

public class GestureServiceImpl implements GestureService {

    String TAG = "GestureServiceImpl";
    private Context mContext;
    private IGestureService mService;
    private ServiceConnectionImpl mServiceConnection;
    private GestureService.OnGestureListener mOnGestureListener;
    /**
     * Starts true before any bind; onStart replaces it with the bind result and onServiceConnected
     * with the registration result.
     */
    private boolean isServiceEnable = true;
    private Handler mMainHandler;
    /**
     * Records a successful bindService. onStop uses it to decide whether to unbind, and onResume
     * restores the flag from it.
     */
    private boolean bindRes = false;
    private IGestureListenerStub mListener = new IGestureListenerStub();

    public GestureServiceImpl(Context context) {
        mContext = context;
    }
    /**
     * Tries the Activity's UI thread first, then the supplied handler, then a new handler on the
     * context's main looper. As a result, events are delivered even without setMainHandler,
     * provided the context is not null.
     */
    private void runOnUiThread(Runnable runnable) {
        if (mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(runnable);
            return;
        }
        if (mMainHandler != null) {
            mMainHandler.post(runnable);
        } else {
            new Handler(mContext.getMainLooper()).post(runnable);
        }
    }

    /**
     * Only forwarded while connected and not paused; otherwise an error is logged and nothing is
     * sent.
     */
    @Override
    public void enableGesture(boolean active) {
        if (mService != null && isServiceEnable()) {
            try {
                mService.enableGesture(active);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "enableGesture ERROR: " + e.getLocalizedMessage());
            }
        } else {
            Log.e(TAG, "enableGesture failed, mService is null(" + (mService == null) +")? isServiceEnable."+ isServiceEnable+", "+active);
        }
    }

    /**
     * Resolves services for the action and skips entries with no class name. When packageName is
     * not null, only that package is kept. It returns an explicit intent for the first match, with
     * the package also stored in the "packageName" extra, or null when context is null or nothing
     * matches.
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
     * Returns -1 when disconnected, when paused, or when the call throws.
     */
    @Override
    public int getVersion() {
        if (mService != null && isServiceEnable()) {
            try {
                return mService.getVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "getVersion ERROR: " + e.getLocalizedMessage());
            }
        }
        return -1;
    }

    /**
     * Returns false when disconnected, when paused, or when the remote call throws; only the
     * middle case is logged from this branch.
     */
    @Override
    public boolean isCameraGesture() {
        if (mService != null && isServiceEnable()) {
            boolean result = false;
            try {
                result = mService.isCameraGesture();
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "isCameraGesture ERROR: " + e.getLocalizedMessage());
            }
            return result;
        } else {
            Log.e(TAG, "isCameraGesture failed, mService is null(" + (mService == null) +")? isServiceEnable."+ isServiceEnable);
        }
        return false;
    }

    @Override
    public boolean isServiceEnable() {
        return isServiceEnable;
    }

    /**
     * Because the flag is shared, pausing blocks every remote query and makes the stub report
     * isSdkEnable as false.
     */
    @Override
    public void onPause() {
        isServiceEnable = false;
    }

    @Override
    public void onResume() {
        // After a failed registration, onStop has already cleared bindRes, so resuming leaves the
        // client disabled.
        isServiceEnable = bindRes;
    }

    /**
     * Returns at once if already connected. A leftover connection is torn down by onStop, and only
     * the listener is carried over, so the main handler has to be set again.
     */
    @Override
    public void onStart() {
        if (mService != null) {
            return;
        }
        if (mServiceConnection != null) {
            OnGestureListener listener = mOnGestureListener;
            onStop();
            mOnGestureListener = listener;
        }
        mServiceConnection = new ServiceConnectionImpl();
        Intent intent = getServiceIntent(mContext, null, Gesture.SERVICE_NAME);
        // When no service matches, nothing is bound and no readiness callback will come.
        if (intent == null) {
            isServiceEnable = false;
            return;
        }
        bindRes = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        isServiceEnable = bindRes;
    }

    /**
     * Unregisters the stub before dropping the service reference. It also clears the listener, the
     * connection object when a context exists, and the handler.
     */
    @Override
    public void onStop() {
        if (mService != null) {
            try {
                mService.unregisterListener(mListener);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "onStop ERROR: " + e.getLocalizedMessage());
            }
        }
        mService = null;
        mOnGestureListener = null;
        if (mContext != null) {
            if (bindRes) {
                mContext.unbindService(mServiceConnection);
                bindRes = false;
            }
            mServiceConnection = null;
        }
        mMainHandler = null;
    }

    @Override
    public void setGestureListener(OnGestureListener gestureListener) {
        mOnGestureListener = gestureListener;
    }

    @Override
    public void setMainHandler(Handler mainHandler) {
        mMainHandler = mainHandler;
    }

    class ServiceConnectionImpl implements ServiceConnection {

        /**
         * On a registration failure, onStop clears mService and the listener before the flag is
         * set to false, so the version logged next reads -1.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IGestureService.Stub.asInterface(service);
            boolean isSucc = true;
            try {
                mService.registerListener(mListener);
            } catch (RemoteException e) {
                onStop();
                Log.e(TAG, "onServiceConnected ERROR: " + e.getLocalizedMessage());
                isSucc = false;
            }
            isServiceEnable = isSucc;
            Log.i( "Gesture-SDK", "SDK_VERSION_INT:" + Gesture.SDK_VERSION_INT + "\nSERVICE_VERSION_INT:" + getVersion());
            runOnUiThread(new GestureServiceRunnable(isServiceEnable));
        }

        /**
         * Posts nothing to the listener. Clearing mService lets a later onStart rebind.
         */
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            isServiceEnable = false;
        }
    }

    /**
     * Runs on a binder thread, so it only reads the flag or hands events to runOnUiThread.
     */
    class IGestureListenerStub extends IGestureListener.Stub {

        @Override
        public int getVersion() {
            return Gesture.SDK_VERSION_INT;
        }

        @Override
        public boolean isSdkEnable() {
            return isServiceEnable;
        }

        @Override
        public void onGestureEvent(Bundle event) {
            // Null bundles are ignored. Events are posted regardless of the pause flag, which the
            // service can read through isSdkEnable.
            if (event != null  ) {
                runOnUiThread(new GestureEventRunnable(new GestureEvent2(event)));
            }
        }

        @Override
        public void onHoverEvent(Bundle event) {
            if (event != null  ) {
                runOnUiThread(new HoverEventRunnable(new HoverEvent(event)));
            }

        }

    }


    /**
     * Each of these runnables reads mOnGestureListener when it runs, so a listener cleared by
     * onStop in between receives nothing.
     */
    class GestureServiceRunnable implements Runnable {

        private boolean succ;

        public GestureServiceRunnable(boolean succ) {
            this.succ = succ;
        }

        @Override
        public void run() {
            if (mOnGestureListener != null) {
                mOnGestureListener.onServiceReady(succ);
            }
        }

    }

    class GestureEventRunnable implements Runnable {
        private GestureEvent2 event;

        public GestureEventRunnable( GestureEvent2 event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnGestureListener != null) {
                mOnGestureListener.onGestureEvent(event);
            }
        }

    }

    class HoverEventRunnable implements Runnable {
        private HoverEvent event;

        public HoverEventRunnable( HoverEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnGestureListener != null) {
                mOnGestureListener.onHoverEvent(event);
            }
        }

    }

}
