/*
 * Exposes device and system functions to apps through the inherited mBrisatoManager, two lazily
 * bound remote services and Android intents. Getters and setters for brightness, display mode,
 * render parameters, key remapping and device strings read or write manager parameters, and fall
 * back to values such as "Unknown", -1, 0 or an empty list when the manager or a remote API is
 * missing. Adding a ready listener binds the server or sleep service, and the connection callbacks
 * then set the API field and notify every listener. A task becomes an intent whose builder also
 * sets the start method that startBrisatoTask uses; file selection tasks are held by action code
 * until notifyActivityResult routes the result back. Brightness listeners are served by the
 * inherited periodic running-state check, power listeners by a battery broadcast receiver, and
 * stopService releases the bindings, receiver and lists once.
 */
package com.brisato.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.brisato.api.ServerApi;
import com.brisato.api.SysSleepApi;
import com.brisato.api.ThemeApiData;
import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.BrisatoVR;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for device info management
 */
public final class BrisatoOSService extends BrisatoService {

    /**
     * Keys for the manager's system render parameter calls: the two SKYBOX keys carry string
     * arrays, SIZE and LOCATION carry floats, and RESET carries a one-element int flag.
     */
    private static final int SYS_RENDER_KEY_SKYBOX_ON = 1;
    private static final int SYS_RENDER_KEY_SKYBOX_OFF = 2;
    private static final int SYS_RENDER_KEY_SIZE = 3;
    private static final int SYS_RENDER_KEY_LOCATION = 4;
    private static final int SYS_RENDER_KEY_RESET = 5;

    /**
     * Numeric form of the service version string, parsed in the constructor. It stays 0 when there
     * is no manager or the string is not a number, which makes getDisplayMode throw on non-MR
     * channels and getBrightnessRange return {0, 0}.
     */
    int mServiceCode = 0;

    /**
     * Listeners are polled by checkBrightness, and only while this list is non-empty does the
     * running-state task stay scheduled.
     */
    List<IBrisatoBrightnessChangeListener> mBrightnessChangeListener = new ArrayList<IBrisatoBrightnessChangeListener>();
    /**
     * Last value passed to brightness listeners. It starts at -1, so the first successful read
     * always counts as a change and is delivered.
     */
    int mBrightnessValue = -1;
    /**
     * Timestamp and value used by getBrightnessValue to skip the manager read for 100 ms; the
     * value stays -1 until a valid reading is cached.
     */
    private long lastGetBrightnessTime = 0;
    private int cacheBrightnessValue = -1;

    /**
     * Time of the last accepted throttled set, in milliseconds; 0 means no set yet, so the first
     * throttled call always goes through.
     */
    private long lastSetBrightnessTime = 0;
    List<IBrisatoPowerChangeListener> mPowerChangeListener = new ArrayList<IBrisatoPowerChangeListener>();
    /**
     * Tasks that wait for an activity result, keyed by their action code, so there is at most one
     * pending task per code.
     */
    SparseArray<BrisatoTask> mActivityResultTaskArray = new SparseArray<BrisatoTask>();

    BrisatoOSService(Context context) {
        super(context);
        // With no manager, or a version string that fails to parse, mServiceCode keeps its default
        // of 0 and only an error is logged.
        if (mBrisatoManager != null) {
            String serviceVersionStr = mBrisatoManager.getServiceVersion();
            if (serviceVersionStr != null) {
                try {
                    mServiceCode = Integer.parseInt(serviceVersionStr);
                } catch (Exception ex) {
                    NVRLog.e("get os service code failed: " + serviceVersionStr);
                }
            }
        }
        stoped = false;
    }

    /**
     * Guards stopService so that its unbind and unregister calls run only once; destroy and the
     * inherited shutdown can both reach it.
     */
    private boolean stoped;

    @Override
    protected final void checkRunningState() {
        checkBrightness();
    }

    @Override
    protected final void stopService() {
        // A second stop returns at once, because unbinding a connection or unregistering a
        // receiver twice would throw.
        if (stoped) {
            return;
        }
        mBrightnessChangeListener.clear();
        mPowerChangeListener.clear();
        mActivityResultTaskArray.clear();
        // The API fields are non-null only after a connection callback, so a service that was
        // asked to bind but never connected is not unbound here.
        if (serverApi != null) {
            mContext.unbindService(serviceConnection);
        }
        if (sysSleepApi != null) {
            mContext.unbindService(sysSleepServiceConnection);
        }
        // Nulling the receiver lets a later registerPowerChangeListener create and register a
        // fresh one.
        if (batteryChangedReceiver != null) {
            mContext.unregisterReceiver(batteryChangedReceiver);
            batteryChangedReceiver = null;
        }
        stoped = true;
    }


    /**
     * Created only by registerVirtualMouseManagerService or unRegisterVirtaulMouseManagerService;
     * until then the three mouse methods below return false.
     */
    private BrisatoVirtualMouseManager virtualMouseManager;

    /**
     * Enables or disables the virtual mouse
     *
     * @return success or not
     */
    public final boolean setEnableVirtualMouse(boolean enable) {
        if (virtualMouseManager == null) {
            return false;
        }
        return virtualMouseManager.setEnableMouse(enable);
    }

    /**
     * Returns true if the BrisatoVirtualMouseManagerService is available
     *
     * @return true or false
     */
    public final boolean isVirtualMouseManagerServiceAvailabled() {
        if (virtualMouseManager == null) {
            return false;
        }
        return virtualMouseManager.isServiceEnable();
    }

