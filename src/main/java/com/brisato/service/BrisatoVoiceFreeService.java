package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

/**
 * <p>
 * <b>BrisatoVoiceFreeService is the free Voice Service, used when the pro
 * voice service is not available.</b>
 * </p>
 */

public class BrisatoVoiceFreeService extends BrisatoVoiceService {

	/**
	 * Built by BrisatoService.getBrisatoService when the pro voice class is absent or fails to
	 * construct.
	 */
	public BrisatoVoiceFreeService(Context ctx) {
		super(ctx);
	}

	@Override
	public int getVerifyPluginId() {
		return BrisatoPluginManager.getInstance().getVoicePluginId();
	}

	@Override
	protected void readyToExit() {
	}

	/**
	 * This free service always returns false here.
	 */
	@Override
	protected boolean readyToInit() {
		return false;
	}

	@Override
	protected void verifyResult(int result) {
	}
}
