/*
 * Gathers static helpers the VR library uses to reach other apps and the platform. It builds
 * broadcasts and activity intents that carry a command string and the sender's package under the
 * nvr_intent_cmd and nvr_intent_pkg extras, and reads those extras back. It also queries packages
 * and activities, converts display size to meters, chooses the native library name, and maps debug
 * key/value commands onto a BrisatoVRService. sendIntentFromNative and sendLaunchIntent both build
 * an intent and hand it to sendIntent, which starts the activity without animation. The cached
 * language and the user library name are static state shared by every caller, changed only by
 * their setters or the first language lookup.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.qualcomm.svrapi.SvrApi;

import java.util.Locale;

/**
 * Static helpers for intents, package queries, display metrics and native library selection.
 */
class BrisatoVRApi {

	static int AUTO_INCREASE_NUMBER = 72;

	/**
	 * Extra key for the command string; written by broadcastIntent, sendIntentFromNative and
	 * sendLaunchIntent, and read back by getCommandStringFromIntent.
	 */
	static final String INTENT_NVR_CMD = "nvr_intent_cmd";
	/**
	 * Extra key for the sending app's package name, read back by getPackageStringFromIntent.
	 */
	static final String INTENT_NVR_PKG = "nvr_intent_pkg";
	static int NVR_JAR_RELEASE_DATE = 20200521;
	static int NVR_JAR_RELEASE_SVN = 24301;
	static int NVR_JAR_VERSION = 325;
	/**
	 * Returned to the remote service through the getSdkVersion callback in BrisatoVRManager.
	 */
	static int NVR_SDK_VERSION = -1;
	static int NVR_UNITY_JAR_VERSION = 200521;
	/**
	 * Cached language code; while it is null or empty, getCurrentLanguage reads the default locale
	 * on its next call.
	 */
	private static String currentLanguage = null;

	/**
	 * parseAdbCMD sets this to -2 when the grid texture key arrives with value 2.
	 */
	public static int gridTextureId = -1;

	static final String TAG = NVRLog.LOG_TAG;

	/**
	 * When non-null, this name wins over every other rule in getNVRLib; it is set only through
	 * setUserSoName.
	 */
	private static String userSoName = null;

	/**
	 * Broadcasts the given action, made explicit only when both package and class are non-empty;
	 * otherwise any receiver registered for the action can get it. The uri is read without a null
	 * check, so callers pass an empty string when there is no data.
	 */
	static void broadcastIntent(final Activity act, final String action, final String toPackage, final String toClass,
			final String command, final String uri) {
		Log.d(TAG, "broadcastIntent: action: '" + action + "' toPackage: '" + toPackage + "/" + toClass + "' command: '"
				+ command + "' uri: '" + uri + "'");

		// Create the intent based on specified action
		Intent erMainIntent = new Intent(action);

		// A partial target, such as a package with no class, leaves the intent implicit.
		if (toPackage != null && !toPackage.isEmpty() && toClass != null && !toClass.isEmpty()) {
			final ComponentName erMainPackage = new ComponentName(toPackage, toClass);
			// Enforce sending a explicit intent to the particular package/class
			erMainIntent.setComponent(erMainPackage);
			Log.d(TAG, "Sending explicit broadcast: " + erMainPackage.flattenToString());
		}

		// Parse the uri into intent object.
		if (uri.length() > 0) {
			erMainIntent.setData(Uri.parse(uri));
		}
		erMainIntent.putExtra(INTENT_NVR_CMD, command);
		// Records the sending app's package, which getPackageStringFromIntent reads on the
		// receiving side.
		erMainIntent.putExtra(INTENT_NVR_PKG, act.getApplicationContext().getPackageName());
		act.sendBroadcast(erMainIntent);
	}

