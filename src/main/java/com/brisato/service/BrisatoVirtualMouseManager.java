/*
 * Binds to the first installed service that answers the virtual mouse intent action and forwards
 * cursor and start/stop calls to it over its AIDL interface. registerService must come first;
 * mService is set only when onServiceConnected arrives, so resetMousePos and setEnableMouse return
 * false until then. The listener hears true on connect and false on disconnect.
 */
package com.brisato.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import com.brisato.lib.vr.NVRLog;
import com.brisato.virtualmouse.aidl.IVirtualMouseService;

import java.util.List;

public class BrisatoVirtualMouseManager {

	public interface VirtualMouseServiceListener {
		public void onServiceRegisterResult(boolean success);
	}

	Context mContext;

	IVirtualMouseService mService;

	ServiceConnection mServiceConnection;

	VirtualMouseServiceListener mListener;

	static final String SERVICE_NAME = "com.brisato.vr.vrinputdevices.VirtualMouseService";

	/**
	 * Set when bindService succeeds or the connection arrives; cleared when the service
	 * disconnects or is unregistered.
	 */
	boolean isServiceEnable = false;

	public boolean isServiceEnable() {
		return isServiceEnable;
	}

	public boolean registerService(Context context,
			VirtualMouseServiceListener listener) {
		// A null context or listener returns false without binding.
		if (context != null && listener != null) {
			mContext = context.getApplicationContext();
			mListener = listener;
			// When a proxy is already held, only the context and listener are replaced and false
			// is returned.
			if (mService == null) {
				if (mServiceConnection != null) {
					unregisterService();
				}
				mServiceConnection = new ServiceConnectionImpl();
				final PackageManager pm = mContext.getPackageManager();
				List<ResolveInfo> brisatoServices = pm.queryIntentServices(
						new Intent(SERVICE_NAME), 0);
				if (brisatoServices != null && brisatoServices.size() > 0) {
					// bind to the first matching service
					Intent intent = new Intent(SERVICE_NAME);
					intent.setComponent(new ComponentName(
							brisatoServices.get(0).serviceInfo.packageName,
							brisatoServices.get(0).serviceInfo.name));
					boolean bindResult = mContext.bindService(intent,
							mServiceConnection, Context.BIND_AUTO_CREATE);
					if (bindResult) {
						isServiceEnable = true;
					}
					// Returns true once a matching service is found, even if bindService failed;
					// isServiceEnable then stays false.
					return true;
				} else {
					NVRLog.e("VR MOUSE SERVICE IS NOT FOUND!");
				}
			}
		}
		return false;
	}

	public boolean resetMousePos() {
		if (mService != null && isServiceEnable) {
			DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
			try {
				// Integer halves of the display size, e.g. 1920x1080 gives a move of 960, 540.
				mService.moveCursorBy(displayMetrics.widthPixels / 2,
						displayMetrics.heightPixels / 2);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public boolean setEnableMouse(boolean enable) {
		if (mService != null && isServiceEnable) {
			try {
				// Matching the current state returns true with no remote call; enabling also
				// recentres the cursor, ignoring that result.
				if (mService.isActive() == enable) {
					return true;
				} else if (enable) {
					mService.start();
					resetMousePos();
				} else {
					mService.stop();
				}
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public void unregisterService() {
		// Acts only while a proxy is held, then clears all connection state.
		if (mContext != null && mServiceConnection != null && mService != null) {
			mContext.unbindService(mServiceConnection);
			mServiceConnection = null;
			mService = null;
			isServiceEnable = false;
		}
	}

	class ServiceConnectionImpl implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			NVRLog.i("VR MOUSE SERVICE HAS CONNECTED");
			mService = IVirtualMouseService.Stub.asInterface(service);
			isServiceEnable = true;
			if (mListener != null) {
				mListener.onServiceRegisterResult(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			NVRLog.e("VR MOUSE SERVICE CONNECTED FAILED");
			// Clearing the proxy makes later calls return false until a new connection arrives.
			mService = null;
			isServiceEnable = false;
			if (mListener != null) {
				mListener.onServiceRegisterResult(false);
			}
		}

	}
}
