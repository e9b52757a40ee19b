/*
 * Drives marker recognition by opening a camera, feeding its preview frames to the native SLAM
 * interface and exposing the resulting marker pose and projection matrices. startMarkerRecognize
 * calls initSlamApi, which registers the "e_co" listener and asks the camera service for the
 * camera's status; an idle camera is opened asynchronously, and the listener's handler then
 * fetches the camera device and runs slamCore. slamCore configures and starts the preview with
 * this object as frame callback, initialises SLAM and reports the outcome through
 * notifyServiceStatus and the marker listener. The paused and slamInitSucc flags are shared by all
 * of these: matrix and parameter queries return empty arrays, null or nothing until slamInitSucc
 * is true, and stopMarkerRecognize sets paused before releasing the camera service and clearing
 * slamInitSucc.
 */
package com.brisato.service;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.BrisatoUnityHelper;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.listener.NVRCameraStatusListener;
import com.brisato.lib.vr.sensor.BrisatoSLAMInterface;
import com.brisato.lib.vr.tracker.SensorDataManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Also the Camera.PreviewCallback handed to startPreview in slamCore, so onPreviewFrame receives
 * each frame.
 */
public class BrisatoMarkerProService extends BrisatoMarkerService implements Camera.PreviewCallback {
	/**
	 * Obtained in initSlamApi and set to null by stopMarkerRecognize, which is why cameraIdle
	 * checks it before opening the camera.
	 */
	BrisatoCameraService cameraService;
	/**
	 * Set from the event tag; a negative tag leaves any previous device in place. Returned by
	 * getBrisatoCameraDevice and used for auto focus.
	 */
	BrisatoCameraDevice cameraDevice;

	/**
	 * True only after initSlam succeeds in slamCore, until stopMarkerRecognize or a busy-camera
	 * report clears it; gates every SLAM query and frame delivery.
	 */
	private boolean slamInitSucc = false;
	/**
	 * Set by stopMarkerRecognize and cleared by startMarkerRecognize; slamCore and onPreviewFrame
	 * do nothing while it is true.
	 */
	private boolean paused;

	// No initialiser: readyToInit, run from the super-constructor, sets it from meta-data.
	private int slamCameraId;

	private IBrisatoMarkerListener brisatoMarkerListener;
	/**
	 * One buffer reused by getMarkerViewMatrix, so each call overwrites the array earlier callers
	 * received.
	 */
	float[] viewMatrix = new float[16];// 是一个4x4矩阵
	BrisatoEventListener brisatoEventListener = new BrisatoEventListener() {

		@Override
		public void handleEvent(BrisatoEvent event){
			if (!event.isTargetEvent("e_co"))
				return;

			// A non-negative tag is taken as the id of the opened camera and leads to slamCore; a
			// negative tag reports the camera as busy.
			if (event.getTag() >= 0) {
				cameraDevice = cameraService.getCameraDevice(event.getTag());

				slamCore();
			} else {
				BrisatoVR.logError("camera open failed !!!");
				if (brisatoMarkerListener != null) {
					brisatoMarkerListener.onFailedCameraBusy();
				}
			}
			// These checks only log; slamCore itself returns early and reports busy when the
			// device or its camera is missing.
			if (cameraDevice == null) {
				BrisatoVR.logError("cameraDevice is null !!!");
			}

			if (cameraDevice != null && cameraDevice.getCamera() == null) {
				BrisatoVR.logError("cameraDevice.getCamera is null !!!");
			}
		}

		@Override
		public String[] receivedEventTypes() {
			return new String[] {
					"e_co"
			};
		}
	};

	public BrisatoMarkerProService(Context context) {
		super(context);
	}