    /**
     * Resets the position of the virtual mouse.
     *
     * @return success or not
     */
    public final boolean resetVirtualMousePos() {
        if (virtualMouseManager == null) {
            return false;
        }
        return virtualMouseManager.resetMousePos();
    }

    /**
     * Remote API of the system server service, set once the service is connected.
     */
    ServerApi serverApi;

    public interface IServerApiReadyListener {
        public void onServerApiReady(boolean isSuccessful);
    }

    private List<IServerApiReadyListener> mServerApiReadyListeners = new ArrayList<IServerApiReadyListener>();

    /**
     * Duplicate listeners are ignored. When the API is already connected the listener is called
     * back at once with true; otherwise a bind is started and the listener waits for
     * onServiceConnected. If no installed service answers the action, no bind happens and the
     * listener is not called.
     */
    public final void addServerApiReadyListener(IServerApiReadyListener listener) {
        if (mServerApiReadyListeners.contains(listener)) {
            return;
        }
        mServerApiReadyListeners.add(listener);
        if (serverApi != null) {
            listener.onServerApiReady(true);
        } else {
            bindServerApiService();
        }
    }

    /**
     * Removing a listener that was never added does nothing, and the service binding is left in
     * place.
     */
    public final void removeServerApiReadyListener(IServerApiReadyListener listener) {
        if (mServerApiReadyListeners.contains(listener)) {
            mServerApiReadyListeners.remove(listener);
        }
    }

    /**
     * sysSleep Api
     */

    SysSleepApi sysSleepApi;

    public interface ISysSleepApiReadyListener {
        public void onSysSleepApiReady(boolean isSuccessful);
    }

    private List<ISysSleepApiReadyListener> mSysSleepApiReadyListeners = new ArrayList<ISysSleepApiReadyListener>();

    /**
     * Same pattern as addServerApiReadyListener, applied to the sleep service: an immediate
     * callback when connected, or a bind request otherwise.
     */
    public final void addSysSleepApiReadyListener(ISysSleepApiReadyListener listener) {
        if (mSysSleepApiReadyListeners.contains(listener)) {
            return;
        }
        mSysSleepApiReadyListeners.add(listener);
        if (sysSleepApi != null) {
            listener.onSysSleepApiReady(true);
        } else {
            bindSysSleepServerApiService();
        }
    }

    public final void removeSysSleepApiReadyListener(ISysSleepApiReadyListener listener) {
        if (mSysSleepApiReadyListeners.contains(listener)) {
            mSysSleepApiReadyListeners.remove(listener);
        }
    }


    /**
     * Each setter below writes its parameter and then sends the RESET key with flag 0;
     * resetSysRenderConfig sends flag 1. The last argument to every manager call is the element
     * count, here 1.
     */
    private void updateSysRenderConfig(boolean immediately) {
        if (mBrisatoManager != null) {
            int[] flag = {immediately ? 1 : 0};
            mBrisatoManager.setSysRenderParamI(SYS_RENDER_KEY_RESET, flag, 1);
        }
    }

    /**
     * Width and height go out as a two-element float array under the SIZE key, followed by a reset
     * request with flag 0.
     */
    public final void setSysRenderSize(float width, float height) {
        if (mBrisatoManager != null) {
            mBrisatoManager.setSysRenderParamF(SYS_RENDER_KEY_SIZE, new float[]{width, height}, 2);
            updateSysRenderConfig(false);
        }
    }

    /**
     * Set SysRender's Location
     */
    public final void setSysRenderLocation(float x, float y, float z) {
        // The three coordinates go out as one float array of length 3 under the LOCATION key.
        if (mBrisatoManager != null) {
            mBrisatoManager.setSysRenderParamF(SYS_RENDER_KEY_LOCATION, new float[]{x, y, z}, 3);
            updateSysRenderConfig(false);
        }
    }

    /**
     * Obtain the System Render's Touch Position
     *
     * @return the touch position, or null if the manager is unavailable
     */
    public final float[] getSysRenderTouchPosition() {
        if (mBrisatoManager != null) {
            // Reads back the values stored under the same key 1000 that setSysRenderTouchPosition
            // writes. Returns null when there is no manager.
            return mBrisatoManager.getSysRenderParamF(1000);
        }
        return null;
    }

    /**
     * Set SysRender's Touch Position
     */
    public final void setSysRenderTouchPosition(float x, float y) {
        if (mBrisatoManager != null) {
            mBrisatoManager.setSysRenderParamF(1000, new float[]{x, y}, 2);
            updateSysRenderConfig(false);
        }
    }

    /**
     * 设置点亮状态的天空盒贴图
     */
    public final void setSysRenderSkyBoxLightOn(String[] texture) {
        // The texture array must be non-null when a manager exists, because its length is read to
        // give the element count.
        if (mBrisatoManager != null) {

            mBrisatoManager.setSysRenderParamStr(SYS_RENDER_KEY_SKYBOX_ON, texture, texture.length);
            updateSysRenderConfig(false);
        }
    }

    /**
     * 设置关闭状态的天空盒贴图
     */
    public final void setSysRenderSkyBoxLightOff(String[] texture) {
        if (mBrisatoManager != null) {

            mBrisatoManager.setSysRenderParamStr(SYS_RENDER_KEY_SKYBOX_OFF, texture, texture.length);
            updateSysRenderConfig(false);
        }
    }

