/*
 * Hosts VR content in an Android Activity and forwards most VR calls to one of two backends: the
 * attached BrisatoVRView if set, otherwise the BrisatoVRService created in onCreate when the
 * engine is not hosted. onCreate resets BrisatoVR state, sets the mobile-host flag, initializes
 * the plugin manager and registers application-wide lifecycle callbacks; outside hosted mode it
 * also obtains the service and reports the activity-create state to it. Key events and the
 * lifecycle of the app's activities are pushed to the service as integer key values. The
 * EventHandler listener is registered in onCreate and onResume and removed in onPause, so volume
 * and permission events are only handled between resume and pause.
 */
package com.brisato.lib.vr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.INibiruVRManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.sensor.ValsaTraManager;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.service.BrisatoOSService;
import com.brisato.service.BrisatoService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * VR基础Activity，连接VR视图与VR服务。
 */
public class BrisatoVRActivity extends Activity{

    /**
     * Assigned only by setNVRView; when non-null it takes precedence over service in the
     * delegating methods below.
     */
    private BrisatoVRView view;
	/**
	 * Cached once in onCreate; it decides whether enableVrSetting runs there and whether onResume
	 * calls updateTm2Status.
	 */
	private boolean isBrisatoOs = false;
    public static final String TAG = "ccc";