	/**
	 * Refreshes the MarkerData assets under external storage at slam/<package>/Data when
	 * camera_para.dat is missing or was last modified more than 24 hours (86,400,000 ms) ago; a
	 * file written 25 hours earlier is over the limit and triggers the copy, one written 1 hour
	 * earlier does not.
	 */
	private void copyMarkerData() {
		final String markerDataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/slam/" + getContext().getPackageName() + "/Data";
		File cameraParaFile = new File(markerDataPath + "/camera_para.dat");
		boolean needsCopy;

		if (cameraParaFile.exists()) {
			long lastModify = cameraParaFile.lastModified();
			long now = System.currentTimeMillis();
			needsCopy = now - lastModify > 24 * 3600 * 1000L;
		} else {
			needsCopy = true;
		}
		if (needsCopy) {
			NVRUtils.copyAssetsToSDCard(getContext(), "MarkerData", markerDataPath);
		}
	}

	@Override
	void readyToExit(){
		stopMarkerRecognize();
	}

    @Override
    boolean readyToInit(){
       // The copy always runs on the main thread; from other threads it is posted to the main
       // looper, so it may finish after readyToInit has returned.
       if (!NVRUtils.isMainThread()) {
           Log.w("ccc", "Not run in UIThread, so use handler to post runnable !!!");
           new Handler(getContext().getMainLooper()).post(new Runnable() {
               @Override
               public void run() {
                   copyMarkerData();
               }
           });
       } else {
           copyMarkerData();
       }

       // A value that is not an integer makes Integer.valueOf throw NumberFormatException; with no
       // meta-data slamCameraId keeps the int default 0.
       String cameraIdStr =BrisatoVR.getMetaData(mContext, "BRISATO_SLAM_CAMERA_ID");
        if (cameraIdStr != null) {
            slamCameraId = Integer.valueOf(cameraIdStr);
        }

        return true;
    }

    @Override
    void verifyResult(int code){
        super.verifyResult(code);

        // After a successful verify this reports MARKER as ready; notifyServiceStatus reports again
        // once SLAM init has run.
        if (available) {
            serviceConnected = true;
            onServiceReady = 1;
            if (mServiceErrorListener != null) {
                for (int i = 0; i < mServiceErrorListener.size(); ++i) {
                    mServiceErrorListener.get(i).onServiceReady(BrisatoService.TYPE.MARKER, true);
                }
            }
        }
    }

	/**
	 * The listener is registered before the camera is requested so the handler is in place when
	 * the camera opens; slamCore is reached only through that handler.
	 */
	private void initSlamApi() {
        BrisatoEventManager.getInstance().registerEventListener(brisatoEventListener);

        Log.d("ccc", "slam camera id : " + manualSetCameraId + "," + slamCameraId);
		// A camera id from setCameraId overrides the meta-data id: manual 1 with meta-data 0 gives
		// 1, while the default manual -1 keeps 0.
		if (manualSetCameraId >= 0) {
		    slamCameraId = manualSetCameraId;
		}
		cameraService =
                BrisatoService.getBrisatoService(BrisatoService.TYPE.CAMERA, mContext);
        cameraService.getCameraStatus(slamCameraId, new NVRCameraStatusListener() {
            @Override
            public void cameraBusy() {
                // A busy camera clears slamInitSucc and reports onFailedCameraBusy; no retry is
                // made here.
                Log.e("ccc", "\n\nBrisatoSlam failed, because camera is busy !!!\n\n");
                slamInitSucc = false;
                if (brisatoMarkerListener != null) {
                    brisatoMarkerListener.onFailedCameraBusy();
                }
            }

            @Override
            public void cameraIdle() {
                if (cameraService != null) {
                    cameraService.openCameraAsync(slamCameraId);
                }
            }
        });
	}

    /**
     * Mirrors slamInitSucc into serviceConnected and onServiceReady (1 or 0) and reports it to
     * every listener, so a failed initSlam reverses the ready report sent by verifyResult.
     */
    private void notifyServiceStatus() {
        if (slamInitSucc) {
            serviceConnected = true;
            onServiceReady = 1;
        } else {
            serviceConnected = false;
            onServiceReady = 0;
        }

        if (mServiceErrorListener != null) {
            for (int i = 0; i < mServiceErrorListener.size(); ++i) {
                mServiceErrorListener.get(i).onServiceReady(
                        TYPE.MARKER, serviceConnected
                );
            }
        }
    }

