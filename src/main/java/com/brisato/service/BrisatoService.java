package com.brisato.service;

import android.app.INibiruVRManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * <b>BrisatoService class defined the Service manager, keeping one instance
 * of each service type.</b>
 * </p>
 */

public class BrisatoService {
	/**
	 * Each value selects at most one cached instance in mSingletonServiceMap; every value needs a
	 * case in getBrisatoService, or the default branch throws.
	 */
	public enum TYPE {
		CAMERA,
		CAMERA2,
		SENSOR,
		OS,
		VOICE,
		VIDEO_CAPTURE,
		SIX_DOF,
		GESTURE,
		MARKER,
		BASIS,
		SLAM
	};

	protected Context mContext;
	protected INibiruVRManager mBrisatoManager;

	/**
	 * Holds one instance per TYPE until clearBrisatoService; entries are never null because only
	 * non-null services are put.
	 */
	static final Map<TYPE, BrisatoService> mSingletonServiceMap = new ConcurrentHashMap<TYPE, BrisatoService>();
	/**
	 * Services polled by checkServiceState; addCheckRunningStateTask keeps each service in it at
	 * most once.
	 */
	static final List<BrisatoService> mCheckStateList = new ArrayList<BrisatoService>();
	static final Handler mCheckStateHandler = new Handler(Looper.getMainLooper());
	/**
	 * Polls checkServiceState every 100 ms on the main looper while any service needs it.
	 */
	static final Runnable mCheckStateTask = new Runnable() {
		@Override
		public void run() {
			if (isNeedCheckServiceState()) {
				checkServiceState();
				mCheckStateHandler.postDelayed(this, 100);
			}
		}
	};
    
    /**
     * Classes loaded by reflection in getBrisatoService; when one is absent or cannot be built, the
     * matching free service is used instead.
     */
    public final static String gestureclassName = "com.brisato.service.BrisatoGestureProService";
	public final static String voiceclassName = "com.brisato.service.BrisatoVoiceProService";
	public final static String recordclassName = "com.brisato.service.BrisatoRecordProService";
	public final static String sixdofclassName = "com.brisato.service.Brisato6DOFProService";
	public final static String markerclassName = "com.brisato.service.BrisatoMarkerProService";
	public final static String basisclassName = "com.brisato.service.BrisatoBasisProService";
	public final static String slamclassName = "com.brisato.service.BrisatoSLAMProService";

	/**
	 * getSystemService returns null for an unknown name, so mBrisatoManager is null when the device
	 * has no "nibiruvr" service.
	 */
	BrisatoService(Context ctx) {
		mContext = ctx;
		mBrisatoManager = (INibiruVRManager) mContext
				.getSystemService("nibiruvr");
	}

	/**
	 * Runs checkRunningState on every registered service, in the order they were added; an empty
	 * list does nothing.
	 */
	public static synchronized void checkServiceState() {
		if (mCheckStateList.size() == 0) {
			return;
		}
		for (int i = 0; i < mCheckStateList.size(); i++) {
			if (mCheckStateList.get(i) != null) {
				mCheckStateList.get(i).checkRunningState();
			}
		}
	}
	

	/**
	 * Hook for checkServiceState; the base class does nothing.
	 */
	protected void checkRunningState() {
	}

	/**
	 * Stops every cached service before emptying both collections, so the next getBrisatoService
	 * call builds fresh instances.
	 */
	public static synchronized void clearBrisatoService() {
		for (BrisatoService service : mSingletonServiceMap.values()) {
			if (service != null) {
				service.stopService();
			}
		}
		mSingletonServiceMap.clear();
		mCheckStateList.clear();
	}

