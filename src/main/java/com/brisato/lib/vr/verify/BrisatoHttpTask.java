/*
 * Runs one GET request on an AsyncTask background thread and reports to an NVRHttpListener: a 200
 * body goes to onSuccess, any other status to onFailed with its code and message, and any
 * exception to onFailed with -1.
 */
package com.brisato.lib.vr.verify;

import android.os.AsyncTask;

import com.brisato.lib.vr.listener.NVRHttpListener;

import java.net.HttpURLConnection;

public class BrisatoHttpTask extends AsyncTask<String, String, String>{ 
	private NVRHttpListener callback;
	private String url;
	
	public BrisatoHttpTask(NVRHttpListener callback){
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... params) {
		url = params[0];
		HttpURLConnection conn = null; 
		try {
			conn = (HttpURLConnection) BrisatoRequestUtil.sendGetRequest(url, null, null); 
			int resCode = conn.getResponseCode();
			if (resCode == 200) { 
				String res = BrisatoRequestUtil.read2String(conn.getInputStream());
				// Both callbacks are called from doInBackground, so they run on the worker thread,
				// and the task's own result is always null.
				callback.onSuccess(res);
			}else{
				callback.onFailed(resCode, conn.getResponseMessage());
			}
		} catch (Exception e) {
			callback.onFailed(-1, e.getLocalizedMessage());
		} 
		return null;
	}
 
}