    /**
     * Loaded in slamCore on first use and kept; if reading yields null, the read is tried again on
     * the next slamCore call.
     */
    HashMap<String, String> cameraConfigMap = null;
	/**
	 * Order matters here. Preview size, zoom and frame rate go into parameters before
	 * startPreview. initSlam gets the preview size and the opened camera's id. The method returns
	 * early with onFailedCameraBusy when stop already ran (paused) or there is no camera.
	 */
	private void slamCore() {
        if (paused || cameraDevice == null || cameraDevice.getCamera() == null) {
            BrisatoVR.logError("slamCore failed, because cameraDevice is null or has paused !!! paused=" + paused);
            if (brisatoMarkerListener != null) {
                brisatoMarkerListener.onFailedCameraBusy();
            }
            return ;
        }

        final BrisatoVRService brisatoVRService =
                BrisatoVR.getUsingBrisatoVRServiceGL();

		Camera camera = cameraDevice.getCamera();
		Camera.Parameters parameters = camera.getParameters();

        // The preferred size is BEST_PREVIEW_WIDTH x BEST_PREVIEW_HEIGHT, 640x480 unless
        // setPreviewSize or an earlier slamCore changed it.
        int[] previewSize = getBestPreViewSize(parameters.getSupportedPreviewSizes());
        // With no listed size near the preferred one, the camera's current preview size is kept.
        if (previewSize == null) {
            previewSize = new int[]{parameters.getPreviewSize().width, parameters.getPreviewSize().height};
        }
        parameters.setPreviewSize(previewSize[0], previewSize[1]);
		if (cameraConfigMap == null) {
            cameraConfigMap = BrisatoVR.readConfigData("system/etc/BrisatoCameraConfig.txt");
        }
        if (cameraConfigMap != null) {
            // A camera_zoom entry overrides any zoom given to setCameraZoom and is stored in
            // cameraZoom.
            String cameraZoomStr = cameraConfigMap.get("camera_zoom");
            if (cameraZoomStr != null) {
                cameraZoom = Integer.valueOf(cameraZoomStr);
                Log.d("ccc", "load camera zoom from config, value is " + cameraZoom);
            }
        }
		// A negative zoom leaves the camera's zoom unchanged. A value above getMaxZoom is replaced
		// by getMaxZoom().
		if (cameraZoom >= 0) {
		    parameters.setZoom(cameraZoom > parameters.getMaxZoom() ? parameters.getMaxZoom() : cameraZoom);
        }
        // The first supported rate equal to the request or within 10 of it is used and written
        // back to cameraFrameRate: a request of 30 with supported [15, 24, 30] stops at 24, since
        // |24 - 30| = 6 < 10. With no rate that close, the requested value is set unchanged.
        if (cameraFrameRate > 0) {
            List<Integer> fps = parameters.getSupportedPreviewFrameRates();
            for (int f : fps) {
                if (f == cameraFrameRate) {
                    break;
                } else if (Math.abs(f - cameraFrameRate) < 10) {
                    cameraFrameRate = f;
                    break;
                }
            }
            parameters.setPreviewFrameRate(cameraFrameRate);
        }
		// The chosen size is stored back so the surface texture below gets the same size and later
		// calls prefer it.
		BEST_PREVIEW_WIDTH = previewSize[0];
		BEST_PREVIEW_HEIGHT = previewSize[1];
		Log.d("ccc", "preview.w." + BEST_PREVIEW_WIDTH + ".h." + BEST_PREVIEW_HEIGHT
                + ".zoom." + parameters.getZoom() + ".max." + parameters.getMaxZoom()
                + "," + "fps." + Arrays.toString(parameters.getSupportedPreviewFrameRates().toArray()));

		SurfaceTexture surfaceTexture = brisatoVRService.getVRView() == null ? null
				: brisatoVRService.getVRView().getCameraPreViewSurfaceTexture(BEST_PREVIEW_WIDTH, BEST_PREVIEW_HEIGHT);
		if (surfaceTexture == null) {
			Log.w("ccc", "\n\n\nBe carefull why surfaceTexture is null, BrisatoVRView is null ? " + (brisatoVRService.getVRView() == null));
        }

		// When a BrisatoUnityHelper instance exists, its texture replaces the one from the VR
		// view.
		if (BrisatoUnityHelper.getInstance() != null) {
            surfaceTexture = BrisatoUnityHelper.getInstance().getSurfaceTexture(); // support unity slam
        }

        // Passing this registers onPreviewFrame as frame callback; the event after it is
        // dispatched only once startPreview has been called.
        cameraDevice.startPreview(surfaceTexture, parameters, this);
        BrisatoEventManager.getInstance().dispatchEvent(BrisatoEvent.newInstance("e_cspm"));

        // The library name has to reach the interface before initSlam; it goes to
        // BrisatoSLAMInterface directly because this class's setParameters drops calls until
        // slamInitSucc is true.
        if (markerSoName != null) {
			BrisatoVR.logDebug("marker service load -> " + markerSoName);
			BrisatoSLAMInterface.setParameters("marker_so_name", markerSoName);
		}
		// initSlam receives the final preview size, which may differ from the preferred one, and
		// the resolved camera id.
		slamInitSucc = BrisatoSLAMInterface.initSlam(mContext, previewSize[0], previewSize[1], slamCameraId);
		notifyServiceStatus();
        if (brisatoMarkerListener != null) {
        	if (slamInitSucc) {
                brisatoMarkerListener.onStartSuccess();
            } else {
				brisatoMarkerListener.onFailedLibError();
			}
        }
		// With quaternion tracking, accelerometer, gyroscope and magnetic-field listeners are
		// registered one by one when a SensorDataManager exists, otherwise autoRegisterAGMListener
		// is used.
		if (slamInitSucc) {
        	if (brisatoVRService.getNVRSensor() != null) {
        		if (brisatoVRService.getNVRSensor().getTrackingType() == Platform.TRACKING_QUAT) {
					// register the sensor types needed by this tracking type
					SensorDataManager sensorDataManager = brisatoVRService.getNVRSensor().getSensorDataManager();
					if (sensorDataManager != null) {
						sensorDataManager.registerListener(Platform.TRACKING_TYPE_ACCELEROMETER);
						sensorDataManager.registerListener(Platform.TRACKING_TYPE_GYROSCOPE);
						sensorDataManager.registerListener(Platform.TRACKING_TYPE_TYPE_MAGNETIC_FIELD);
					} else {
						brisatoVRService.getNVRSensor().autoRegisterAGMListener();
					}
				}
			}
		}

		// resume runs last, after the sensors are registered.
		if (slamInitSucc) {
			BrisatoSLAMInterface.resume();
		}
	}

