/*
 * Lazily created singleton whose instance initialiser logs VERSION once, when getInstance first
 * builds it; double-checked locking on the volatile field keeps concurrent first calls from
 * creating two instances. The static helpers log under TAG with a fixed class-name prefix.
 */
package com.brisato.service;

import android.util.Log;

public class BrisatoPayService {
	public static final String TAG= "ccc";

	private static volatile BrisatoPayService instance = null;
	public static final String VERSION = "V1.3.8." + "20191101";
	{
		Log.d(TAG, "[BrisatoSDKProService] Version : " + VERSION);
	}
	
	private BrisatoPayService(){ }
	
	public static BrisatoPayService getInstance() {
		if (instance == null) {
			synchronized (BrisatoPayService.class) {
				if (instance == null) {
					instance = new BrisatoPayService();
				}
			}
		}
		return instance;
	}


	public static void logD(String content) {
		Log.d(TAG, "BrisatoPayService" + "->"+ content);
	}
	
    public static void logE(String content) {
        Log.e(TAG, "BrisatoPayService" + "->"+ content);
    }
    
    public static void logW(String content) {
        Log.w(TAG, "BrisatoPayService" + "->"+ content);
    }
}
