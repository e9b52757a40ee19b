/*
 * Abstract marker service holding camera settings that callers set before recognition starts and
 * the subclass reads when it configures the camera: camera id, preferred preview size, zoom, frame
 * rate and native library name. It declares the start, stop and pose query methods subclasses
 * implement, gives default camera and SLAM accessors, and verifies against the marker plugin id.
 */
package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

public abstract class BrisatoMarkerService extends BrisatoBaseVerifyService {
    public final static String KEY_DETECT_STATUS = "p_detect_status";

    /**
     * -1 means no manual id; BrisatoMarkerProService applies only values >= 0.
     */
    protected int manualSetCameraId = -1;
    public int BEST_PREVIEW_WIDTH = 640;
    public int BEST_PREVIEW_HEIGHT = 480;
    /**
     * A negative zoom or non-positive frame rate leaves the camera's own setting;
     * BrisatoMarkerProService may overwrite both fields from config or the nearest supported rate.
     */
    public int cameraZoom = -1;
    public int cameraFrameRate = -1;
    protected String markerSoName = null;

    public BrisatoMarkerService(Context context) {
        super(context);
    }

	public abstract void startMarkerRecognize();

	public abstract void stopMarkerRecognize();

	public abstract void setBrisatoMarkerListener(IBrisatoMarkerListener brisatoMarkerListener);

	public abstract float[] getMarkerViewMatrix();

	public abstract float[] getMarkerViewMatrix(int markerId);

	public abstract void getRotAndPosMatrix(float[] rotMatrix, float[] posMatrix);

	public abstract float[] getProjection();

	public abstract float[] getProjection(int eye);
	
	public abstract String getParameters(String key);

	public abstract void setParameters(String key, String value);

	/**
	 * Defaults report no SLAM and no camera device, and the focus calls do nothing.
	 */
	public boolean isSlamInited(){
		return false;
	}

	public BrisatoCameraDevice getBrisatoCameraDevice() {
		return null;
	}

	public void doAutoFocus() {

	}

	public void stopAutoFocus() {

	}

	public void setCameraId(int id) {
        manualSetCameraId = id;
    }

    public void setLoadMarkerSoName(String soName) {
        markerSoName = soName;
    }

    public void setCameraZoom(int zoom) {
	    cameraZoom = zoom;
    }

    public void setCameraFrameRate(int fps) {
        cameraFrameRate = fps;
    }

    public void setPreviewSize(int width, int height) {
        BEST_PREVIEW_WIDTH = width;
        BEST_PREVIEW_HEIGHT = height;
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getMarkerPluginId();
    }

    public interface IBrisatoMarkerListener {
		void onStartSuccess();
		void onFailedCameraBusy();
		void onFailedLibError();
	}
}