	@Override
	public void startMarkerRecognize() {
       // When gesture recognition is on it is switched off and the calling thread sleeps 180 ms
       // before the camera is requested; an interrupted sleep is only printed.
       final BrisatoGestureService brisatoGestureService =
                BrisatoService.getBrisatoService(BrisatoService.TYPE.GESTURE, getContext());
       if (brisatoGestureService.isEnable()) {
           brisatoGestureService.setEnableGesture(false);

           try {
               Thread.sleep(180);
           } catch (Exception e) {
               e.printStackTrace();
           }
       }
        // paused must be cleared before initSlamApi, or slamCore would return at once and report
        // busy.
        paused = false;
		initSlamApi();
	}

	// 结束标志识别
	@Override
	public void stopMarkerRecognize() {
		// paused is set first so a slamCore or frame arriving during teardown returns at once.
		paused = true;

        if (cameraService != null) {
        	cameraService.stopService();
			cameraService = null;
		}
		// pause is called only when SLAM was initialised, so a repeated stop does not pause it
		// again.
		if (slamInitSucc) {
			BrisatoSLAMInterface.pause();
		}
		slamInitSucc = false;
		// After this a late event no longer reaches slamCore; startMarkerRecognize registers the
		// listener again.
		if (brisatoEventListener != null) {
            BrisatoEventManager.getInstance().unregisterEventListener(brisatoEventListener);
        }
        Log.d("ccc", "stopMarkerRecognize");
	}