	/**
	 * Returns the cached instance for the type if there is one, and ctx is then ignored. The cast
	 * is unchecked: if the caller's T does not match the class built for this type, the
	 * ClassCastException appears at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
    public static synchronized <T extends BrisatoService> T getBrisatoService(
			TYPE serviceType, Context ctx) {
		if (mSingletonServiceMap.get(serviceType) != null) {
			return (T) mSingletonServiceMap.get(serviceType);
		}
		BrisatoService service = null;
		switch (serviceType) {
		case OS:
			service = new BrisatoOSService(ctx);
			break;

		case SLAM:
			// Pro class with a public (Context) constructor is preferred. Any Exception from
			// lookup, construction or the cast falls back to the free service, and the finally
			// block makes sure service is not left null.
			if (BrisatoVR.isClassExist(BrisatoService.slamclassName)) {
				try {
					Class<?> slamClass = Class
							.forName(BrisatoService.slamclassName);
					Constructor<?> con = slamClass
							.getConstructor(new Class[] { Context.class });
					// The pro class must extend BrisatoSLAMService, or the cast throws and the free
					// service is used.
					service = (BrisatoSLAMService) con.newInstance(ctx);
					if (service == null) {
						service = new BrisatoSLAMFreeService(ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ccc", BrisatoService.slamclassName
							+ "-Constructor-Failed-" + e.getLocalizedMessage());
					service = new BrisatoSLAMFreeService(ctx);
				} finally {
					if (service == null) {
						service = new BrisatoSLAMFreeService(ctx);
					}
				}

			} else {
				service = new BrisatoSLAMFreeService(ctx);
			}
			break;

		case MARKER:
			if (BrisatoVR.isClassExist(BrisatoService.markerclassName)) {
				try {
					Class<?> markerClass = Class
							.forName(BrisatoService.markerclassName);
					Constructor<?> con = markerClass
							.getConstructor(new Class[] { Context.class });
					service = (BrisatoMarkerService) con.newInstance(ctx);
					if (service == null) {
						service = new BrisatoMarkerFreeService(ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ccc", BrisatoService.markerclassName
							+ "-Constructor-Failed-" + e.getLocalizedMessage());
					service = new BrisatoMarkerFreeService(ctx);
				} finally {
					if (service == null) {
						service = new BrisatoMarkerFreeService(ctx);
					}
				}

			} else {
				service = new BrisatoMarkerFreeService(ctx);
			}
			break;
		case VOICE:
			if (BrisatoVR.isClassExist(BrisatoService.voiceclassName)) {
				try {
					Class<?> voiceClass = Class
							.forName(BrisatoService.voiceclassName);
					Constructor<?> con = voiceClass
							.getConstructor(new Class[] { Context.class });
					service = (BrisatoVoiceService) con.newInstance(ctx);
					if (service == null) {
						service = new BrisatoVoiceFreeService(ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ccc", BrisatoService.voiceclassName
							+ "-Constructor-Failed-" + e.getLocalizedMessage());
					service = new BrisatoVoiceFreeService(ctx);
				} finally {
					if (service == null) {
						service = new BrisatoVoiceFreeService(ctx);
					}
				}

			} else {
				service = new BrisatoVoiceFreeService(ctx);
			}
			break;
		case VIDEO_CAPTURE:
			if (BrisatoVR.isClassExist(BrisatoService.recordclassName)) {
				try {
					Class<?> recordClass = Class
							.forName(BrisatoService.recordclassName);
					Constructor<?> con = recordClass
							.getConstructor(new Class[] { Context.class });
					service = (BrisatoRecordService) con.newInstance(ctx);
					if (service == null) {
						service = new BrisatoRecordFreeService(ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ccc", BrisatoService.recordclassName
							+ "-Constructor-Failed-" + e.getLocalizedMessage());
					service = new BrisatoRecordFreeService(ctx);
				} finally {
					if (service == null) {
						service = new BrisatoRecordFreeService(ctx);
					}
				}

			} else {
				service = new BrisatoRecordFreeService(ctx);
			}
			break;
		case SIX_DOF:
			if (BrisatoVR.isClassExist(BrisatoService.sixdofclassName)) {
				try {
					Class<?> valsatraClass = Class
							.forName(BrisatoService.sixdofclassName);
					Constructor<?> con = valsatraClass
							.getConstructor(new Class[] { Context.class });
					// SIX_DOF, GESTURE and BASIS pro classes only need to extend
					// BrisatoBaseVerifyService.
					service = (BrisatoBaseVerifyService) con.newInstance(ctx);
					if (service == null) {
						service = new Brisato6DOFFreeService(ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ccc", BrisatoService.sixdofclassName
							+ "-Constructor-Failed-" + e.getLocalizedMessage());
					service = new Brisato6DOFFreeService(ctx);
				} finally {
					if (service == null) {
						service = new Brisato6DOFFreeService(ctx);
					}
				}

			} else {
				service = new Brisato6DOFFreeService(ctx);
			}
			break;
		case GESTURE:
			if (BrisatoVR.isClassExist(BrisatoService.gestureclassName)) {
				try {
					Class<?> gestureClass = Class
							.forName(BrisatoService.gestureclassName);
					Constructor<?> con = gestureClass
							.getConstructor(new Class[] { Context.class });
					service = (BrisatoBaseVerifyService) con.newInstance(ctx);
					if (service == null) {
						service = new BrisatoGestureFreeService(ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ccc", BrisatoService.gestureclassName
							+ "-Constructor-Failed-" + e.getLocalizedMessage());
					service = new BrisatoGestureFreeService(ctx);
				} finally {
					if (service == null) {
						service = new BrisatoGestureFreeService(ctx);
					}
				}
			} else {
				service = new BrisatoGestureFreeService(ctx);
			}
			break;
		case BASIS:
			if (BrisatoVR.isClassExist(BrisatoService.basisclassName)) {
				try {
					Class<?> basisClass = Class
							.forName(BrisatoService.basisclassName);
					Constructor<?> con = basisClass
							.getConstructor(new Class[] { Context.class });
					service = (BrisatoBaseVerifyService) con.newInstance(ctx);
					if (service == null) {
						service = new BrisatoBasisFreeService(ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ccc", BrisatoService.basisclassName
							+ "-Constructor-Failed-" + e.getLocalizedMessage());
					service = new BrisatoBasisFreeService(ctx);
				} finally {
					if (service == null) {
						service = new BrisatoBasisFreeService(ctx);
					}
				}
			} else {
				service = new BrisatoBasisFreeService(ctx);
			}
			break;
		case SENSOR:
			service = new BrisatoSensorService(ctx);
			break;
		case CAMERA:
			service = new BrisatoCameraService(ctx);
			break;
        case CAMERA2:
            service = new BrisatoCamera2Service(ctx);
            break;
		// Only reached when a TYPE value has no case above.
		default:
			throw new IllegalArgumentException(
					"Unknown Brisato Service Type, Please check it!");
		}
		// Set after construction, so getServiceType returns null while a constructor runs.
		if (service != null) {
			service.serviceType = serviceType;
		}
		// A null service is not cached, so a later call tries again.
		if (service == null) {
			BrisatoVR.logError("service is null, type is " + serviceType);
		} else {
			mSingletonServiceMap.put(serviceType, service);
		}
		return (T) service;
	}

	private TYPE serviceType;

	public Context getContext() {
		return mContext;
	}

	/**
	 * get a instance of BrisatoVRManager for system server call back
	 * @return a instance of INibiruVRManager for system server call back
	 */
	public INibiruVRManager getBrisatoManager() {
		return mBrisatoManager;
	}

	/**
	 * get ServiceType of this service object 
	 * @see TYPE
	 * @return ServiceType of this service object 
	 */
	public TYPE getServiceType() {
		return serviceType;
	}

	public static synchronized boolean isNeedCheckServiceState() {
		return mCheckStateList.size() > 0;
	}
	

	/**
     * get if this service is running on a brisato headworn device 
     * @param context Context a context of this app
     * @return if this service is running on a brisato headworn device 
     */
	public static boolean isBrisatoOS(Context context) {
		// A null context counts as not running on a Brisato device.
		if (context == null) {
			return false;
		}
		return ((INibiruVRManager) context.getSystemService("nibiruvr")) != null;
	}

	/**
	 * contains() keeps a service from being polled twice per checkServiceState.
	 */
	protected void addCheckRunningStateTask() {
		if (!mCheckStateList.contains(this)) {
			mCheckStateList.add(this);
			mCheckStateHandler.removeCallbacks(mCheckStateTask);
			mCheckStateHandler.postDelayed(mCheckStateTask, 100);
		}
	}

	protected void removeCheckRunningStateTask() {
		mCheckStateList.remove(this);
	}

    /**
     * Hook called by clearBrisatoService; the base class does nothing.
     */
    protected void stopService() {

    }
}
