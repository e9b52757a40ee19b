/*
 * Binds to a VR configuration service from a system app and relays settings and callbacks between
 * it and a BrisatoVRClient. onStart turns the implicit service action into an explicit intent and
 * binds with BIND_AUTO_CREATE. On connection, VRServiceConnection loads the config, hands it to
 * the client, resends the saved platform and helper flag, and registers a ServiceCallbackListener
 * so the service can call into the client. Setters forward values only while a service is
 * connected; platform and helper are also kept in fields and resent on connect, while the other
 * settings are dropped when unconnected. onStop unregisters the listener and unbinds.
 */
package com.brisato.lib.vr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brisato.vrconfig.INVRListener;
import com.brisato.vrconfig.INVRService;
import com.brisato.vrconfig.NVRConfig;

import java.util.List;

public class BrisatoVRManager {
    /**
     * Receives config and callback events; set in onStart and read by both inner classes.
     */
    private BrisatoVRClient client;
    /**
     * Kept so it can be sent again each time the service connects.
     */
    private boolean helperEnabled = false;

    /**
     * Last config fetched by getNVRConfig; null until the first successful fetch, and set back to
     * null when a fetch returns null.
     */
    private NVRConfig mConfig = null;

    /**
     * Starts at -1 until setPlatform is called, and is sent to the service on every connection,
     * even while still -1.
     */
    private int platform = -1;
    private ServiceCallbackListener listener = null;
    /**
     * Set on connection and cleared on disconnection; each remote call checks it for null first.
     */
    private INVRService service = null;
    /**
     * While this is set, onStart does not bind again.
     */
    private VRServiceConnection serviceConnection = null;

