/*
 * Mutable request that pairs an int action code with a map of string parameters and a start
 * method. Callers build one with an action, fill it with addParameter using the key constants
 * declared here, and later read it back through the getters. Every parameter is stored as a
 * string, so int and long values become decimal text, and flags such as hide or show are the
 * strings "true" and "false".
 */
package com.brisato.service;

import java.util.HashMap;
import java.util.Map;

public class BrisatoTask {

	public static final int SHOW_IMAGE_3D = 1;
	public static final int SHOW_IMAGE_360 = 2;
	public static final int SHOW_IMAGE_2D = 0;

	public enum START_METHOD {
		UNKNOWN, ACTIVITY, ACTIVITY_RESULT, BROADCAST
	}

	/**
	 * Keys are unique, so adding an existing key replaces its earlier value.
	 */
	Map<String, String> mParameters = new HashMap<String, String>();
	int mAction;
	/**
	 * Stays UNKNOWN until setStartMethod is called.
	 */
	START_METHOD mStartMethod = START_METHOD.UNKNOWN;

	/**
	 * Base for the action codes, which therefore come out as VIDEO_PLAY 101, OPEN_FILE 102,
	 * SHOW_IMAGE 103, SETTINGS 104, EXPLORER 105 and DEVICE_DRIVER 106.
	 */
	static final int TASK_ACTION = 100;


	/**
	 * "true" means hide, so the SHOW constant is "false"; these pair with EXPLORER_KEY_ACTIONBAR
	 * through the String overload of addParameter.
	 */
	public static final String EXPLORER_ACTIONBAR_HIDE = "true";
	public static final String EXPLORER_ACTIONBAR_SHOW = "false";

	/**
	 * Open file manager
	 */
	public static final int TASK_ACTION_OPEN_FILE = TASK_ACTION + 2;
	public static final String OPEN_FILE_ACTION_NAME = "com.brisato.vrfilemanager.action.VEFILEMANAGER";
	public static final String FILE_KEY_TYPE = "fileType";
	public static final String FILE_KEY_OPEN_FILE = "isOpen";
	/**
	 * Uses the same key "path" as SHOW_IMAGE_KEY_PATH, so only the action code tells the two
	 * apart.
	 */
	public static final String OPEN_FILE_KEY_PATH = "path";

	/**
	 * Show image
	 */
	public static final int TASK_ACTION_SHOW_IMAGE = TASK_ACTION + 3;
	public static final String SHOW_IMAGE_ACTION_NAME = "com.brisato.action.IMAGE_SHOW";
	public static final String SHOW_IMAGE_KEY_PATH = "path";
	public static final String SHOW_IMAGE_KEY_TYPE = "type";

	/**
	 * Open system settings
	 */
	public static final String SETTINGS_KEY_TYPE = "settings_type";
	public static final String SETTINGS_TYPE_MAIN = "android.settings.LANGUAGE_SETTINGS";
	public static final String SETTINGS_TYPE_SYSTEM = "android.brisato.settings.SYSTEM_SETTINGS";
	public static final String SETTINGS_TYPE_WIFI = "android.brisato.settings.WIFI_SETTINGS";
	public static final String SETTINGS_TYPE_BLUETOOTH = "android.brisato.settings.BLUE_SETTINGS";
	public static final String SETTINGS_TYPE_GENERAL = "android.brisato.settings.NORMAL_SETTINGS";
	public static final int TASK_ACTION_SETTINGS = TASK_ACTION + 4;

	/**
	 * Open explorer
	 */
	public static final int TASK_ACTION_EXPLORER = TASK_ACTION + 5;
	public static final String EXPLORER_KEY_URL = "url";
	public static final String EXPLORER_KEY_ACTIONBAR = "hideActionBar";

	/**
	 * Device driver
	 */
	public static final int TASK_ACTION_DEVICE_DRIVER = TASK_ACTION + 6;

	public static final String VIDEO_CONTROL_CLOSE = "com.brisato.videofinish";
	public static final String VIDEO_CONTROL_START = "com.brisato.videostart";
	public static final String VIDEO_CONTROL_PAUSE = "com.brisato.video.pause";
	public static final String VIDEO_CONTROL_RESUME = "com.brisato.video.resume";
	public static final String VIDEO_CONTROL_SEEKTO = "com.brisato.video.seekto";
	public static final String VIDEO_CONTROL_HIDE_CONTROLLER = "com.brisato.video.hidecontroller";

	/**
	 * "PATH" differs in case from the "path" keys above, and map keys are case-sensitive.
	 */
	public static final String VIDEO_KEY_PATH = "PATH";
	public static final String VIDEO_KEY_LOOP = "Loop";
	public static final String VIDEO_KEY_CONTROL = "video_play_control";
	public static final String VIDEO_KEY_CONTROL_PANEL = "hideController";
	public static final String VIDEO_KEY_PARAMETERS_MODE = "TYPE_MODEL";
	public static final String VIDEO_KEY_PARAMETERS_TYPE = "TYPE_2DOR3D";
	public static final String VIDEO_KEY_PARAMETERS_DECODE = "TYPE_DECODE";
	public static final String VIDEO_KEY_SEEKTO_TIME = "time";

	/**
	 * Passed through addParameter(String, int), these are stored as "0" or "1".
	 */
	public static final int VIDEO_KEY_LOOP_OFF = 0;
	public static final int VIDEO_KEY_LOOP_ON = 1;
	public static final int VIDEO_PARAMETERS_DECODE_HARDWARE = 0;
	public static final int VIDEO_PARAMETERS_DECODE_SOFTWARE = 1;


    /*
     * Play video
     */
	public static final int TASK_ACTION_VIDEO_PLAY = TASK_ACTION + 1;
	/**
	 * Values here are not in declaration order: normal is 0, 360 is 1, 180 is 2 and fulldome is 3.
	 */
	public static final int VIDEO_PARAMETERS_MODE_360 = 1;
	public static final int VIDEO_PARAMETERS_MODE_180 = 2;
	public static final int VIDEO_PARAMETERS_MODE_NORMAL = 0;
	public static final int VIDEO_PARAMETERS_MODE_FULLDOME = 3;

	public static final int VIDEO_PARAMETERS_TYPE_2D = 0;
	public static final int VIDEO_PARAMETERS_TYPE_3D = 1;

	public static final String VIDEO_CONTROL_PANEL_HIDE = "true";
	public static final String VIDEO_CONTROL_PANEL_SHOW = "false";

	/**
	 * Any int is accepted as the action; no check against the TASK_ACTION codes is made.
	 */
	public BrisatoTask(int action) {
		mAction = action;
	}

	public void addParameter(String key, int value) {
		// Concatenating with "" turns the number into decimal text, so
		// addParameter(VIDEO_KEY_LOOP, VIDEO_KEY_LOOP_ON) stores "1".
		mParameters.put(key, "" + value);
	}

	public void addParameter(String key, long value) {
		mParameters.put(key, "" + value);
	}

	public void addParameter(String key, String value) {
		mParameters.put(key, value);
	}

	public int getAction() {
		return mAction;
	}

	public Map<String, String> getParameters() {
		// Returns the map itself, so changes made by the caller also change this task.
		return mParameters;
	}

	public START_METHOD getStartMethod() {
		return mStartMethod;
	}

	public void removeParameter(String key) {
		// Has no effect when the key is absent.
		mParameters.remove(key);
	}

	public void setStartMethod(START_METHOD startMethod) {
		mStartMethod = startMethod;
	}

}
