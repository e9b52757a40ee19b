/*
 * Wraps one opened legacy android.hardware.Camera and drives its preview. Size helpers pick a
 * preview resolution: chooseOptimalSize and getOptimalSize look for one near a requested size, and
 * getBestPreViewSize favours 1280 wide or 720 high. Every startPreview overload ends in the
 * three-argument form, which applies parameters with the zoom clamp, attaches a buffered frame
 * callback and a texture, dispatches an "e_cpr" event carrying the applied size and starts
 * preview. stopPreview dispatches "e_cps", and close stops preview before releasing the camera and
 * re-enabling gesture recognition through the owning BrisatoCameraService's context.
 */
package com.brisato.service;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BrisatoCameraDevice {
	/**
	 * Lower bound applied to both sides of a candidate size in chooseOptimalSize, even when the
	 * requested size is smaller.
	 */
	private static final int MINIMUM_PREVIEW_SIZE = 320;
	public static final int BEST_PREVIEW_HEIGHT = 720;
	public static final int BEST_PREVIEW_WIDTH = 1280;
	private static final float[] OBJECT_RECOGNITION_DESIRED_PREVIEW_SIZE = {640, 480};
	BrisatoCameraService brisatoCameraService;
	//方便跟踪项目识别开始、结束时摄像头状态变化的Tag
	private int tag;

	/**
	 * Zero or negative leaves the zoom in the supplied parameters unchanged; a positive value is
	 * clamped to getMaxZoom in startPreview.
	 */
	public int cameraZoom = -1;
	/**摄像机.*/
	Camera mCamera;

	/**
	 * Set only when startPreview receives a non-null texture; cleared by stopPreview.
	 */
	SurfaceTexture mPreviewTexture;

	/**正在使用的摄像头.0:后置；1:前置*/
	private int usingCameraId = 0;


	public BrisatoCameraDevice(int cameraId, BrisatoCameraService brisatoCameraService, Camera camera){
		this.usingCameraId = cameraId;
		this.mCamera = camera;
		this.brisatoCameraService = brisatoCameraService;
	}

	private void  setPreviewCallback(Camera.PreviewCallback callback){
		Camera.Parameters parameters = mCamera.getParameters();
		int previewWidth = parameters.getPreviewSize().width;
		int previewHeight = parameters.getPreviewSize().height;
		int previewFormat = parameters.getPreviewFormat();
		PixelFormat pixelFormat = new PixelFormat();
		PixelFormat.getPixelFormatInfo(previewFormat, pixelFormat);
		// Bytes for one frame: for example 1280x720 in NV21 (12 bits per pixel) gives
		// 1280*720*12/8 = 1,382,400 bytes.
		int bufferSize = (previewWidth * previewHeight * pixelFormat.bitsPerPixel) / 8;
		Log.i("ccc", "Camera buffers will be " + previewWidth + "x" + previewHeight + "@"
				+ pixelFormat.bitsPerPixel + "bpp, " + bufferSize + "bytes.");
		mCamera.setPreviewCallbackWithBuffer(callback);
		// With setPreviewCallbackWithBuffer, frames are delivered only while queued buffers
		// remain, so the callback has to hand each buffer back through addCallbackBuffer or
		// delivery stops after five frames.
		for (int i = 0; i < 5; ++i) {
			mCamera.addCallbackBuffer(new byte[bufferSize]);
		}
	}


	/**根据给定的图像识别分辨率选取合适的预览分辨率.*/
	@SuppressWarnings("deprecation")
	protected Camera.Size chooseOptimalSize(Camera camera, final Camera.Size[] supportedSizes, int width, int height) {
		// For a 640x480 request, min(640,480)=480 and max(480,320)=480; for 200x150, the result is
		// raised to 320.
		final int minSize = Math.max(Math.min(width, height), MINIMUM_PREVIEW_SIZE);

		// Collect the supported resolutions that are at least as big as the
		// preview Surface

		// Desired size must be passed in as (width, height).
		final Camera.Size desiredSize = camera.new Size(width, height);
		boolean exactSizeFound = false;
		final List<Camera.Size> bigEnough = new ArrayList<Camera.Size>();
		final List<Camera.Size> tooSmall = new ArrayList<Camera.Size>();
		final StringBuffer validSizes = new StringBuffer();
		final StringBuffer rejectedSizes = new StringBuffer();
		for (final Camera.Size option : supportedSizes) {
			if (option.equals(desiredSize)) {
				// Set the size but don't return yet so that remaining sizes
				// will still be logged.
				exactSizeFound = true;
			}

			// With minSize 480: 800x600 and 720x480 qualify, while 640x360 is rejected because its
			// height is below 480.
			if (option.height >= minSize && option.width >= minSize) {
				bigEnough.add(option);
				validSizes.append(option.width + "*" + option.height + ".");
			} else {
				tooSmall.add(option);
				rejectedSizes.append(option.width + "*" + option.height + ".");
			}
		}
		Log.i("ccc", "Desired size: " + desiredSize.width + "*" + desiredSize.height + ", min size: "
				+ minSize + "x" + minSize);
		Log.i("ccc", "Valid preview sizes: [" + validSizes.toString() + "]");
		Log.i("ccc", "Rejected preview sizes: [" + rejectedSizes.toString() + "]");
		if (exactSizeFound) {
			Log.i("ccc", "Exact size match found." + desiredSize.width + "*" + desiredSize.height);
			return desiredSize;
		}

		// Pick the smallest of those, assuming we found any
		if (bigEnough.size() > 0) {
			final Camera.Size chosenSize;
			// Smallest area among the qualifying sizes: 720x480 (345,600) is chosen over 800x600
			// (480,000).
			chosenSize = Collections.min(bigEnough, new CompareSizesByArea());
			Log.i("ccc", "Chosen size: " + chosenSize.width + "x" + chosenSize.height);
			return chosenSize;
		} else {
			Log.i("ccc", "Couldn't find any suitable preview size");
			// Falls back to the first supported size; an empty array throws
			// ArrayIndexOutOfBoundsException here.
			return supportedSizes[0];
		}
	}

	static class CompareSizesByArea implements Comparator<Camera.Size> {
		@Override
		public int compare(final Camera.Size lhs, final Camera.Size rhs) {
			// We cast here to ensure the multiplications won't overflow
			return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
		}
	}


	/**
	 * 关闭摄像机.
	 */
	public void close(){
		// Preview is stopped first because stopPreview only acts, and only sends its event, while
		// mCamera is still set.
		stopPreview();
		releaseCamera();
	}

	/**开始自动聚焦.*/
	public void doAutoFocus() {
		if(mCamera!=null){
			List<String> focusModes = mCamera.getParameters().getSupportedFocusModes();
			// Only FOCUS_MODE_AUTO support is checked; the focus result is logged and not reported
			// to the caller.
			if(!focusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO)) {
				Log.e("ccc", "doAutoFocus failed, camera not support auto focus !"+mCamera.getParameters().getFocusMode()+", SupportedFocusModes: "+ Arrays.toString(focusModes.toArray()));
				return;
			}
			mCamera.autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					Log.d("ccc", "onAutoFocus."+success);
				}
			});
		}else{
			Log.e("ccc", "doAutoFocus failed, camera is null !");
		}
	}

	/**
	 * 返回摄像头支持的最佳分辨率,优先1280*720.
	 */
	public int[] getBestPreViewSize() {
		// Search order: exact 1280x720, then the first width of 1280 at any height, then the first
		// wider size with height 720. If none matches, the camera's current preview size is kept.
		Camera.Parameters params = mCamera.getParameters();
		StringBuffer sizeText = new StringBuffer();
		List<Camera.Size> sizeList = params.getSupportedPreviewSizes();
		for (Camera.Size size : sizeList) {
			sizeText.append(size.width + "*" + size.height).append(".");
		}
		int bestWidth = params.getPreviewSize().width, bestHeigth = params.getPreviewSize().height;
		boolean find = false;
		for (Camera.Size size : sizeList) {
			if (size.width == BEST_PREVIEW_WIDTH && size.height == BEST_PREVIEW_HEIGHT) {
				bestWidth = size.width;
				bestHeigth = size.height;
				find = true;
				break;
			}
		}
		if (!find) {
			// A single pass takes the first entry that matches either rule, so list order decides:
			// for [1920x720, 1280x960] the result is 1920x720.
			for (Iterator<Camera.Size> it = sizeList.iterator(); it.hasNext();) {
				Camera.Size size = it.next();
				if (size.width == BEST_PREVIEW_WIDTH) {
					bestWidth = size.width;
					bestHeigth = size.height;
					break;
				} else if (size.width > BEST_PREVIEW_WIDTH && size.height == BEST_PREVIEW_HEIGHT) {
					bestWidth = size.width;
					bestHeigth = size.height;
					break;
				}
			}
		}

		int[] bestSize =  new int[]{bestWidth, bestHeigth};
		Log.d("ccc", bestWidth + "X" + bestHeigth+ ", camera support size : "+sizeText.toString());
		return bestSize;
	}

	/**
	 * 返回摄像头实例.
	 */
	public Camera getCamera() {
		return mCamera;
	}

	/**根据给定的图像识别分辨率选取合适的预览分辨率.*/
	@SuppressWarnings("deprecation")
	public Camera.Size getOptimalSize(int width, int height) {
		List<Camera.Size> supportSizeList = mCamera.getParameters().getSupportedPreviewSizes();
		final Camera.Size[] supportedSizes = new Camera.Size[supportSizeList.size()];
		int index = 0;
		for(Camera.Size size : supportSizeList){
			// The sizes are copied into an array because chooseOptimalSize takes one; an exact
			// match returns a new Size and not a list entry.
			supportedSizes[index] = mCamera.new Size(size.width, size.height);
			index++;
		}
		return chooseOptimalSize(mCamera, supportedSizes, width, height);
	}


	/**
	 * 返回默认摄像头：支持的预览大小集合.
	 */
	public List<Camera.Size> getSupportSizeList() {
		// Null after releaseCamera, which sets mCamera to null.
		if(mCamera == null){
			return null;
		}

		return  mCamera.getParameters().getSupportedPreviewSizes();
	}

	/**返回正在预览的SurfaceTexture*/
	public SurfaceTexture getSurfaceTexture(){
		return mPreviewTexture;
	}

	public int getTag(){
		return tag;
	}

	/**
	 * 释放摄像机
	 */
	public void releaseCamera() {
		if (mCamera != null) {
			// Nulling after release makes repeat calls skip the release, but the gesture lookup
			// below still runs each time and needs brisatoCameraService.
			mCamera.release();
			mCamera = null;
		}

		final BrisatoGestureService gestureService = BrisatoService.getBrisatoService(BrisatoService.TYPE.GESTURE,brisatoCameraService.getContext());
		if(gestureService.isEnable()){
			gestureService.setEnableGesture(true);
		}
	}


	/**设置camera Preview的zoom值*/
	public void setCameraZoom(int zoom){
		// Stored only; it takes effect on the next startPreview call that passes non-null
		// parameters.
		cameraZoom = zoom;
	}

	public void setPreviewSize(int width, int height){
		if(mCamera == null){
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		params.setPreviewSize(width, height);
		// Applied at once; Camera.setParameters throws a RuntimeException if the camera rejects
		// the size.
		mCamera.setParameters(params);
	}

	public void setTag(int tag){
		this.tag = tag;
	}


	/**
	 * 预览.
	 */
	public boolean startPreview(SurfaceTexture previewTexture, int previewWidth, int previewHeight) {
		if (mCamera == null) {
			Log.e("ccc", "Camera Open failed !!!");
			return false;
		}
		Camera.Parameters params = mCamera.getParameters();

		// The requested size is mapped to a supported one first, so the size applied may differ,
		// e.g. a 700x500 request can become 720x480.
		Camera.Size size = getOptimalSize(previewWidth, previewHeight);
		params.setPreviewSize(size.width, size.height);
		return startPreview(previewTexture, params, null);

	}

	/**
	 * 预览.
	 */
	public boolean startPreview(SurfaceTexture previewTexture,Camera.Parameters params, Camera.PreviewCallback previewCallback) {
		if(mCamera == null){
			Log.e("ccc", "Camera Open failed !!!");
			return false;
		}
		try {
			// Null parameters keep the camera's current settings, and cameraZoom is ignored.
			// Example clamp: cameraZoom 50 with getMaxZoom 30 sets 30.
			if(params!=null){
				if(cameraZoom>0){
					if(cameraZoom>params.getMaxZoom()){
						params.setZoom(params.getMaxZoom());
					}else{
						params.setZoom(cameraZoom);
					}
				}
				mCamera.setParameters(params);
			}

			// The buffered callback is installed before preview starts so the first frames land in
			// queued buffers; a null callback leaves any earlier one in place.
			if(previewCallback!=null) {
				setPreviewCallback(previewCallback);
			}
			// A null texture keeps the previous preview target and the stored mPreviewTexture.
			if(previewTexture!=null){
				mCamera.setPreviewTexture(previewTexture);
				mPreviewTexture = previewTexture;
			}

			// Reads back the size the camera actually applied, so the event carries e.g.
			// "1280,720" and not the requested size.
			final Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
			BrisatoEvent event = new BrisatoEvent("e_cpr");
			event.setObjData("preview_size", previewSize.width+","+previewSize.height);
			BrisatoEventManager.getInstance().dispatchEvent(event);
			Log.d("ccc", "CameraDevice: preview.w." + previewSize.width + ".h." + previewSize.height + ".zoom."
					+ mCamera.getParameters().getZoom() + ".max." + mCamera.getParameters().getMaxZoom()+ ",fps."+Arrays.toString(mCamera.getParameters().getSupportedPreviewFrameRates().toArray())+".frameRate."+mCamera.getParameters().getPreviewFrameRate()+
					".sceneMode."+mCamera.getParameters().getSceneMode()+".flashMode."+mCamera.getParameters().getFlashMode()+".focusMode."+mCamera.getParameters().getFocusMode()+".white."+mCamera.getParameters().getWhiteBalance());
			mCamera.startPreview();

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 预览.
	 */
	public boolean startPreview(SurfaceTexture previewTexture) {
		// Uses the camera's current parameters and attaches no frame callback.
		return startPreview(previewTexture, null, null);
	}

	/**
	 * 预览.
	 */
	public boolean startPreview(SurfaceTexture previewTexture, Camera.PreviewCallback previewCallback) {
		return startPreview(previewTexture, null, previewCallback);
	}

	/**
	 * 预览.
	 */
	public boolean startPreview(Camera.PreviewCallback previewCallback) {
		// Frames go only to the callback; no preview texture is set here.
		return startPreview(null, null, previewCallback);
	}

	/**
	 * 预览.
	 */
	public boolean startPreviewWithBestSize(SurfaceTexture previewTexture) {
		if (mCamera == null) {
			Log.e("ccc", "Camera Open failed !!!");
			return false;
		}
		Camera.Parameters params = mCamera.getParameters();

		//选择合适的预览尺寸
		int[] bestPreViewSize = getBestPreViewSize();
		// The chosen size is set on a fresh parameter copy, which the three-argument startPreview
		// applies together with the zoom.
		params.setPreviewSize(bestPreViewSize[0], bestPreViewSize[1]);

		return startPreview(previewTexture, params, null);
	}

	/**停止自动聚焦.*/
	public void stopAutoFocus(){
		if(mCamera!=null){
			mCamera.cancelAutoFocus();
		}else{
			Log.e("ccc", "stopAutoFocus failed, camera is null !");
		}
	}

	/**
	 * 停止预览.
	 */
	public void stopPreview() {
		if (mCamera != null) {
			// Frame delivery is detached before preview stops; the "e_cps" event is sent only when
			// a camera is present.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mPreviewTexture = null;

			BrisatoEventManager.getInstance().dispatchEvent(new BrisatoEvent("e_cps"));
		}
	}

}