    /**
     * Returns "" instead of null when no service is connected or the remote call fails.
     */
    public String getChannel() {
        if (service != null) {
            try {
                return service.getChannel();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the cached config without a remote call.
     */
    public NVRConfig getCurrentConfig() {
        return mConfig;
    }

    /**
     * Fetches a fresh config, stamps it with the service's channel and caches it. If the channel
     * call fails after the fetch, mConfig keeps the new object but the method returns null.
     */
    public NVRConfig getNVRConfig() {
        if (service != null) {
            try {
                mConfig = service.getNVRConfig();
                if (mConfig != null) {
                    mConfig.setChannel(service.getChannel());
                } else {
                    Log.e(NVRLog.LOG_TAG, "mService getNVRConfig failed");
                }
                return mConfig;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        Log.e(NVRLog.LOG_TAG, "load nvr config failed");
        return null;
    }

    public void onStart(Context ctx, BrisatoVRClient client) {
        if (ctx == null) {
            return;
        }
        this.client = client;
        // Binding through the application context keeps the binding from depending on the calling
        // activity's lifetime.
        Context context = ctx.getApplicationContext();

        if (serviceConnection == null) {
            serviceConnection = new VRServiceConnection();
            // Passing false selects the system-only service lookup in
            // createExplicitFromImplicitIntent.
            Intent nvrService = createExplicitFromImplicitIntent(context,
                    new Intent("com.brisato.vr.sdk.service"), false);
            boolean res = false;
            if (nvrService != null) {
                res = context.bindService(nvrService,
                        serviceConnection, Context.BIND_AUTO_CREATE);
            }
            NVRLog.v("bind service res: " + res);

            // Clearing the connection after a failed bind lets a later onStart try again.
            if (!res) {
                serviceConnection = null;
            }
        }
    }

    public void onStop(Context ctx, BrisatoVRClient client) {
        if (ctx == null) {
            return;
        }
        Context context = ctx.getApplicationContext();
        // Returns without unbinding when no bind is in effect, so a repeated onStop does not
        // unbind twice.
        if (serviceConnection != null) {
            if (service != null && listener != null) {
                try {
                    service.unregisterListener(listener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    // The listener is dropped even when unregistering fails, so the next
                    // connection registers a new one.
                    listener = null;
                }
            }
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    public void setCPUPerformanceLevel(int lev) {
        if (service != null) {
            try {
                NVRLog.v("performance CPU LEVEL: " + lev);
                service.setCPUPerformanceLevel(lev);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDTRLevel(int level) {
        if (service != null) {
            try {
                NVRLog.v("set DTR level" + level);
                service.setDTRLevel(level);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is stored first so it is resent on connect. It is sent now only when both service
     * and client exist, because the call needs the client's package name.
     */
    public void setEnableHelper(boolean enableHelper) {
        helperEnabled = enableHelper;
        if (service != null && client != null) {
            try {
                service.setEnableHelper(client.getClientPackageName(), helperEnabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setGPUPerformanceLevel(int lev) {
        if (service != null) {
            try {
                NVRLog.v("performance GPU LEVEL: " + lev);
                service.setGPUPerformanceLevel(lev);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stored before forwarding so onServiceConnected can resend it.
     */
    public void setPlatform(int platform) {
        this.platform = platform;
        if (service != null) {
            try {
                NVRLog.v("set platform: " + platform);
                service.setPlatform(platform);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves an implicit intent to the first matching activity or system app's service. Returns
     * null when nothing matches. The copy keeps the original action and extras. Binding a service
     * needs an explicit intent on recent Android versions.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent, boolean isActivity) {
        // Retrieve all activities or services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList;
        ComponentName component;
        // True queries activities with no flags; false queries services, limited to system apps.
        if (isActivity) {
            resolveInfoList = pm.queryIntentActivities(implicitIntent, 0);
            // Make sure at least one match was found
            if (resolveInfoList == null || resolveInfoList.size() == 0) {
                return null;
            }
            // When several components match, the first in the returned list is used.
            ResolveInfo resolveInfo = resolveInfoList.get(0);

            // Get component info and create ComponentName
            String packageName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;
            component = new ComponentName(packageName, className);
        } else {
            // isService: only a system app's service is trusted
            resolveInfoList = pm.queryIntentServices(implicitIntent, PackageManager.MATCH_SYSTEM_ONLY);
            // Make sure at least one match was found
            if (resolveInfoList == null || resolveInfoList.size() == 0) {
                return null;
            }
            ResolveInfo resolveInfo = resolveInfoList.get(0);

            // Get component info and create ComponentName
            String packageName = resolveInfo.serviceInfo.packageName;
            String className = resolveInfo.serviceInfo.name;
            component = new ComponentName(packageName, className);
        }

        if (resolveInfoList == null || resolveInfoList.size() == 0) {
            return null;
        }

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * Object the service calls back into. Incoming calls arrive on a binder thread, and the
     * methods that forward to the client do nothing when no client is set.
     */
    final class ServiceCallbackListener extends INVRListener.Stub {

        @Override
        public final String getPackageName() throws RemoteException {
            if (BrisatoVRManager.this.client != null) {
                return BrisatoVRManager.this.client.getClientPackageName();
            }
            // Returns a null package name when no client is attached.
            return null;
        }

        @Override
        public final int getSdkVersion() throws RemoteException {
            return BrisatoVRApi.NVR_SDK_VERSION;
        }

        @Override
        public final void resetTracker() throws RemoteException {
            if (BrisatoVRManager.this.client != null) {
                BrisatoVRManager.this.client.onResetHeadTracker();
            }
        }

        @Override
        public final void setDebug(boolean debug) throws RemoteException {
            // Sets both static debug switches together so NVRUtils and NVRLog agree.
            NVRUtils.DEBUG = debug;
            NVRLog.DEBUG = debug;
            Log.i(NVRLog.LOG_TAG, "debug: " + NVRUtils.DEBUG + ", " + NVRLog.DEBUG);
        }

        @Override
        public final void setDistortionStat(int stat) throws RemoteException {
            // Writes a static field shared by every NVRConfig user, not only mConfig.
            NVRConfig.DISTORTION = stat;
        }

        @Override
        public final void setFPS(boolean enable) throws RemoteException {
            NVRLog.v("REV SET FPS: " + enable);
            if (BrisatoVRManager.this.client != null) {
                BrisatoVRManager.this.client.onFPSEnable(enable);
            }
        }

        @Override
        public final void setLogLev(int level) throws RemoteException {
            NVRLog.setLogLev(level);
        }

        @Override
        public final void setLowPowerMode(boolean enable) throws RemoteException {
            if (BrisatoVRManager.this.client != null) {
                BrisatoVRManager.this.client.onLowPowerMode(enable);
            }
        }
    }

    final class VRServiceConnection
            implements ServiceConnection {
        private VRServiceConnection() {
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder in a local or proxy implementation; a null result is
            // logged and leaves the manager unconnected.
            BrisatoVRManager.this.service = INVRService.Stub.asInterface(service);
            if (BrisatoVRManager.this.service != null) {
                try {
                    if(BrisatoVRManager.this.client != null) {
                        // Loading the config needs this.service, which is why it is assigned above
                        // first.
                        mConfig = getNVRConfig();
                        BrisatoVRManager.this.client.onVRConfigLoaded(mConfig);
                    }else {
                        Log.e(NVRLog.LOG_TAG, "mClient is null !!!");
                    }
                    // Resends the values saved while disconnected; both setters check the service
                    // again before calling it.
                    BrisatoVRManager.this.setPlatform(BrisatoVRManager.this.platform);
                    BrisatoVRManager.this.setEnableHelper(BrisatoVRManager.this.helperEnabled);
                    // Registers at most one listener with each connected service.
                    if(BrisatoVRManager.this.listener == null) {
                        BrisatoVRManager.this.listener = new ServiceCallbackListener();
                        BrisatoVRManager.this.service.registerListener(BrisatoVRManager.this.listener);
                    }
                } catch (RemoteException e){
                    e.printStackTrace();
                }

                NVRLog.v("service is connected");

                return;
            }
            Log.e(NVRLog.LOG_TAG, "service is null !!!");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The binding stays: onStop still unbinds it, and the restarted service connects it
            // again, which registers a new listener with it.
            BrisatoVRManager.this.service = null;
            BrisatoVRManager.this.listener = null;
            NVRLog.v("service is not connected");
        }

    }
}