    /**
     * 重置SysRender的所有属性到默认值
     */
    public final void resetSysRenderConfig() {
        updateSysRenderConfig(true);
    }

    /**
     * Register Task
     *
     * @param task
     */
    public final void registerActivityResultTask(BrisatoTask task) {
        // SparseArray.append replaces any task already held under the same action code, so a new
        // selection task displaces an older pending one.
        mActivityResultTaskArray.append(task.getAction(), task);
    }

    /**
     * actionCode is the request code passed to startActivityForResult, which startBrisatoTask sets
     * to the task's action. Results for other codes, or for tasks that are not selection tasks,
     * are ignored and their tasks stay registered.
     */
    public final void notifyActivityResult(int actionCode, int resultCode, Intent data) {
        BrisatoTask task = mActivityResultTaskArray.get(actionCode);
        if (task == null) {
            return;
        }
        if (actionCode == BrisatoSelectionTask.TASK_SELECTION_ACTION_FILE && task instanceof BrisatoSelectionTask) {
            BrisatoSelectionTask selectionTask = (BrisatoSelectionTask) task;
            handleFileSelectionTaskResult(selectionTask, resultCode, data);
        }
    }

    /**
     * Launch the specified application according the given package name
     *
     * @param packgeName
     *
     * @return success or not
     */
    public final boolean launchAppByPkgName(String packgeName) {
        // Returns false when no GL service instance is in use; otherwise the result of startIntent
        // is passed through unchanged.
        if (BrisatoVR.getUsingBrisatoVRServiceGL() != null) {
            return BrisatoVR.getUsingBrisatoVRServiceGL().startIntent(packgeName);
        }
        return false;
    }


    /**
     * rate is compared with elapsed milliseconds. For example, with rate 200, a set at t=1000 is
     * applied, a call at t=1100 is dropped because 100 < 200, and a call at t=1250 is applied and
     * becomes the new reference time.
     */
    public final void setBrightnessValue(int value, float rate) {
        if (lastSetBrightnessTime > 0 && (System.currentTimeMillis() - lastSetBrightnessTime) < rate) {
            return;
        }
        lastSetBrightnessTime = System.currentTimeMillis();
        setBrightnessValue(value);
    }

    public final void setBrightnessValue(int value) {
        // Values outside 0..8 are dropped without notice. Accepted values are sent to the manager
        // as decimal strings, so 5 becomes "5".
        if (value < 0 || value > 8) {
            return;
        }
        if (mBrisatoManager != null) {
            mBrisatoManager.setParameters("brightness", value + "");
        }
    }