    /**
     * Assigned only in onCreate when EngineMode.engineHosted is false, so in hosted mode it stays
     * null and view-less calls fall back to defaults.
     */
    private BrisatoVRService service;

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Code and action are packed into one int as keyCode + action * 1000; for example
        // KEYCODE_VOLUME_UP (24) with ACTION_UP (1) becomes 1024. The event still goes through
        // normal dispatch afterwards, so the service only observes it and does not consume it.
        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();
        if (getBrisatoVRService() != null) {
            getBrisatoVRService().setIntKeyValue(BrisatoVRService.NVR_KEYEVENT_DISPATCH, keyCode + (keyAction * 1000));
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Static, so the count covers every instance created in the process; it is only used in the
     * debug log in onCreate.
     */
    private static int instanceCount = 0;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle bundle) {
        // Must run before super.onCreate and before any content is set, because a window feature
        // cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        instanceCount++;
        BrisatoVR.logDebug("BrisatoActivityInstanceRef="+instanceCount+",TaskId="+this.getTaskId()+",Pid="+ Process.myPid() + ", " +this.toString());
        BrisatoVR.clearBeforeInit();
        String packageName = null;
        // Without an intent packageName stays null, which forces EngineMode.brisatoMobileHost to
        // false below.
        if (getIntent() != null)
            packageName = getIntent().getStringExtra("brisato_pkg");
        // True only when an overriding isMobileEnv returns true and the brisato_pkg extra contains
        // one of the two markers. With the default isMobileEnv this is always false.
        EngineMode.brisatoMobileHost = isMobileEnv() && packageName != null && (packageName.contains("brisato") || packageName.contains("rchztech"));
        super.onCreate(bundle);
		isBrisatoOs = BrisatoService.isBrisatoOS(this);
        BrisatoPluginManager.getInstance().initEngineSDKType(this, this);
        // Registered on the Application, so the callbacks fire for every activity of the app and
        // not just this one; onDestroy removes them again.
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
		// In hosted mode no service is created, and setUseVREngine then writes
		// EngineMode.useVREngine directly when there is no view.
		if (!EngineMode.engineHosted) {
            service = BrisatoVR.getBrisatoVRService(this);
            // setNVRView calls setActivity again, so the service stays bound to this activity
            // after a view is attached.
            service.setActivity(this);
            service.setIntKeyValue(BrisatoVRService.NVR_STATE_CHANGED, BrisatoVRServiceGL.NVR_STATE_ACTIVITY_CREATE);
		}
		if (isBrisatoOs)
            BrisatoVR.enableVrSetting(this);
        BrisatoVR.logDebug("BrisatoVRActivity.onCreate."+getTaskId());
        BrisatoEventManager.getInstance().registerEventListener(eventListener);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onResume() {
		super.onResume();
        if (view != null)
		    view.onResume();
        BrisatoEventManager.getInstance().registerEventListener(eventListener);
        BrisatoVR.setVrMode(this, true);
        if (!isBrisatoOs)
            ValsaTraManager.getInstance().updateTm2Status(false);
        BrisatoVR.logDebug("BrisatoVRActivity.onResume."+getTaskId());
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		BrisatoOSService brisatoOSService = (BrisatoOSService) BrisatoService.getBrisatoService(BrisatoService.TYPE.OS, this);
		if (brisatoOSService != null)
			brisatoOSService.notifyActivityResult(requestCode, resultCode, data);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onPause() {
        // Deletes files in BrisatoSDK.Log on external storage last modified more than a week ago:
        // a file changed 8 days earlier gives a diff of about 691,200,000 ms, which is above
        // 604,800,000, so it is deleted. Any exception is logged and the pause continues.
        try {
            File logdir = new File(Environment.getExternalStorageDirectory().getPath() + "/BrisatoSDK.Log");
            if (logdir.exists()) {
                File[] files = logdir.listFiles();
                for (File f : files) {
                    long time = f.lastModified();
                    long diff = System.currentTimeMillis() - time;
                    if (diff > DateUtils.WEEK_IN_MILLIS) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            BrisatoVR.logError("Clear BrisatoSDK.Log failed, "+e.getLocalizedMessage());
        }
		// The render side is torn down only when the activity is finishing, whether through the
		// finished flag or isFinishing(), and this happens before view.onPause.
		if (finished || this.isFinishing()) {
			if (view != null)
                view.renderDestroy();
		}

		if (view != null)
		    view.onPause();
        // Unregistered before super.onPause; onResume registers the listener again.
        BrisatoEventManager.getInstance().unregisterEventListener(eventListener);

		super.onPause();

        // VR mode is switched off only after super.onPause, the reverse of onResume, which turns
        // it on after super.onResume.
        BrisatoVR.setVrMode(this, false);
        BrisatoVR.logDebug("BrisatoVRActivity.onPause."+getTaskId());
    }

	/**
	 * Set by finish() and never reset; onPause reads it alongside isFinishing().
	 */
	private boolean finished;
	@Override
	public void finish() {
		finished = true;
		super.finish();
	}

	/**
	 * Later calls delegate to this view. The service is re-bound to the activity before the view
	 * becomes the content.
	 */
	public void setNVRView(BrisatoVRView view) {
        this.view = view;
        if (service != null)
            service.setActivity(this);
		setContentView(view);
	}

	public BrisatoVRView getBrisatoVRView() {
        return view;
	}

	@Override
	protected void onDestroy() {
        BrisatoVR.logDebug("onDestroy start");
		super.onDestroy();
        // Undoes the registration made in onCreate, so this activity's callbacks stop receiving
        // lifecycle events from other activities.
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        BrisatoVR.logDebug("BrisatoVRActivity.onDestroy."+getTaskId());
    }


	@Override
	protected void onStart() {
		super.onStart();
        BrisatoVR.logDebug("BrisatoVRActivity.onStart."+getTaskId());
    }

	@Override
	protected void onRestart() {
		super.onRestart();
        BrisatoVR.logDebug("BrisatoVRActivity.onRestart."+getTaskId());
	}

	@Override
	protected void onStop() {
		super.onStop();
        BrisatoVR.logDebug("BrisatoVRActivity.onStop."+getTaskId());
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
        BrisatoVR.logDebug("onLowMemory");
    }

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if(ComponentCallbacks2.TRIM_MEMORY_COMPLETE == level){
			// 这个回调的时候是程序快要结束掉。根据LRU算法，这时候如果系统内存还是吃不消的话，就会被回收掉。
			BrisatoVR.logError("the process is nearing the end of the background LRU list, and if more memory isn't found soon it will be killed.");
		}
        BrisatoVR.logDebug("onTrimMemory:"+level);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        BrisatoVR.logDebug("onWindowFocusChanged."+hasFocus);
	}

	public void setDisplayQuality(int displayQualityType) {
        if (view != null)
            view.setDisplayQuality(displayQualityType);
	}
	
	public void setGameMode(boolean usingGameMode) {
        if (view != null)
            view.setGameMode(usingGameMode);
	}

	/**
	 * 开启VR游戏引擎
	 */
	public void setUseVREngine(boolean enable){
        // Tried in order: view, then service, then EngineMode.useVREngine, which is used only in
        // hosted mode; with none of these the request is dropped.
        if (view != null)
            view.setUseVREngine(enable);
		else if (service != null)
		    service.setUseVREngine(enable);
        else if (EngineMode.engineHosted)
            EngineMode.useVREngine = enable;
	}
	/**
	 * Without a view this returns 1, even if a service exists.
	 */
	public int getAPILevel(){
        if (view != null)
            return view.getAPILevel();
        return 1;
	}

	public boolean showGaze() {
        if (view != null)
            return view.showGaze();
        return false;
	}

	public void hideGaze() {
        if (view != null)
            view.hideGaze();
	}

	public Gaze getGaze() {
        if (view != null)
            return view.getGaze();
        return null;
	}

	public void setSystemVRMode(int mode) {
        if (view != null)
            view.setSystemVRMode(mode);
	}

	public void switchSystemVRMode() {
        if (view != null)
            view.switchSystemVRMode();
	}

	/**
	 * With neither a view nor a service the listener is silently discarded.
	 */
	public void setNVRTrackerListener(NVRTrackerListener trackerListener) {
        if (view != null)
            view.setNVRTrackerListener(trackerListener);
		else if (service != null)
		    service.setNVRTrackerListener(trackerListener);
	}

	/**
	 * 锁定6dof到当前朝向。
	 */
	public void lockTrackerToFront() {
        if (view != null)
            view.lockTrackerToFront();
	}

	/**
	 * 拦截或恢复追踪器重置。
	 */
	public void interceptTrackerReset(boolean intercept) {
        // Without a view, intercept maps to the service's interceptTrackerResetRev and resume to
        // resumeTrackerResetRev.
        if (view != null)
            view.interceptTrackerReset(intercept);
		else if (service != null) {
            if (intercept)
                service.interceptTrackerResetRev();
            else
                service.resumeTrackerResetRev();
        }
	}

	/**
	 * 获取输入事件按键.
	 * @param type : key_code事件类型
	 * @return : 当前的状态值, 无VR view时返回-1
	 */
	public int getInputKey(final int type) {
        if (view != null)
            return view.getInputKey(type);
		return -1;
	}

	/**
	 * Returns an empty array rather than null when there is no view, so callers can check the
	 * length without a null check.
	 */
	public float[] getNVRConfigArray() {
        if (view != null)
            return view.getNVRConfigArray();
        return new float[0];
	}

	/**
	 * Reads static EngineMode state and so works without a view or service.
	 */
	public TRACKER getCardboardTrackerType() {
		return EngineMode.trackerType;
	}
	/**
	 * 返回VR是否工作于移动状态.
	 */
	public boolean isMobileEnv() {
		// Read only once, in onCreate before super.onCreate; changing what an override returns
		// later does not update EngineMode.brisatoMobileHost.
		return false;
	}
	
	/**
	 * 设置是否保持屏幕一直亮
	 */
	public void setIsKeepScreenOn(boolean isKeepScreenOn){
		// FLAG_KEEP_SCREEN_ON applies to this activity's window only and holds while that window
		// is visible.
		if(isKeepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
	}
	
	 /**
	 * 是否支持双路显示模式
	 */
	public boolean isSupportMultiView(){
        if (view != null)
            return view.isSupportMultiView();
		else if (service != null)
            return service.isSupportMultiView();
		return false;
	}

	/**
	 * 是否支持宫格双路显示
	 */
	public boolean isSupportMultiView2() {
        if (view != null)
            return view.isSupportMultiView2();
        else if (service != null)
            return service.isSupportMultiView2();
		return false;
	}

	/**
	 * Without a view the key is not registered anywhere and only an error is logged.
	 */
	public void regHandleNKey(int key) {
        if (view != null) {
            view.regHandleNKey(key);
            return;
        }
        Log.e(TAG, "regHandleNKey failed, mView is null ," + key);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BrisatoVR.logDebug("onRequestPermissionsResult:"+requestCode+","+ Arrays.toString(permissions)+","+Arrays.toString(grantResults));
		// Only the shared request code dispatches a BrisatoEvent of type cc_prst.
		// PermissionRequestTask also calls this method directly below API 23, and super is called
		// only on API 23 and up.
		if (requestCode == permissionRequestCode) {
			BrisatoEventManager.getInstance().dispatchEvent(new BrisatoEvent("cc_prst"));;
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

	/**
	 * Package-private and static so PermissionRequestTask can use the same code that this
	 * activity's onRequestPermissionsResult matches.
	 */
	static int permissionRequestCode = 100;

    public void setEnableDirectRender(boolean enable) {
        if (view != null)
            view.setEnableDirectRender(enable);
        else if (service != null)
            service.setEnableDirectRender(enable);
    }
    public boolean isEnableDirectRender() {
        if (view != null)
            return view.isEnableDirectRender();
        else if (service != null)
            return service.isEnableDirectRender();
        return false;
    }
    public boolean isSupportDirectRender() {
        if (view != null)
            return view.isSupportDirectRender();
        else if (service != null)
            return service.isSupportDirectRender();
        return false;
    }
    public void setEnableFPS(boolean enable) {
        if (view != null)
            view.setEnableFPS(enable);
        else if (service != null)
            service.setEnableFPS(enable);
    }

    /**
     * Both startIntent overloads use the view, then the service, and return false when neither
     * exists.
     */
    public boolean startIntent(Intent intent) {
        if (view != null)
            return view.startIntent(intent);
        else if (service != null)
            return service.startIntent(intent);
        return false;
    }
    public boolean startIntent(String intent) {
        if (view != null)
            return view.startIntent(intent);
        else if (service != null)
            return service.startIntent(intent);
        return false;
    }

    public boolean isSupportDTR() {
        if (view != null)
            return view.isSupportDTR();
        else if (service != null)
            return service.isSupportDTR();
        return false;
    }

    /**
     * Prefers the view's service and otherwise returns the field, which is null in hosted mode
     * without a view; dispatchKeyEvent relies on this null case.
     */
    public BrisatoVRService getBrisatoVRService() {
        if (view != null)
            return view.getBrisatoVRService();
        else
            return service;
    }

    /**
     * Hex MD5 of the modulus of the app's first signing certificate; see EngineMode.getChecker.
     */
    protected String getChecker(Context context) {
        return EngineMode.getChecker(context);
    }

    /**
     * Each of these accessors returns null or false when getNVRManagerService finds no manager.
     */
    public String getChannelCode() {
        if (getNVRManagerService() == null)
            return null;
        return  getNVRManagerService().getChannelCode();
    }
    public String getStoreChannel() {
        if (getNVRManagerService() == null)
            return null;
        return  getNVRManagerService().getParameters(
                "current_nvr_store_channel");
    }
    public boolean isStoreOversea() {
        if (getNVRManagerService() == null)
            return false;
        // Boolean.valueOf gives true only for a case-insensitive "true"; a null or any other value
        // yields false.
        return  Boolean.valueOf(getNVRManagerService().getParameters(
                "current_nvr_store_oversea"));
    }

    public boolean isDistortionEnable() {
        if (getNVRManagerService() == null)
            return false;
        return  getNVRManagerService().isEnableDistortion();
    }

    /**
     * Unlike getBrisatoVRService, this falls through to the service field when a view exists but
     * has no service.
     */
    public INibiruVRManager getNVRManagerService() {
        if (view != null && view.getBrisatoVRService() != null)
            return view.getBrisatoVRService().getBrisatoVRManager();
        else if (service != null)
            return service.getBrisatoVRManager();
        return null;
    }

    public boolean setHwcComposePolicy(int hwcComposePolicy) {
        if (getNVRManagerService() == null)
            return false;
        // Returns true once the parameter has been sent; the manager's handling of the value is
        // not checked.
        getNVRManagerService().setParameters(
                "current_nvr_hwccompose_policy",
                String.valueOf(hwcComposePolicy));
        return true;
    }

    /**
     * Sends created, started, resumed and paused as 1 to 4 under NVR_ACTIVITY_LIFE for any
     * activity in the app; stopped, save-state and destroyed send nothing. Only the view's service
     * is used, so without a view, or with a view that has no service, just a warning is logged
     * even if the service field is set.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            int lifeStatus = 1;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(BrisatoVRService.NVR_ACTIVITY_LIFE, lifeStatus);
            }else
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !"+lifeStatus);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            int lifeStatus = 2;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(BrisatoVRService.NVR_ACTIVITY_LIFE, lifeStatus);
            }else
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !"+lifeStatus);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            int lifeStatus = 3;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(BrisatoVRService.NVR_ACTIVITY_LIFE, lifeStatus);
            }else
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !"+lifeStatus);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            int lifeStatus = 4;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(BrisatoVRService.NVR_ACTIVITY_LIFE, lifeStatus);
            }else
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !"+lifeStatus);
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Holds a reference to this activity so its tasks can run on the UI thread and reach the
     * activity's services.
     */
    private BrisatoEventListener eventListener = new EventHandler(this);

}
