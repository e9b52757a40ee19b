/*
 * Manages Android Camera2 cameras for the service layer. The constructor starts a background
 * handler thread and registers an availability callback on it; that callback records each camera
 * id's available state in cameraStateMap and notifies the listener stored by getCameraStatus when
 * the id matches currentCameraId. openSingleCamera2 and openDualCamera2 create one
 * BrisatoCameraCallback per role (single, left, right) and open the camera on that thread. On
 * open, the callback wraps the CameraDevice in a BrisatoCamera2Device, adds it to mDeviceList, and
 * later frames come back through onCameraFrameRev, which routes them by role. stopPreview and
 * stopService shut the thread down and close every listed device.
 */
package com.brisato.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.listener.NVRCameraStatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BrisatoCamera2Service extends BrisatoService {

	/**
	 * Adapts CameraDevice.StateCallback to BrisatoCamera2Device.StateCallback. mDevice stays null
	 * until the first onOpened, so a disconnect or error before that reaches the listener with a
	 * null device.
	 */
	class BrisatoCameraCallback extends CameraDevice.StateCallback {
		/**
		 * Role handed to the wrapper built in onOpened; the service's onCameraFrameRev uses it to
		 * pick which of its three callback fields receives frames.
		 */
		BrisatoCamera2Device.CAMERA_ID mCameraId;
		BrisatoCamera2Device mDevice;
		BrisatoCamera2Device.StateCallback mCallback;
		public BrisatoCameraCallback(BrisatoCamera2Device.StateCallback callback, BrisatoCamera2Device.CAMERA_ID cameraId){
			this.mCameraId = BrisatoCamera2Device.CAMERA_ID.DEFAULT_SINGLE;
			this.mCallback = callback;
			this.mCameraId = cameraId;
		}

		/**
		 * Reached from the service's onCameraFrameRev and passes the frame on together with the
		 * wrapper created on open.
		 */
		public void onCameraFrameRev(ImageReader frame){
			if(mCallback!=null){
				mCallback.onCameraFrameRev(mDevice, frame);
			}
		}

		/**
		 * Reported as a close, but the wrapper stays in mDeviceList until the service's
		 * stopPreview clears the list.
		 */
		@Override
		public void onDisconnected(CameraDevice cameraDevice) {
			if(mCallback!=null){
				mCallback.onCameraClosed(mDevice);
			}
		}

		@Override
		public void onError(CameraDevice cameraDevice, int error) {
			if(mCallback!=null){
				mCallback.onCameraError(mDevice, error);
			}
		}

		@Override
		public void onOpened(CameraDevice cameraDevice) {
			// A repeated onOpened reuses the first wrapper, and the contains check keeps the same
			// wrapper from being listed twice.
			if(mDevice == null){
				mDevice = new BrisatoCamera2Device(mCameraId, BrisatoCamera2Service.this, cameraDevice);
				if(!mDeviceList.contains(mDevice)){
					mDeviceList.add(mDevice);
				}
			}
			if(mCallback!=null){
				mCallback.onCameraOpened(mDevice);
			}
		} 
	}
	/*Camera 0*/
	private BrisatoCameraCallback mBrisatoCameraCallback_Single;
	/*Camera L*/
	private BrisatoCameraCallback mBrisatoCameraCallback_Left;

	/*Camera R*/
	private BrisatoCameraCallback mBrisatoCameraCallback_Right;

	/**
	 * Written only by availabilityCallback; an id that was never reported reads as not idle in
	 * getCameraIsIdle.
	 */
	Map<String, Boolean> cameraStateMap = new HashMap<>();

	NVRCameraStatusListener nvrCameraStatusListener;

	/**
	 * Only availability events for this id reach nvrCameraStatusListener; set by getCameraStatus.
	 */
	String currentCameraId;
	
	/**
	 * Registered with mCameraHandler, so both methods run on the camera thread and update the map
	 * before notifying the listener.
	 */
	CameraManager.AvailabilityCallback availabilityCallback = new CameraManager.AvailabilityCallback() {
		@Override
		public void onCameraAvailable(String cameraId) {
			cameraStateMap.put(cameraId, true);
			if(nvrCameraStatusListener!=null){
				if(TextUtils.equals(cameraId, currentCameraId)){
					nvrCameraStatusListener.cameraIdle();
				}
			}
		}
		@Override
		public void onCameraUnavailable(String cameraId) {
			cameraStateMap.put(cameraId, false);
			if(nvrCameraStatusListener!=null){
				if(TextUtils.equals(cameraId, currentCameraId)){
					nvrCameraStatusListener.cameraBusy();
				}
			}
		}
	};

	/**
	 * Filled by onOpened in the order cameras finish opening, which is the index getCamera2Device
	 * expects; emptied by stopPreview.
	 */
	List<BrisatoCamera2Device> mDeviceList = new ArrayList<>();
	/**
	 * Field initializers run after super(context) returns, so this relies on mContext being set by
	 * the BrisatoService constructor.
	 */
	CameraManager mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

	HandlerThread mCameraHandlerThread;
	Handler mCameraHandler;

	public BrisatoCamera2Service(Context context) {
		super(context);
		// The handler must be bound to a started thread's looper before it is used for the
		// registration below and for openCamera.
		if(mCameraHandlerThread==null){
			mCameraHandlerThread = new HandlerThread("brisato_camera_thread");
			mCameraHandlerThread.start();
			mCameraHandler = new Handler(mCameraHandlerThread.getLooper());
		}
		// CameraManager reports the current availability of every known camera right after
		// registration, which is what first fills cameraStateMap.
		mCameraManager.registerAvailabilityCallback(availabilityCallback, mCameraHandler);
	}

	/**
	 * The index is a position in open order, not a camera id; an index past the number of opened
	 * devices throws IndexOutOfBoundsException.
	 */
	public final BrisatoCamera2Device getCamera2Device(int cameraIndex){
		return mDeviceList.get(cameraIndex);
	}
	
	public final CameraManager getCamera2Manager(){
		return mCameraManager;
	}

	/**
	 * Returns the last availability event for the id, or false for a null or never-reported id.
	 */
	public final boolean getCameraIsIdle(String cameraId){
		if(cameraId!=null && cameraStateMap!=null){
			if(cameraStateMap.containsKey(cameraId)){
				return cameraStateMap.get(cameraId);
			}
		}
		return false;
	}
	
	/**************************************************************
	 ********************* Camera2 API(begin) *******************
	 **************************************************************/
	public final int getCameraNum(){
		// A CameraAccessException is logged and counted as zero cameras.
		try {
			String[] idList =  mCameraManager.getCameraIdList();
			if(idList!=null){
				return idList.length;
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Without camera hardware it reports busy once and returns without storing the listener.
	 * Otherwise it turns gesture recognition off, stores the id and listener so later availability
	 * events reach them, and reports the current state once. A null listener clears the stored
	 * one.
	 */
	public final void getCameraStatus(String cameraId, NVRCameraStatusListener listener){

		if(!NVRUtils.hasCamera(getContext())){
			if(listener!=null){
				listener.cameraBusy();
			}
			return;
		}

		final BrisatoGestureService gestureService = BrisatoService.getBrisatoService(BrisatoService.TYPE.GESTURE, getContext());
		if(gestureService.isEnable()){
			gestureService.setEnableGesture(false);
		}

		currentCameraId = cameraId;
		nvrCameraStatusListener = listener;
		if(listener==null){
			return;
		}
		if(getCameraIsIdle(cameraId)){
			nvrCameraStatusListener.cameraIdle();
		}else{
			nvrCameraStatusListener.cameraBusy();
		}
	}

	/**是否有摄像头.*/
	public final boolean hasCamera() {
		PackageManager pm = mContext.getPackageManager();
		if (pm.hasSystemFeature("android.hardware.camera")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each role's callback is the one from the latest open call for that role; a frame for a role
	 * that was never opened is dropped.
	 */
	public final void  onCameraFrameRev(BrisatoCamera2Device device, ImageReader imageReader){
		BrisatoCamera2Device.CAMERA_ID id = device.getCameraId();
		switch (id){
			case DUAL_LEFT:
				if(mBrisatoCameraCallback_Left!=null){
					mBrisatoCameraCallback_Left.onCameraFrameRev(imageReader);
				}
				break;

			case DUAL_RIGHT:
				if(mBrisatoCameraCallback_Right!=null){
					mBrisatoCameraCallback_Right.onCameraFrameRev(imageReader);
				}
				break;

			case DEFAULT_SINGLE:
				if(mBrisatoCameraCallback_Single!=null){
					mBrisatoCameraCallback_Single.onCameraFrameRev(imageReader);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Either id may be null to skip that side, so two nulls still return true. Opening is
	 * asynchronous: true only means the requests were issued, and success arrives through
	 * onOpened. If the right side throws, false is returned while the left request is already
	 * issued. The fps ranges are only logged.
	 */
	public final boolean openDualCamera2(String leftCameraId, String rightCameraId, BrisatoCamera2Device.StateCallback callback){
		try {
			if(leftCameraId!=null) {
				CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(leftCameraId);
				BrisatoVR.logDebug("Left Camera Fps Range : " + Arrays.toString(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)));
				mBrisatoCameraCallback_Left = new BrisatoCameraCallback(callback, BrisatoCamera2Device.CAMERA_ID.DUAL_LEFT);
				mCameraManager.openCamera(leftCameraId, mBrisatoCameraCallback_Left, mCameraHandler);
			}
			if(rightCameraId!=null) {
				CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(rightCameraId);
				BrisatoVR.logDebug("Right Camera Fps Range : " + Arrays.toString(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)));
				mBrisatoCameraCallback_Right = new BrisatoCameraCallback(callback, BrisatoCamera2Device.CAMERA_ID.DUAL_RIGHT);
				mCameraManager.openCamera(rightCameraId, mBrisatoCameraCallback_Right, mCameraHandler);
			}
			return true;
		} catch (CameraAccessException e) {
			e.printStackTrace();
			BrisatoVR.logError("openCamera2 failed, " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * A null id issues nothing and still returns true; success is reported later through the
	 * callback's onOpened.
	 */
	public final boolean openSingleCamera2(String cameraId, BrisatoCamera2Device.StateCallback callback){
		try {
			if(cameraId!=null) {
				mBrisatoCameraCallback_Single = new BrisatoCameraCallback(callback, BrisatoCamera2Device.CAMERA_ID.DEFAULT_SINGLE);
				mCameraManager.openCamera(cameraId, mBrisatoCameraCallback_Single, mCameraHandler);
			}
			return true;
		} catch (CameraAccessException e) {
			e.printStackTrace();
			BrisatoVR.logError("openCamera2 failed, " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * The two-argument Map.remove deletes the entry only while it still maps to this instance.
	 */
	@Override
	protected final void stopService() {
		stopPreview();
		// The thread is gone, so the next getBrisatoService builds a new instance.
		mSingletonServiceMap.remove(TYPE.CAMERA2, this);
	}

	/**
	 * 停止预览,释放摄像头.
	 */
	public final void stopPreview() {
		// Unregistering first keeps new availability events from being posted to a handler whose
		// thread is quitting.
		mCameraManager.unregisterAvailabilityCallback(availabilityCallback);
		if(mCameraHandlerThread!=null){
			// quitSafely lets messages already queued run, and join waits for them; if join is
			// interrupted the thread and handler fields keep their values.
			mCameraHandlerThread.quitSafely();
			try {
				mCameraHandlerThread.join();
				mCameraHandlerThread = null;
				mCameraHandler = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Closed after the join, so a device whose open callback was still queued is closed too.
		for(BrisatoCamera2Device device : mDeviceList){
			if(device!=null) {
				device.close();
			}
		}
		mDeviceList.clear();
	}
	
	/**************************************************************
	 ********************* Camera2 API(end) ***********************
	 **************************************************************/
}