    /**
     * @return current brightness value, return -1 if error happen
     */
    public final int getBrightnessValue() {
        // A missing manager yields 0 rather than -1, whereas a failed or out-of-range read yields
        // -1.
        if (mBrisatoManager == null) {
            return 0;
        }
        if (lastGetBrightnessTime == 0) {
            lastGetBrightnessTime = System.currentTimeMillis();
        }
        // A cached value is used only if one exists (>= 0) and less than 100 ms have passed since
        // lastGetBrightnessTime.
        if (cacheBrightnessValue >= 0 && (System.currentTimeMillis() - lastGetBrightnessTime) < 100) {
            return cacheBrightnessValue;
        }
        String brightnessStr = mBrisatoManager.getParameters("brightness");
        if (brightnessStr != null) {
            try {
                int value = Integer.parseInt(brightnessStr);
                // Only readings in 0..8 are cached and returned; anything else, including
                // non-numeric text, falls through to -1.
                if (value >= 0 && value <= 8) {
                    cacheBrightnessValue = value;
                    return value;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1;
    }

    public final int[] getBrightnessRange() {
        // Requires service code 11 or higher. The floats are truncated toward zero, so {0.0, 8.9}
        // becomes {0, 8}; an unsupported service or a null reply gives {0, 0}. The reply must hold
        // at least two elements.
        if (mBrisatoManager != null && mServiceCode >= 11) {
            float[] range = mBrisatoManager.getParametersFloatArray("brightness_range");
            if (range != null) {
                return new int[]{(int) range[0], (int) range[1]};
            }
        }
        return new int[]{0, 0};
    }


    /**
     * Notifies the listeners when the brightness has changed.
     */
    public final void checkBrightness() {
        // No listeners means no manager read at all.
        if (mBrightnessChangeListener.size() == 0) {
            return;
        }
        int brightness = getBrightnessValue();

        // A read error gives -1, so a drop from a valid value to an error is also reported as a
        // change with value -1.
        if (brightness != mBrightnessValue) {

            mBrightnessValue = brightness;
            // Listeners are called on a copy, so a listener may unregister itself during the
            // callback without disturbing the loop.
            List<IBrisatoBrightnessChangeListener> tempList = new ArrayList<IBrisatoBrightnessChangeListener>(mBrightnessChangeListener);
            for (IBrisatoBrightnessChangeListener listener : tempList) {
                listener.onBrightnessChanged(mBrightnessValue);
            }
        }
    }

    /**
     * register monitor for power events
     */
    public final void registerPowerChangeListener(IBrisatoPowerChangeListener listener) {
        // Duplicates are ignored, and the battery receiver is registered only once, on the first
        // listener, for all power listeners.
        if (!mPowerChangeListener.contains(listener)) {
            mPowerChangeListener.add(listener);
        }
        if (batteryChangedReceiver == null) {
            batteryChangedReceiver = new BatteryChangedReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mContext.registerReceiver(batteryChangedReceiver, intentFilter);
        }
    }

    /**
     * unregister monitor for power events
     */
    public final void unregisterPowerChangeListener(IBrisatoPowerChangeListener listener) {
        // The receiver is unregistered only when the last listener leaves; removing an unknown
        // listener with others still present changes nothing.
        mPowerChangeListener.remove(listener);
        if (mPowerChangeListener.size() == 0) {
            if (batteryChangedReceiver != null) {
                mContext.unregisterReceiver(batteryChangedReceiver);
                batteryChangedReceiver = null;
            }
        }
    }

    /**
     * getSysSleepTime
     *
     * @return the system sleep time, or 0 if unavailable
     */
    public final int getSysSleepTime() {
        // Both an unbound sleep service and a remote failure give 0, so callers cannot tell them
        // apart from a real value of 0.
        if (sysSleepApi != null) {
            try {
                return sysSleepApi.getSysSleepTime();
            } catch (RemoteException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * register a listener and start the periodic brightness check
     */
    public final void registerBrightnessChangeListener(IBrisatoBrightnessChangeListener listener) {
        // The running-state task is requested on each new listener; duplicates neither add a
        // second entry nor request the task again.
        if (!mBrightnessChangeListener.contains(listener)) {
            mBrightnessChangeListener.add(listener);
            addCheckRunningStateTask();
        }
    }

    /**
     * @see this#registerBrightnessChangeListener(IBrisatoBrightnessChangeListener)
     */
    public final void unregisterBrightnessChangeListener(IBrisatoBrightnessChangeListener listener) {
        // The periodic check is removed once no brightness listener remains, so checkBrightness
        // stops being polled.
        mBrightnessChangeListener.remove(listener);
        if (mBrightnessChangeListener.size() == 0) {
            removeCheckRunningStateTask();
        }
    }

    /**
     * monitor power change
     */
    BatteryChangedReceiver batteryChangedReceiver;

    /**
     * Inner (non-static) class, so it reads the enclosing service's listener list directly.
     */
    public class BatteryChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // The level is a fraction of scale. For example, level 45 with scale 100 gives
                // 0.45; if both extras are missing, the defaults 0 and 100 give 0.0.
                int rawLevel = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                double level = rawLevel / (double) scale;
                if (mPowerChangeListener != null && mPowerChangeListener.size() > 0) {
                    // Iterates the live list by index, so listeners must not register or
                    // unregister others from inside onPowerChanged.
                    for (int i = 0; i < mPowerChangeListener.size(); i++) {
                        mPowerChangeListener.get(i).onPowerChanged(level);
                    }
                }
            }
        }
    }

    public interface IBrisatoPowerChangeListener {
        void onPowerChanged(double level);
    }

    public interface IBrisatoBrightnessChangeListener {
        void onBrightnessChanged(int value);
    }

    /**
     * Uses the first service that answers the action and pins the intent to that service's
     * package, so the bind targets a concrete package. If nothing answers, it returns without
     * binding and the ready listeners are never called.
     */
    private void bindSysSleepServerApiService() {
        Intent intent = new Intent("com.brisato.action.sleepservice");
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentServices(intent, 0);
        if (infos == null || infos.size() == 0) {
            return;
        }
        intent.setPackage(infos.get(0).serviceInfo.packageName);
        mContext.bindService(intent, sysSleepServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Binds the server API service.
     */
    private void bindServerApiService() {
        // Same resolution as the sleep service bind, for the server API action and
        // serviceConnection.
        Intent intent = new Intent("com.brisato.action.apiservice");
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentServices(intent, 0);
        if (infos == null || infos.size() == 0) {
            return;
        }
        intent.setPackage(infos.get(0).serviceInfo.packageName);
        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    ServiceConnection sysSleepServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is wrapped into the AIDL interface before the listeners run, so they can
            // use sysSleepApi at once. Every listener gets true; false is never passed from this
            // class.
            sysSleepApi = SysSleepApi.Stub.asInterface(service);
            for (int index = 0; index < mSysSleepApiReadyListeners.size(); index++) {
                ISysSleepApiReadyListener listener = mSysSleepApiReadyListeners.get(index);
                listener.onSysSleepApiReady(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes getSysSleepTime return 0 and makes a new ready listener
            // trigger another bind.
            sysSleepApi = null;
        }
    };

    /**
     * service connection callback
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each listener added so far is told that the API is ready, including those that were
            // added while the bind was pending.
            serverApi = ServerApi.Stub.asInterface(service);
            for (int index = 0; index < mServerApiReadyListeners.size(); index++) {
                IServerApiReadyListener listener = mServerApiReadyListeners.get(index);
                listener.onServerApiReady(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the field null, the server getters below return "Unknown", empty lists or a
            // placeholder theme until a reconnect.
            serverApi = null;
        }
    };

    public enum DISPLAY_MODE {
        MODE_2D, MODE_3D,
    }


    /**
     * @return 2D or 3D
     * @throws UnsupportBrisatoServiceException if the current system version does not support it
     */
    public final DISPLAY_MODE getDisplayMode() throws UnsupportBrisatoServiceException {
        // Service codes below 4 are supported only on channels whose code starts with "MR", where
        // stereo_mode "1" means 3D and any other value, including null, means 2D.
        if (mServiceCode < 4 && getChannelCode().startsWith("MR") && mBrisatoManager != null) {
            String value = mBrisatoManager.getParameters("stereo_mode");
            if ("1".equals(value)) {
                return DISPLAY_MODE.MODE_3D;
            } else {
                return DISPLAY_MODE.MODE_2D;
            }
        }

        // Outside that case, code below 4 or a missing manager throws with the minimum required
        // code 4.
        if (mServiceCode < 4) {
            throw new UnsupportBrisatoServiceException(4);
        } else if (mBrisatoManager == null) {
            throw new UnsupportBrisatoServiceException(4);
        } else {
            // getSystemVRMode returning 0 means 2D, and any other value means 3D.
            if (mBrisatoManager.getSystemVRMode(0) == 0) {
                return DISPLAY_MODE.MODE_2D;
            } else {
                return DISPLAY_MODE.MODE_3D;
            }
        }
    }

    public final void setDisplayMode(final int item) {
        // The int is an ordinal: 0 is MODE_2D and 1 is MODE_3D; any other value throws
        // ArrayIndexOutOfBoundsException, even when there is no manager.
        DISPLAY_MODE mode = DISPLAY_MODE.values()[item];
        if (mBrisatoManager != null) {
            // The enum is mapped back to 0 for 2D and 1 for 3D, the same encoding that
            // getDisplayMode reads.
            mBrisatoManager.setSystemVRMode(mode == DISPLAY_MODE.MODE_2D ? 0 : 1);
        }
    }

    public final void setDisplayMode(DISPLAY_MODE item) {
        if (mBrisatoManager != null) {
            mBrisatoManager.setSystemVRMode(item == DISPLAY_MODE.MODE_2D ? 0 : 1);
        }
    }

    /**
     * 启用或禁用touch cursor
     *
     * @param enable
     */
    public final void setEnableTouchCursor(boolean enable) {
        if (mBrisatoManager != null) {
            // The flag is sent as the literal string "true" or "false".
            mBrisatoManager.setParameters("enable_touchpad", enable ? "true" : "false");
        }
    }

    /**
     * Returns the modle name of the current device.
     */
    public final String getModel() {
        if (mBrisatoManager == null) {
            return "Unknown";
        } else {
            // With a manager present, the raw parameter is returned as is and may be null;
            // "Unknown" appears only when there is no manager.
            return mBrisatoManager.getParameters("brisato_model");
        }
    }

    public final String getDeviceId() {
        return BrisatoVR.getDeviceId(getContext().getApplicationContext());
    }

    public final int getOSVersionCode() {
        if (mBrisatoManager == null) {
            return -1;
        } else {
            // Returns -1 without a manager, otherwise the manager's numeric version.
            return mBrisatoManager.getNVROSVersionCode();
        }
    }

    public final String getServiceVersionCode() {
        if (mBrisatoManager == null) {
            return "Unknown";
        } else {
            return mBrisatoManager.getServiceVersion();
        }
    }

    /**
     * Returns the version of the Brisato OS.
     */
    public final String getOSVersion() {
        if (mBrisatoManager == null) {
            return "Unknown";
        } else {
            return mBrisatoManager.getNVROSVersion();
        }
    }


    public final String getChannelCode() {
        if (mBrisatoManager == null) {
            return "Unknown";
        } else {
            return mBrisatoManager.getChannelCode();
        }
    }

    public final String getMacAddress() {
        String macAddress = null;
        final String placeholderMac = "02:00:00:00:00:00";
        final Context context = getContext();
        // The three SDK branches together cover every API level: below M, the WifiManager path
        // runs only when the wifi state permission is granted; from M up to before N only the IP
        // lookup runs; from N on, each fallback is tried only when the previous one gave an empty
        // result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            BrisatoVR.logDebug("===== Android M");
            boolean accessWifiStateAuthorized = BrisatoVR.isAccessWifiStateAuthorized(context);
            if (accessWifiStateAuthorized) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                try {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    wifiInfo.getMacAddress();
                    macAddress = wifiInfo.getMacAddress();
                } catch (Exception e) {
                    BrisatoVR.logError("getMacAddress failed : " + e.getMessage());
                }
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BrisatoVR.logDebug("===== Android M to N");
            macAddress = BrisatoVR.getMacAddressByIP();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            BrisatoVR.logDebug("===== Android >= N");
            macAddress = BrisatoVR.getMacAddressByIP();
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = BrisatoVR.getMachineHardwareAddress();
            }
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = BrisatoVR.getLocalMacAddressFromBusybox();
            }
        }
        // Only null becomes the placeholder; an empty string from a fallback is returned
        // unchanged.
        if (macAddress == null) {
            macAddress = placeholderMac;
        }
        return macAddress;
    }


    public final String getCurrentLanguage() {
        // Each server getter below returns the same default whether the API is unbound or the
        // remote call fails.
        if (serverApi == null) {
            return "Unknown";
        } else {
            try {
                return serverApi.getCurrentLang();
            } catch (RemoteException e) {
                e.printStackTrace();
                return "Unknown";
            }
        }
    }

    public final ArrayList<String> getLanguageList() {
        if (serverApi == null) {
            return new ArrayList<String>();
        } else {
            try {
                // The remote result is cast to ArrayList, and a failed call falls through to a new
                // empty list.
                return (ArrayList<String>) serverApi.getLang();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return new ArrayList<String>();
        }
    }

    public final String getCurrentTimezone() {
        if (serverApi == null) {
            return "Unknown";
        } else {
            try {
                return serverApi.getCurrentTimezone();
            } catch (RemoteException e) {
                e.printStackTrace();
                return "Unknown";
            }
        }
    }

    public final String getDeviceName() {
        if (serverApi == null) {
            return "Unknown";
        } else {
            try {
                return serverApi.getDeviceName();
            } catch (RemoteException e) {
                e.printStackTrace();
                return "Unknown";
            }
        }
    }

    public final ArrayList<ThemeApiData> getThemeList() {
        if (serverApi == null) {
            return new ArrayList<ThemeApiData>();
        } else {
            try {
                return (ArrayList<ThemeApiData>) serverApi.getTheme();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return new ArrayList<ThemeApiData>();
        }
    }

    public final ThemeApiData getCurrentTheme() {
        if (serverApi == null) {
            // A three-field placeholder theme stands in when no theme can be read, so callers
            // never receive null from this path.
            return new ThemeApiData("Unknown", "Unknown", "Unknown");
        } else {
            try {
                return serverApi.getCurrentTheme();
            } catch (RemoteException e) {
                e.printStackTrace();
                return new ThemeApiData("Unknown", "Unknown", "Unknown");
            }
        }
    }

    public final void openWps() {
        // Does nothing when the API is unbound; remote failures are only printed.
        if (serverApi != null) {
            try {
                serverApi.openWps();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public final String getVRVersion() {
        if (serverApi == null) {
            return "Unknown";
        } else {
            try {
                return serverApi.getVRVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
                return "Unknown";
            }
        }
    }

    public final void volumeUp() {
        // Volume is not changed here; an event with the given type string is dispatched through
        // the shared event manager for whatever handles it.
        BrisatoEvent volumeUpEvent = BrisatoEvent.newInstance("e_vp");
        BrisatoEventManager.getInstance().dispatchEvent(volumeUpEvent);
    }

    public final void volumeDown() {
        BrisatoEvent volumeDownEvent = BrisatoEvent.newInstance("e_vd");
        BrisatoEventManager.getInstance().dispatchEvent(volumeDownEvent);
    }


    public final void requestPermission(String[] permission) {
        // When the system property is not "1", a warning with the OS SDK level and the app's
        // target SDK is logged; the target SDK is reported as -1 if there is no context or the
        // package lookup fails.
        String auto = BrisatoVR.getSystemProperty("nvr.permission.autogrant", "0");
        if (!"1".equals(auto)) {
            int targetSdk = -1;
            if (mContext != null) {
                try {
                    targetSdk = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).applicationInfo.targetSdkVersion;
                } catch (Exception e) {
                    BrisatoVR.logError("requestPermission: " + e.getLocalizedMessage());
                }
            }
            BrisatoVR.logError("*******[RequestPermission Warnning]*******\n "
                    + "*******System Currently Not Support, Please Take Care !!!*******\n " +
                    "*******OS SDK VERSION [" + Build.VERSION.SDK_INT + "]*******\n*******APP TARGET SDK VERSION [" + targetSdk + "]*******\n*******[RequestPermission Warnning]*******\n ");
        }
        // The event is dispatched in every case, with the permission names attached under "names".
        BrisatoEvent requestPermissionEvent = BrisatoEvent.newInstance("e_rps");
        requestPermissionEvent.setObjData("names", permission);
        BrisatoEventManager.getInstance().dispatchEvent(requestPermissionEvent);
        BrisatoVR.logDebug("-----requestPermission-----" + requestPermissionEvent.getEventType());

    }

    public final String getVendorSWVersion() {
        String result = null;

        if (mBrisatoManager == null) {
            result = "Unknown";
        } else {
            // May return null when the manager has no such parameter; "Unknown" is used only when
            // the manager is missing.
            result = mBrisatoManager.getParameters("brisato_vendor_sw_version");
        }

        return result;
    }

    /**
     * Get the intent of available mini apps.
     *
     * @param task
     */
    public final Intent getBrisatoTaskIntent(BrisatoTask task) {
        // Action codes select the builder. Unknown codes return null, and startBrisatoTask then
        // reports false.
        if (task.getAction() == BrisatoTask.TASK_ACTION_VIDEO_PLAY) {
            return getPlayTaskIntent(task);
        } else if (task.getAction() == BrisatoSelectionTask.TASK_SELECTION_ACTION_FILE) {
            return getFileSelectionTaskIntent(task);
        } else if (task.getAction() == BrisatoTask.TASK_ACTION_OPEN_FILE) {
            return getOpenFileTaskIntent(task);
        } else if (task.getAction() == BrisatoTask.TASK_ACTION_SHOW_IMAGE) {
            return getShowImageTaskIntent(task);
        } else if (task.getAction() == BrisatoTask.TASK_ACTION_SETTINGS) {
            return getSettingsTaskIntent(task);
        } else if (task.getAction() == BrisatoTask.TASK_ACTION_EXPLORER) {
            return getExplorerTaskIntent(task);
        } else if (task.getAction() == BrisatoTask.TASK_ACTION_DEVICE_DRIVER) {
            return getDeviceDriverTaskIntent(task);
        } else {
            return null;
        }
    }

    /**
     * @param task Explorer Task
     */
    final Intent getExplorerTaskIntent(BrisatoTask task) {
        // The "url" parameter becomes the view intent's data. A missing url makes Uri.parse throw,
        // which startBrisatoTask catches and reports as false.
        Map<String, String> params = task.getParameters();
        Uri uri = Uri.parse(params.get("url"));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(uri);
        // hideActionBar is passed as a boolean only when the parameter exists, so the receiver
        // sees no extra at all rather than false.
        if (params.get("hideActionBar") != null) {
            browserIntent.putExtra("hideActionBar", Boolean.parseBoolean(params.get("hideActionBar")));
        }
        // Each builder sets the start method on the task as a side effect; startBrisatoTask reads
        // it only after building the intent, so the two steps must stay in this order.
        task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
        return browserIntent;
    }

    /**
     * @param task Shows Image task
     */
    final Intent getShowImageTaskIntent(BrisatoTask task) {
        Map<String, String> params = task.getParameters();
        String action = null;
        // This builder is reached only for TASK_ACTION_SHOW_IMAGE, so the action is always set and
        // both null checks fall through.
        if (task.getAction() == BrisatoTask.TASK_ACTION_SHOW_IMAGE) {
            action = "com.brisato.action.IMAGE_SHOW";
        } else {
            return null;
        }
        if (action == null) {
            return null;
        }
        Intent imageIntent = new Intent(action);
        if (params.get("path") != null) {
            imageIntent.putExtra("path", params.get("path"));
        }

        if (params.get("type") != null) {
            // "type" must be a decimal integer; a bad value throws NumberFormatException, which
            // startBrisatoTask turns into false.
            imageIntent.putExtra("type", Integer.parseInt(params.get("type")));
        }
        task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
        return imageIntent;
    }

    /**
     * @param task DeviceDriver Task
     */
    final Intent getDeviceDriverTaskIntent(BrisatoTask task) {
        Intent deviceDriverIntent;
        if (mContext == null) {
            return null;
        }
        PackageManager pm = mContext.getPackageManager();
        // This is null when the driver package is not installed, so startBrisatoTask returns false.
        deviceDriverIntent = pm.getLaunchIntentForPackage("com.brisato.vrdriver");
        // The start method is set even when the launch intent is null; startBrisatoTask checks the
        // intent first.
        task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
        return deviceDriverIntent;
    }

    /**
     * @param task open file
     */
    final Intent getOpenFileTaskIntent(BrisatoTask task) {
        Map<String, String> params = task.getParameters();
        String action = null;
        if (task.getAction() == BrisatoTask.TASK_ACTION_OPEN_FILE) {
            action = "com.brisato.vrfilemanager.action.VEFILEMANAGER";
        } else {
            return null;
        }

        if (action == null) {
            return null;
        }

        Intent filemanagerIntent = new Intent(action);
        if (params.get("path") != null) {
            filemanagerIntent.putExtra("path", params.get("path"));
        }

        // fileType is passed here as a string, unlike the selection builder, which parses it to an
        // int.
        if (params.get("fileType") != null) {
            filemanagerIntent.putExtra("fileType", params.get("fileType"));
        }

        if (params.get("isOpen") != null) {
            // isOpen is parsed leniently, so any text other than "true" (ignoring case) becomes
            // false.
            filemanagerIntent.putExtra("isOpen", Boolean.parseBoolean(params.get("isOpen")));
        }
        task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
        return filemanagerIntent;

    }

    /**
     * @param task vr settings
     */

    final Intent getSettingsTaskIntent(BrisatoTask task) {

        // The "settings_type" parameter is used directly as the intent action; no extras are
        // added.
        String action = task.getParameters().get("settings_type");
        Intent vrsettingsIntent = new Intent(action);
        task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
        return vrsettingsIntent;
    }


    /**
     * @param task File Selection task
     */
    final Intent getFileSelectionTaskIntent(BrisatoTask task) {
        Map<String, String> params = task.getParameters();
        String action = null;
        if (task.getAction() == BrisatoSelectionTask.TASK_SELECTION_ACTION_FILE) {
            action = "com.brisato.vrfilemanager.action.VEFILEMANAGER";
        } else {
            return null;
        }
        if (action == null) {
            return null;
        }
        Intent filemanagerIntent = new Intent(action);
        if (params.get("path") != null) {
            String path = params.get("path");
            filemanagerIntent.putExtra("path", path);
        }

        if (params.get("fileType") != null) {
            String type = params.get("fileType");
            // fileType must be a decimal integer; a bad value throws, and startBrisatoTask reports
            // false.
            int fileType = Integer.parseInt(type);
            filemanagerIntent.putExtra("fileType", fileType);
        }

        // isOpen is always false for selection, and ACTIVITY_RESULT makes startBrisatoTask
        // register the task and wait for notifyActivityResult.
        filemanagerIntent.putExtra("isOpen", false);
        task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY_RESULT);
        return filemanagerIntent;
    }

    /**
     * @param task play task
     */
    final Intent getPlayTaskIntent(BrisatoTask task) {
        Map<String, String> params = task.getParameters();
        // The "video_play_control" parameter is the action, and only the three known actions get
        // extras; any other action still produces an intent with no extras.
        String action = params.get("video_play_control");
        Intent videoIntent = new Intent(action);

        if ("com.brisato.videostart".equals(action)) {
            if (params.get("PATH") != null) {
                videoIntent.putExtra("PATH", params.get("PATH"));
            }
            if (params.get("Loop") != null) {
                // The numeric extras are parsed from strings, so a value such as "1" for Loop
                // becomes the int 1 and a non-numeric value aborts the start.
                videoIntent.putExtra("Loop", Integer.parseInt(params.get("Loop")));
            }
            if (params.get("TYPE_2DOR3D") != null) {
                videoIntent.putExtra("TYPE_2DOR3D", Integer.parseInt(params.get("TYPE_2DOR3D")));
            }
            if (params.get("TYPE_MODEL") != null) {
                videoIntent.putExtra("TYPE_MODEL", Integer.parseInt(params.get("TYPE_MODEL")));
            }
            if (params.get("TYPE_DECODE") != null) {
                videoIntent.putExtra("TYPE_DECODE", Integer.parseInt(params.get("TYPE_DECODE")));
            }
        } else if ("com.brisato.video.seekto".equals(action)) {
            if (params.get("time") != null) {
                videoIntent.putExtra("time", Long.parseLong(params.get("time")));
            }
        } else if ("com.brisato.video.hidecontroller".equals(action)) {
            if (params.get("hideController") != null) {
                videoIntent.putExtra("hideController", Boolean.parseBoolean(params.get("hideController")));
            }
        }
        // Only the start action launches an activity; seek, hide and every other action are sent
        // as broadcasts.
        task.setStartMethod("com.brisato.videostart".equals(action)
                ? BrisatoTask.START_METHOD.ACTIVITY : BrisatoTask.START_METHOD.BROADCAST);
        return videoIntent;
    }

    /**
     * @param task File Selection task
     */
    final void handleFileSelectionTaskResult(BrisatoSelectionTask task, int resultCode, Intent data) {
        if (task.getAction() == BrisatoSelectionTask.TASK_SELECTION_ACTION_FILE) {
            // RESULT_OK or 100 marks the task OK and RESULT_CANCELED marks it CANCEL; any other
            // code leaves mResult as it was.
            if (resultCode == Activity.RESULT_OK || resultCode == 100) {
                task.mResult = BrisatoSelectionTask.SELECTION_RESULT.OK;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                task.mResult = BrisatoSelectionTask.SELECTION_RESULT.CANCEL;
            }
            if (data != null) {
                // The "Path" extra is stored even if it is absent, in which case the map gets a
                // null value.
                String path = data.getStringExtra("Path");
                task.mResultValue.put("Path", path);
            }
            if (task != null && task.mCallback != null) {
                task.mCallback.onSelectionResult(task);
            }
            // The task is removed after its callback, so a repeated result for the same code is
            // ignored by notifyActivityResult.
            mActivityResultTaskArray.remove(task.getAction());
        }
    }

    /**
     * Start the specified mini apps
     *
     * @param task
     *
     * @return success or not
     */
    public final boolean startBrisatoTask(BrisatoTask task) {

        // Any exception while building or starting, such as a parse failure or no matching
        // activity, returns false, as do a null intent and an ACTIVITY_RESULT task whose context
        // is not an Activity.
        if (mContext == null) {
            return false;
        }
        try {
            Intent intent = getBrisatoTaskIntent(task);
            if (intent != null) {
                if (task.getStartMethod() == BrisatoTask.START_METHOD.ACTIVITY) {
                    // NEW_TASK is needed because the context may not be an Activity; setFlags
                    // replaces any flags already on the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    return true;
                } else if (task.getStartMethod() == BrisatoTask.START_METHOD.BROADCAST) {
                    mContext.sendBroadcast(intent);
                    return true;
                } else if (task.getStartMethod() == BrisatoTask.START_METHOD.ACTIVITY_RESULT) {
                    if (mContext instanceof Activity) {
                        // The task is registered before the activity starts, so the result, whose
                        // request code is the action, can find it.
                        registerActivityResultTask(task);
                        ((Activity) mContext).startActivityForResult(intent, task.mAction);
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    public final void registerVirtualMouseManagerService(final BrisatoVirtualMouseManager.VirtualMouseServiceListener listener) {
        // Creates the manager on first use; registering again reuses the same instance.
        if (virtualMouseManager == null) {
            virtualMouseManager = new BrisatoVirtualMouseManager();
        }
        virtualMouseManager.registerService(mContext, listener);
    }

    public final void unRegisterVirtaulMouseManagerService() {
        // Also creates a manager if none exists before unregistering, so the virtual mouse methods
        // afterwards see a non-null manager.
        if (virtualMouseManager == null) {
            virtualMouseManager = new BrisatoVirtualMouseManager();
        }
        virtualMouseManager.unregisterService();
    }

    public final void destroy() {
        // Relies on stopService's guard, so calling destroy more than once does nothing after the
        // first call.
        stopService();
    }

    public final int getBrisatoKeyEvent(int keycode) {
        // Without a manager, the key code is returned unchanged.
        if (mBrisatoManager == null) {
            return keycode;
        }
        int result = keycode;
        // A key can be remapped through a parameter named after its code. For example, if keycode
        // 96 finds "brisato_keycode_96" set to "23", the result is 23. Empty, non-numeric, zero or
        // negative values keep the original code.
        String mapped = mBrisatoManager.getParameters("brisato_keycode_" + keycode);
        if (mapped != null) {
            try {
                if (!mapped.isEmpty()) {
                    int code = Integer.parseInt(mapped);
                    if (code > 0) {
                        result = code;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null until one of the register or unregister methods has created the manager.
     */
    public final BrisatoVirtualMouseManager getVirtualMouseManager() {
        return virtualMouseManager;
    }
}