	@Override
	public void setBrisatoMarkerListener(IBrisatoMarkerListener brisatoMarkerListener) {
		this.brisatoMarkerListener = brisatoMarkerListener;
	}

	@Override
	public float[] getMarkerViewMatrix() {
		// Passes -1 as markerId.
		return getMarkerViewMatrix(-1);
	}

	@Override
	public float[] getMarkerViewMatrix(int markerId) {
		// Returns an empty array before SLAM is initialised, otherwise the shared viewMatrix
		// filled by the interface.
		if (!slamInitSucc) {
			return new float[0];
		}

		BrisatoSLAMInterface.getMarkerTransformation(markerId, viewMatrix);

		return viewMatrix;
	}
	@Override
	public void getRotAndPosMatrix(float[] rotMatrix, float[] posMatrix) {
		// Before SLAM is initialised the caller's arrays are left untouched.
		if (!slamInitSucc) {
            return;
        }
		BrisatoSLAMInterface.getRotationAndPosition(rotMatrix, posMatrix);
	}


	/**
	 * Returns false at the first nonzero entry, and true for an empty array as well.
	 */
	boolean isAllZero(float[] matrix) {
		for (float f : matrix) {
			if (f != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public float[] getProjection() {
		// getLeftProjection is called twice, once for the null check and once for the result.
		if (!slamInitSucc || BrisatoSLAMInterface.getLeftProjection() == null) {
			return new float[0];
		}

		return BrisatoSLAMInterface.getLeftProjection();
	}

	@Override
	public float[] getProjection(int eye) {
		if (!slamInitSucc) {
			return new float[0];
		}

		// Unlike getProjection(), a null from the interface is returned as is.
		return BrisatoSLAMInterface.getProjection(eye);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The buffer goes back to the camera through addCallbackBuffer only while running; when
		// paused or before initSlam succeeds the frame is dropped and its buffer not returned.
		if (!paused && slamInitSucc) {
			BrisatoSLAMInterface.cameraFrame(data); // deal the camera data to get the result
			camera.addCallbackBuffer(data);// reuse for no gc or no framedrop
		}
	}

	@Override
	public BrisatoCameraDevice getBrisatoCameraDevice() {
		return cameraDevice;
	}

	@Override
	public String getParameters(String key) {
		// Before SLAM is initialised get returns null and set is dropped.
		if (!slamInitSucc) return null;
		return BrisatoSLAMInterface.getParameters(key);
	}

	@Override
	public void setParameters(String key, String value) {
		if (!slamInitSucc) return;
		BrisatoSLAMInterface.setParameters(key, value);
	}

	@Override
	public boolean isSlamInited(){
		return slamInitSucc;
	}

	@Override
    public void doAutoFocus() {
	    // Focus calls are ignored until an event has supplied a camera device.
	    if (cameraDevice != null) {
            cameraDevice.doAutoFocus();
        }
    }

    @Override
    public void stopAutoFocus() {
        if (cameraDevice != null) {
            cameraDevice.stopAutoFocus();
        }
    }

    /**
     * Looks first for an exact match with the preferred size, then for the first size sharing its
     * width or height, and returns null when neither exists, also for an empty list. With 640x480
     * preferred and [1280x720, 640x360], the first pass finds nothing and the second returns {640,
     * 360}.
     */
    public int[] getBestPreViewSize(List<Camera.Size> sizes) {
        int[] valibleSize = null;

        for (Camera.Size size:sizes) {
            if (size.width == BEST_PREVIEW_WIDTH && size.height == BEST_PREVIEW_HEIGHT) {
                valibleSize = new int[]{size.width, size.height};
                break;
            }
        }
        if (valibleSize == null) {
            for (Camera.Size size:sizes) {
                if (size.width == BEST_PREVIEW_WIDTH || size.height == BEST_PREVIEW_HEIGHT) {
                    valibleSize = new int[]{size.width, size.height};
                    break;
                }
            }
        }
        return valibleSize;
    }
}