	/**
	 * Posts to the UI thread so it can be called from a native or render thread. finishAffinity
	 * closes this activity and those below it in the task with the same affinity, and
	 * overridePendingTransition(0, 0) suppresses the exit animation.
	 */
	static void finishAffinityOnUiThread(final Activity act) {
		// Finish the activity on the UI thread
		act.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "finishAffinityOnUiThread calling finish()");
				act.finishAffinity();
				act.overridePendingTransition(0, 0);
			}
		});
	}

	static void finishOnUiThread(final Activity act) {
		// Finish the activity on the UI thread
		act.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "finishOnUiThread calling finish()");
				act.finish();
				act.overridePendingTransition(0, 0);
			}
		});
	}

	/**
	 * Returns an empty string rather than null when the intent or the extra is missing, so callers
	 * can compare without null checks.
	 */
	public static String getCommandStringFromIntent(Intent i) {
		String ret = "";
		if (i != null) {
			String s = i.getStringExtra(INTENT_NVR_CMD);
			if (s != null) {
				ret = s;
			}
		}
		return ret;
	}

	/**
	 * Reads the default locale's language, such as "en", only while no non-empty value is cached,
	 * so a later locale change shows up only after setCurrentLanguage replaces the value.
	 */
	static String getCurrentLanguage() {
		if (currentLanguage == null || currentLanguage.isEmpty()) {
			currentLanguage = Locale.getDefault().getLanguage();
		}
		return currentLanguage;
	}

	static float getDisplayHeight(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		final float METERS_PER_INCH = 0.0254f;
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixels divided by dots per inch give physical inches: 2560 px at 515 dpi is about 4.97
		// in, and 4.97 × 0.0254 is about 0.126 m.
		float inches = dm.heightPixels / dm.ydpi;
		return inches * METERS_PER_INCH;
	}

	static float getDisplayWidth(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		final float METERS_PER_INCH = 0.0254f;
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Same conversion along the x axis, with xdpi, which can differ from ydpi.
		float inches = dm.widthPixels / dm.xdpi;
		return inches * METERS_PER_INCH;
	}

	static Intent getLaunchIntentForPackage(Context context, String pkgName) {
		try {
			// An absent package throws NameNotFoundException and ends in a null return; otherwise
			// the name is replaced by the one in ApplicationInfo.
			ApplicationInfo ai = context.getPackageManager().getPackageInfo(pkgName, 0).applicationInfo;
			pkgName = ai.packageName;
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
			if (launchIntent != null) {
				// FLAG_ACTIVITY_NEW_TASK is needed when the caller's context is not an Activity.
				// setFlags replaces any flags already on the intent.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			return launchIntent;
		} catch (NameNotFoundException e) {
			Log.e("ccc", "getLaunchIntentForPackage Failed NameNotFoundException, pkg = " + pkgName + " , "
					+ e.getMessage());
			// Callers get null both for an unknown package and for one that has no launcher
			// activity.
			return null;
		}
	}

	/**
	 * Passes -1 for both options, so the demo meta-data is skipped and the manifest version, or 2,
	 * decides the name.
	 */
	static String getNVRLib(Context context, boolean isFullName) {
		return getNVRLib(context, isFullName, -1, -1);
	}

	/**
	 * Selection order: a user-set name, then the BRISATO_NDK_SO_V2 meta-data (only when
	 * useDemoNDKSo is 1), then the manifest version. That version defaults to 2 and is overridden
	 * by nvrVersion only when nvrVersion is above 2. Example: manifest 3 with nvrVersion -1 gives
	 * "libnvr_v3.so", or "nvr_v3" when isFullName is false.
	 */
	static String getNVRLib(Context context, boolean isFullName, int nvrVersion, int useDemoNDKSo) {
		if (userSoName != null) {
			BrisatoVR.logDebug("[User] NVR Loader : " + userSoName);
			if (isFullName) {
				return "lib" + userSoName + ".so";
			}
			return userSoName;
		}
		String demoLibName;

		if (useDemoNDKSo == 1 && (demoLibName = BrisatoVR.getMetaData(context, "BRISATO_NDK_SO_V2")) != null) {
			BrisatoVR.logDebug("[NDK Config] NVR Loader : " + demoLibName);
			if (isFullName) {
				return demoLibName;
			}
			// Strips the "lib" prefix and the ".so" suffix, so "libdemo.so" becomes "demo"; the
			// meta-data value is expected in that form.
			return demoLibName.substring(3, demoLibName.length() - 3);
		}

		int ver = getNVRLibVersion(context);

		if (ver < 0) {
			ver = 2;
		}
		if (nvrVersion > 2) {
			ver = nvrVersion;
		}

		Log.v(NVRLog.LOG_TAG, "NVR Loader Ver: " + ver + ", isFullName=" + isFullName);

		if (isFullName) {
			return "libnvr_v" + ver + ".so";
		}
		return "nvr_v" + ver;
	}

	/**
	 * Returns -1 if the package lookup fails or the app has no meta-data at all. Returns 2 if
	 * meta-data exists but has no BrisatoVRVersion key.
	 */
	static int getNVRLibVersion(Context context) {
		int ver = -1;
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null) {
				Bundle md = info.metaData;
				if (md != null) {
					// A present key returns its integer. A missing key gives 2, and so does a key
					// stored with another type, since Bundle.getInt returns the default then.
					ver = md.getInt("BrisatoVRVersion", 2);
				} else {
					Log.w(NVRLog.LOG_TAG, "cannot load core lib version: no set");
				}
			} else {
				Log.e(NVRLog.LOG_TAG, "cannot load core lib version: error");
			}
		} catch (NameNotFoundException e1) {
			// After a failed lookup, ver stays -1, which getNVRLib turns into 2.
			e1.printStackTrace();
		}
		return ver;
	}

	/**
	 * Same empty-string rule as getCommandStringFromIntent, applied to the sender package extra.
	 */
	public static String getPackageStringFromIntent(Intent i) {
		String ret = "";
		if (i != null) {
			String s = i.getStringExtra(INTENT_NVR_PKG);
			if (s != null) {
				ret = s;
			}
		}
		return ret;
	}

	/**
	 * Looks up the package with GET_ACTIVITIES and scans its declared activities for an exact
	 * match on the fully qualified class name. An unknown package, missing info or no activities
	 * all return false.
	 */
	static boolean isActivityInPackage(final Activity act, String packageName, String fullyQualifiedActivityName) {
		Log.d(TAG, "isActivityInPackage( '" + packageName + "', '" + fullyQualifiedActivityName + "' )");

		final PackageManager pm = act.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
			Log.d(TAG, "isActivityInPackage: package " + packageName + " does NOT exist on device!");
			return false;
		}

		if (pi == null) {
			Log.d(TAG, "Could not get package info for " + packageName + "!");
			return false;
		}

		if (pi.activities == null) {
			Log.d(TAG, "Package " + packageName + "has no activities!");
			return false;
		}

		for (int i = 0; i < pi.activities.length; ++i) {
			Log.d(TAG, "activity[" + i + "] = " + pi.activities[i]);
			// compare activity names
			if (pi.activities[i] != null && pi.activities[i].name.equals(fullyQualifiedActivityName)) {
				Log.d(TAG, "Found activity " + fullyQualifiedActivityName + " in package " + packageName + "!");
				return true;
			}
		}
		return false;
	}

	static boolean isLandscapeApp(Activity act) {
		final Display display = act.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		Log.d(TAG, "getRotation():" + rotation);
		// Only quarter-turn rotations from the display's natural orientation count as landscape,
		// so ROTATION_0 returns false even on a device whose natural orientation is landscape.
		return (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
	}

	static boolean isTime24HourFormat(Activity act) {
		String hours = Settings.System.getString(act.getContentResolver(), "time_12_24");

		// A missing or empty setting counts as 12-hour; any other value than "12", such as "24",
		// counts as 24-hour.
		return ((hours != null) && !hours.isEmpty() && !hours.equals("12"));
	}

	static boolean packageIsInstalled(Activity act, String packageName) {
		final PackageManager pm = act.getPackageManager();
		try {
			// Only the lookup's success matters; the returned info is discarded.
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			Log.d(TAG, "Package " + packageName + " does NOT exist on device");
			return false;
		}
		Log.d(TAG, "Package " + packageName + " exists on device");
		return true;
	}

	/**
	 * Handles the named keys FPS, DISTORTION, LOG, TRACE and SCREENSHOT first, then parses the key
	 * as an integer id for the generic int or string settings. Each branch returns, so one action
	 * runs per call.
	 */
	public static void parseAdbCMD(BrisatoVRService brisatoVRService, String key, int value, String strValue) {
		Log.d("ccc", "ACTION_ADB_CMD : key[" + key + "]," + "value[" + value + "]" + strValue);
		
		if ("FPS".equals(key)) {
			// Only value 1 enables; any other value, 2 included, disables.
			brisatoVRService.setEnableFPS(value == 1);
			return;
		}
		
		if ("DISTORTION".equals(key)) {
			brisatoVRService.setDistortionEnable(value == 1);
			return;
		}
		if ("LOG".equals(key)) {
			brisatoVRService.setIntKeyValue(BrisatoVRService.NVR_ENABLE_LOG, value);
			return;
		}
		if ("TRACE".equals(key)) {
			brisatoVRService.setIntKeyValue(BrisatoVRService.NVR_ENABLE_TRACE, value);
			return;
		}
		if ("SCREENSHOT".equals(key)) {
			brisatoVRService.startScreenShot(null, 0, 0, 0, 0, null);
			return;
		}

		Integer keyValue = null;
		try {
			keyValue = Integer.valueOf(key);
		} catch (Exception e) {
			// A non-numeric key becomes id -1 and is then passed on like any other id.
			keyValue = -1;
			Log.e("ccc", e.getLocalizedMessage());
		}
		
		// Only value 2 on the grid texture id takes this path; other values for that id reach
		// setIntKeyValue below.
		if (keyValue == BrisatoVRService.NVR_DTR_GRID_TEXTURE && value == 2) {
			BrisatoVRApi.gridTextureId = -2;
			return;
		}

		if (keyValue == BrisatoVRService.NVR_SVR_API_VSYNC) {
			SvrApi.logVsyncTime = (value == 1);
			return;
		}
		
		
		
		// Only Integer.MIN_VALUE passes this test, so it marks a string command: strValue, with
		// null turned into "", is stored, and the int slot for the same id is reset to 0.
		if (value <= Integer.MIN_VALUE) {
			if (strValue == null) {
				strValue = "";
			}
			brisatoVRService.setStringKeyValue(keyValue, strValue);
			brisatoVRService.setIntKeyValue(keyValue, 0);
		} else {
			brisatoVRService.setIntKeyValue(keyValue, value);
		}
	}

	/**
	 * Adds the sender package under "brisato_vr_pkg", a different key from INTENT_NVR_PKG, and
	 * starts the activity with no animation in either direction. Any exception, not only a missing
	 * activity, is logged and reported as false.
	 */
	static boolean sendIntent(final Activity act, Intent i) {

		if (i == null) {
			return false;
		}

		try {
			i.putExtra("brisato_vr_pkg", act.getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			act.startActivity(i);
			act.overridePendingTransition(0, 0);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.e(NVRLog.LOG_TAG, "startActivity " + i + " not found!");
		} catch (Exception ex) {
			Log.e(NVRLog.LOG_TAG, "sendIntentFromNative threw exception " + ex);
		}
		return false;
	}

	/**
	 * Builds the same intent as broadcastIntent but starts an activity through sendIntent instead
	 * of broadcasting, and returns whether the start succeeded.
	 */
	static boolean sendIntentFromNative(final Activity act, final String action, final String toPackage,
			final String toClass, final String command, final String uri) {
		Log.d(TAG, "SendIntentFromNative: action: '" + action + "' toPackage: '" + toPackage + "/" + toClass
				+ "' command: '" + command + "' uri: '" + uri + "'");

		// Create the intent based on specified action
		Intent erMainIntent = new Intent(action);

		if (toPackage != null && !toPackage.isEmpty() && toClass != null && !toClass.isEmpty()) {
			final ComponentName erMainPackage = new ComponentName(toPackage, toClass);
			// Enforce sending a explicit intent to the particular package/activity
			erMainIntent.setComponent(erMainPackage);
			Log.d(TAG, "Sending explicit intent: " + erMainPackage.flattenToString());
		}

		// Parse the uri into intent object.
		if (uri.length() > 0) {
			erMainIntent.setData(Uri.parse(uri));
		}

		erMainIntent.putExtra(INTENT_NVR_CMD, command);
		erMainIntent.putExtra(INTENT_NVR_PKG, act.getApplicationContext().getPackageName());

		return BrisatoVRApi.sendIntent(act, erMainIntent);
	}

	static boolean sendLaunchIntent(final Activity act, final String toPackage, final String command,
			final String uri) {
		Log.d(TAG, "sendLaunchIntent: '" + toPackage + "' command: '" + command + "' uri: '" + uri + "'");

		// Targets the package's launcher activity; a missing package or one without a launcher
		// gives null, and the method returns false before any extras are set.
		Intent i = act.getPackageManager().getLaunchIntentForPackage(toPackage);
		if (i == null) {
			Log.d(TAG, "sendLaunchIntent: null destination activity");
			return false;
		}

		// Add our custom command (if any)
		i.putExtra(INTENT_NVR_CMD, command);
		i.putExtra(INTENT_NVR_PKG, act.getApplicationContext().getPackageName());

		if (uri.length() > 0) {
			i.setData(Uri.parse(uri));
		}

		return BrisatoVRApi.sendIntent(act, i);
	}

	/**
	 * Window flags are changed on the UI thread, which owns the view hierarchy, so the method can
	 * be called from any thread.
	 */
	static void setActivityWindowFullscreen(final Activity act) {
		// Change the window flags on the UI thread
		act.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN )");
				act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
	}

	static void setCurrentLanguage(String language) {
		currentLanguage = language;
		Log.d(TAG, "Current language set to '" + language + "'.");
	}

	/**
	 * A non-null name takes priority in getNVRLib, and passing null restores the meta-data and
	 * version rules.
	 */
	static void setUserSoName(String userSoName) {
		BrisatoVRApi.userSoName = userSoName;
	}
}
