package com.brisato.lib.vr;

import android.util.Log;

/**
 *
 * Log相关操作
 */
public class NVRLog {

    /** 当前日志级别*/
    public static int LOG_LEVEL = -1;
    /** log level：日志级别数组*/
    private static boolean[] levelEnabled = {true, true, false, false, false};//[0]:error,[1]:warn,[2]info,[3]debug,[4]verbose
    /** log输出的tag*/
    public static String LOG_TAG = "ccc";
    /** 是否输出日志*/
    public static boolean DEBUG = true;

    /**
     * log debug 信息
     *
     * @param msg log message
     */
    public static void d(String msg) {
        // A message prints only if DEBUG is on and its level slot is enabled. Slots run 0 error, 1
        // warn, 2 info, 3 debug, 4 verbose.
        if (DEBUG && levelEnabled[3]) {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * log error信息
     *
     * @param msg log message
     */
    public static void e(String msg) {
        if (DEBUG && levelEnabled[0]) {
            Log.e(LOG_TAG, msg);
        }
    }

    /**
     * log info信息
     *
     * @param msg log message
     */
    public static void i(String msg) {
        if (DEBUG && levelEnabled[2]) {
            Log.i(LOG_TAG, msg);
        }
    }

    /**
     * 设置日志级别，小于0则关闭所有日志输出
     *
     * @param level 日志级别
     */
    static void setLogLev(int level) {
        Log.i(LOG_TAG, "log level: " + level);
        LOG_LEVEL = level;
        // A negative level turns DEBUG off, and the loop below then clears every slot. A
        // non-negative level never turns DEBUG back on.
        if (level < 0) {
            NVRLog.DEBUG = false;
        }
        // Levels above 4 are rejected, but LOG_LEVEL has already been recorded.
        if (level > levelEnabled.length - 1) {
            Log.w(LOG_TAG, "INVALID LOG LEVEL: " + level);
            return;
        }

        for (int i = 0; i < levelEnabled.length; i++) {
            // Enables every slot up to the level. For example, level 2 enables error, warn and
            // info.
            if (i <= level) {
                levelEnabled[i] = true;
            } else {
                levelEnabled[i] = false;
            }
        }
    }

    /**
     * log verbose信息
     *
     * @param msg log message
     */
    public static void v(String msg) {
        if (DEBUG && levelEnabled[4]) {
            Log.v(LOG_TAG, msg);
        }
    }

    /**
     * log warn信息
     *
     * @param msg log message
     */
    public static void w(String msg) {
        if (DEBUG && levelEnabled[1]) {
            Log.w(LOG_TAG, msg);
        }
    }
}
