/*
 * Adapts the voice SDK to the Brisato service layer: readyToInit obtains an SDK instance,
 * registers this object as its callback and starts it, and readyToExit stops and drops it.
 * Recognition callbacks from the SDK go first to one special listener, chosen by its runtime class
 * name, and then to a list of other listeners. PID and PROP values are cached so they can be
 * pushed again on resume and when the SDK reports it is ready. Until an SDK instance exists,
 * commands do nothing and queries return false.
 */
package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.voicesdk.IVoiceSdkService;
import com.brisato.voicesdk.OnVoiceServiceListener;
import com.brisato.voicesdk.VoiceSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrisatoVoiceProService extends BrisatoVoiceService implements OnVoiceServiceListener {
	/**
	 * A listener whose runtime class has exactly this name goes into the single
	 * voiceManagerListener slot instead of the list.
	 */
	private static final String XENGINE_NAME = "x.core.manager.ControlManager";
	/**
	 * Created lazily on first registration; a CopyOnWriteArrayList lets the callbacks iterate
	 * while listeners are added or removed.
	 */
	private List<IBrisatoVoiceListener> mBrisatoVoiceListeners;
	/**
	 * Last values passed to setVoicePID and setVoicePROP; 0 counts as unset and is never pushed to
	 * the SDK.
	 */
	private int currentPID=0;
	private int currentPROP=0;
	private IVoiceSdkService mVoiceService;
	private IBrisatoVoiceListener voiceManagerListener;

	public BrisatoVoiceProService(Context context) {
		super(context);
		BrisatoPayService.getInstance();
	}

	@Override
	public void cancelRecognizer() {
		if(null!=mVoiceService){
			mVoiceService.cancelRecognizer();
		}	
	}

	@Override
	public boolean getEnableVoice() {
		if(mVoiceService!=null){
			return mVoiceService.getEnableVoice();
		}
		return false;
	}

	@Override
	public int getVerifyPluginId() {
		return BrisatoPluginManager.getInstance().getVoicePluginId();
	}

	@Override
	public boolean isMicrophoneVoice() {
		if(mVoiceService!=null){
			return mVoiceService.isMicrophoneVoice();
		}
		return false;
	}


	@Override
	public void onAsrBegin() {
		if(null!=voiceManagerListener){
			voiceManagerListener.onVoiceBegin();
		}
		if(null!=mBrisatoVoiceListeners){
			for(IBrisatoVoiceListener listener:mBrisatoVoiceListeners){
				listener.onVoiceBegin();
			}
		}
	}

	@Override
	public void onAsrCancel() {
		if(null!=voiceManagerListener){
			voiceManagerListener.onVoiceCancel();
		}
		if(null!=mBrisatoVoiceListeners){
			for(IBrisatoVoiceListener listener:mBrisatoVoiceListeners){
				listener.onVoiceCancel();
			}
		}
	}

	@Override
	public void onAsrEnd() {
		if(null!=voiceManagerListener){
			voiceManagerListener.onVoiceEnd();
		}
		if(null!=mBrisatoVoiceListeners){
			for(IBrisatoVoiceListener listener:mBrisatoVoiceListeners){
				listener.onVoiceEnd();
			}
		}
	}

	@Override
	public void onAsrFinalResult(String text) {
		if(null!=voiceManagerListener){
			// The special listener sees the result first, and if it returns true the list
			// listeners never receive it.
			if(voiceManagerListener.onVoiceFinishResult(text)){
				return;
			}
		}
		if(null!=mBrisatoVoiceListeners){
			for(IBrisatoVoiceListener listener:mBrisatoVoiceListeners){
				listener.onVoiceFinishResult(text);
			}
		}
	}

	@Override
	public void onAsrFinishError(int errcode, String textcode) {
		if(null!=voiceManagerListener){
			voiceManagerListener.onVoiceFinishError(errcode, textcode);
		}
		if(null!=mBrisatoVoiceListeners){
			for(IBrisatoVoiceListener listener:mBrisatoVoiceListeners){
				listener.onVoiceFinishError(errcode, textcode);
			}
		}
	}

	@Override
	public void onAsrVolume(int volume) {
		if(null!=voiceManagerListener){
			voiceManagerListener.onVoiceVolume(volume);
		}
		if(null!=mBrisatoVoiceListeners){
			for(IBrisatoVoiceListener listener:mBrisatoVoiceListeners){
				listener.onVoiceVolume(volume);
			}
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
		// Re-applies cached values: after setVoicePID(5), for example, the SDK gets setPID(5)
		// again; zero values are skipped.
		if(mVoiceService!=null ){
			if(currentPID!=0){
				mVoiceService.setPID(currentPID);
			}
			if(currentPROP!=0){
				mVoiceService.setPROP(currentPROP);
			}
		}
	}

	@Override
	public void onServiceReady(boolean isReady) {
		if(isReady) {
			if(currentPID!=0){
				mVoiceService.setPID(currentPID);
			}
			if(currentPROP!=0){
				mVoiceService.setPROP(currentPROP);
			}
		}
		// Updates inherited state and tells each registered error listener whether the voice
		// service is ready.
		this.onServiceReady=isReady ? 1 : 0;
		serviceConnected=isReady;
		if(mServiceErrorListener!=null){
			for(int i=0;i<mServiceErrorListener.size();i++){
				mServiceErrorListener.get(i).onServiceReady(BrisatoService.TYPE.VOICE, isReady);
			}
		}
	} 


	@Override
	void readyToExit() {
		// Dropping the stopped instance lets readyToInit build a new one.
		if(null!=mVoiceService){
			mVoiceService.onStop();
			mVoiceService=null;
		}
	}

	@Override
	boolean readyToInit() {
		// An instance is created only on the first call, or the first after readyToExit; true is
		// returned at once, and binding finishes later through onServiceReady.
		if(null==mVoiceService){
			mVoiceService=VoiceSdk.getVoiceSdkService(getContext());
			mVoiceService.setOnVoiceServiceListener(this);
			mVoiceService.onStart();
		}
		return true;
	}

	@Override
	public void registerBrisatoVoiceListener(IBrisatoVoiceListener listener) {
		// Because matching is by class name, a second listener of that class replaces the first
		// rather than being added.
		if(listener.getClass().getName().equals(XENGINE_NAME)){
			voiceManagerListener=listener;
			return;
		}
		if (mBrisatoVoiceListeners==null) {
			mBrisatoVoiceListeners=new CopyOnWriteArrayList<IBrisatoVoiceListener>();
		}
		// Duplicates are ignored, so a listener registered twice is notified once.
		if (mBrisatoVoiceListeners.contains(listener)) {
			return;
		}
		mBrisatoVoiceListeners.add(listener);
	}

	@Override
	public void setEnableVoice(boolean enable) {
		if (null != mVoiceService) {
			mVoiceService.setEnableVoice(enable);
		}
	}

	@Override
	public void setVoicePID(int pid) {
		// The value is cached before forwarding so it survives a reconnect, even when no SDK
		// instance exists yet.
		this.currentPID=pid;
		if(mVoiceService!=null ){
			mVoiceService.setPID(pid);
		}
	}

	@Override
	public void setVoicePROP(int prop) {
		this.currentPROP=prop;
		if(mVoiceService!=null ){
			mVoiceService.setPROP(prop);
		}
	}

	@Override
	public void startRecording() {
		if(null!=mVoiceService){
			mVoiceService.startRecording();
		}
	}

	@Override
	public void stopRecording() {
		if(null!=mVoiceService){
			mVoiceService.stopRecording();
		}
	}

	@Override
	protected void stopService() {
		super.stopService();
	}	

	@Override
	public void unregisterBrisatoVoiceListener(IBrisatoVoiceListener listener) {
		if(listener==null){
			return;
		}
		if(listener.getClass().getName().equals(XENGINE_NAME)){
			voiceManagerListener=null;
			return;
		}
		if(null!=mBrisatoVoiceListeners){
			mBrisatoVoiceListeners.remove(listener);
		}	
	}
}
