/*
 * Wraps the legacy android.hardware.Camera API for the VR service layer. It resolves camera ids
 * from string parameters and opens cameras either on the calling thread or on a "camera preview"
 * HandlerThread. Each opened BrisatoCameraDevice is kept in mDeviceList, and its tag is its index
 * in that list. Camera availability is checked by background CameraStatusThread probes, which try
 * to open and release the camera and report idle or busy on the main looper. A probe request first
 * switches off an enabled gesture service. stopPreview tears everything down in order: probes
 * first, then the worker thread, then the devices.
 */
package com.brisato.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.listener.NVRCameraStatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>概述</b><br>
 * BrisatoCameraService 针对摄像头打开关闭的处理封装<br>
 * 
 */
public final class BrisatoCameraService extends BrisatoService {
    /**
     * The ordinal picks the parameter key in getCameraId: HMD reads "brisato_camera_getid_0",
     * CONTROLLER reads "brisato_camera_getid_1".
     */
    public static enum CAMERA_TYPE {
        HMD, CONTROLLER
    }

    /**
     * Polls one camera id about every 500 ms until the camera is found free or 11 checks have
     * failed, and posts the listener callbacks to the main looper. A Thread can only be started
     * once, so each instance is used for a single probe through doStart.
     */
    class CameraStatusThread extends Thread {
        private NVRCameraStatusListener cameraStatusListener;
        private int cameraId;

        public CameraStatusThread(int cameraId, NVRCameraStatusListener listener) {
            cameraStatusListener = listener;
            this.cameraId = cameraId;
        }

        /**
         * Starting at zero makes the first loop pass check at once.
         */
        private long lastCheckTime = 0;
        /**
         * Declared volatile so that stopPreview, running on another thread, can clear it and end
         * the polling loop.
         */
        private volatile boolean isRun = false;

        /**
         * 是否空闲
         * 
         * @return
         */
        private boolean isCameraIdle() {
            // A busy camera is detected by Camera.open throwing; a successful open is released
            // right away so the probe does not keep holding the camera.
            boolean isIdle = true;
            Camera camera = null;
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                Log.e("ccc", cameraId + ".c." + e.getLocalizedMessage());
                isIdle = false;
            }
            if (camera != null) {
                camera.release();
            }
            return isIdle;
        }

        public void doStart() {
            // Reset before start so the count of checks begins at zero.
            runCount = 0;
            isRun = true;
            start();
        }

        /**
         * Number of checks done so far; the timeout reads it (more than 10 ends the loop) and so
         * does the single busy notice on check 3.
         */
        int runCount = 0;

        @Override
        public void run() {
            while (isRun) {
                long now = System.currentTimeMillis();
                // Example: checks run at about 0, 500 and 1000 ms and so on; if the camera stays
                // taken, check 3 posts cameraBusy and check 11 ends the loop with no further
                // callback.
                if (now - lastCheckTime > 500) { // check interval
                    ++runCount;
                    lastCheckTime = now;

                    // check camera
                    if (isCameraIdle()) { // camera is free
                        if (cameraStatusListener != null) {
                            // Posted to the main looper so the listener runs on the UI thread, not
                            // on this polling thread.
                            new Handler(getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    cameraStatusListener.cameraIdle();
                                }
                            });
                        }
                        break;
                    } else {
                        if (runCount > 10) { // timeout
                            break;
                        }
                    }

                    // on Busy
                    if (runCount == 3 && cameraStatusListener != null) {
                        new Handler(getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                cameraStatusListener.cameraBusy();
                            }
                        });
                    }
                }
            } // while
            isRun = false;
        }
    }

    /**
     * Created on the first getCameraStatus call; holds each started probe so that stopPreview can
     * stop and join them.
     */
    private ArrayList<CameraStatusThread> cameraStatusThreadList = null;
    /**
     * Each device's tag equals its index here at the time it was added; stopPreview clears the
     * list.
     */
    List<BrisatoCameraDevice> mDeviceList = new ArrayList<BrisatoCameraDevice>();
    /**
     * Runs async opens one after another; it is replaced on each openCameraAsync call and quit in
     * stopPreview.
     */
    HandlerThread workerThread;
    Handler mWorkHandler;

    BrisatoCameraService(Context context) {
        super(context);
    }

    /**
     * Logs each supported preview size as width*height followed by a dot, e.g.
     * "640*480.1280*720.".
     */
    private void printCameraSupportedPreviewSize(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        StringBuffer sb = new StringBuffer();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size s : sizes) {
            sb.append(s.width + "*" + s.height).append(".");
        }
        Log.d("ccc", "Camera Support PreviewSizes : " + sb.toString());
    }

    /**
     * 若手势已启用则关闭手势，并短暂等待
     */
    private void stopGestureService() {
        BrisatoGestureService service = BrisatoService.getBrisatoService(TYPE.GESTURE, getContext());
        // The 180 ms wait happens only when this call actually disabled gestures; if gestures are
        // already off, the method returns at once.
        if (service.isEnable()) {
            service.setEnableGesture(false);

            try {
                Thread.sleep(180);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * idx is a device tag from openCamera or from the "e_co" event; an index that is not in the
     * list throws IndexOutOfBoundsException, which includes any index after stopPreview has
     * cleared the list.
     */
    public BrisatoCameraDevice getCameraDevice(int idx) {
        return mDeviceList.get(idx);
    }

    /**
     * 获取摄像头 id
     * 
     * @return
     */
    public int getCameraId(CAMERA_TYPE cameraType) {
        // Falls back to camera 0 when there is no manager, when the parameter is missing or empty,
        // or when it is not an integer.
        if (mBrisatoManager == null) {
            return 0; // default
        }

        // Example: CONTROLLER has ordinal 1, so the key read is "brisato_camera_getid_1".
        String cid = mBrisatoManager.getParameters("brisato_camera_getid_" + cameraType.ordinal());
        if (cid == null || cid.isEmpty()) {
            return 0;
        }

        try {
            return Integer.parseInt(cid);
        } catch (Exception e) {
            Log.e("ccc", "getCameraId failed, " + e.getLocalizedMessage());
        }

        return 0;
    }

    public int getCameraNum() {
        return Camera.getNumberOfCameras();
    }

    /**
     * 异步检测摄像头是否空闲
     * 
     * @param cameraId
     * @param listener
     */
    public void getCameraStatus(int cameraId, NVRCameraStatusListener listener) {
        // With no camera on the device, busy is reported at once and no thread is started; with a
        // null listener this check is skipped and a probe still starts.
        if (!NVRUtils.hasCamera(getContext()) && listener != null) {
            listener.cameraBusy();
            Log.w("ccc", "Not support camera !!!");
            return;
        }

        if (cameraStatusThreadList == null) {
            cameraStatusThreadList = new ArrayList<BrisatoCameraService.CameraStatusThread>();
        }
        stopGestureService();
        // At most one entry is removed here, the oldest, and only if it has finished; the warning
        // is logged whenever more than two probes are held.
        if (cameraStatusThreadList.size() > 2) {
            if (cameraStatusThreadList.get(0).getState() == Thread.State.TERMINATED) {
                cameraStatusThreadList.remove(0);
            }
            Log.w("ccc", "CameraStatusThread Count is " + cameraStatusThreadList.size()
                    + ", take care of it !!! You have call getCameraStatus many times !!!");
        }
        // Each call starts a new independent probe, so repeated calls run several probes at the
        // same time.
        CameraStatusThread cameraStatusThread = new CameraStatusThread(cameraId, listener);
        cameraStatusThreadList.add(cameraStatusThread);
        cameraStatusThread.doStart();
    }

    public int getControllerCameraId() {
        return getCameraId(CAMERA_TYPE.CONTROLLER);
    }

    public int getHMDCameraId() {
        return getCameraId(CAMERA_TYPE.HMD);
    }

    public boolean hasCamera() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * 打开摄像头
     * 
     * @param cameraId
     *            摄像头Id
     * @return 摄像头设备，打开失败（如 camera 被占用）时返回NULL.
     */
    public BrisatoCameraDevice openCamera(int cameraId) {
        // A negative id returns null without trying to open; a failed open also returns null
        // instead of throwing.
        if (cameraId < 0) {
            return null;
        }

        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            printCameraSupportedPreviewSize(camera);
        } catch (Exception e) {
            e.printStackTrace();
            BrisatoVR.logError("openCamera failed !!! " + cameraId + e.getLocalizedMessage());
        }

        BrisatoCameraDevice cDevice = null;
        if (camera != null) {
            // The tag is the device's list index, so the first device opened after a clear gets
            // tag 0.
            cDevice = new BrisatoCameraDevice(cameraId, this, camera);
            mDeviceList.add(cDevice);
            cDevice.setTag(mDeviceList.size() - 1);
        }
        return cDevice;
    }

    /**
     * 打开摄像头
     * 
     * @param cameraType
     *            摄像头类型
     * @return
     */
    public BrisatoCameraDevice openCamera(CAMERA_TYPE cameraType) {
        if (getCameraId(cameraType) < 0) {
            return null;
        }
        return openCamera(getCameraId(cameraType));
    }

    /**
     * 耗时等待, 异步方式打开摄像头
     * 
     * @param cameraId
     */
    public void openCameraAsync(final int cameraId) {
        // The result arrives as an "e_co" event, not a return value: -1 for a negative id
        // (dispatched here, on the caller's thread), -2 when the open fails, and otherwise the new
        // device's tag.
        if (cameraId < 0) {
            BrisatoEventManager.getInstance().dispatchEvent(BrisatoEvent.newInstance("e_co", -1));
            return;
        }

        // An existing worker is quit safely and joined first, so an open already queued on it
        // finishes before a new thread takes over.
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.quitSafely();
            try {
                workerThread.join();
                workerThread = null;
                mWorkHandler = null;
            } catch (InterruptedException e) {
                BrisatoVR.logError("HandlerThread quit !!! " + e.getLocalizedMessage());
            }
        }

        if (workerThread == null) {
            workerThread = new HandlerThread("camera preview");
            workerThread.start();
        }
        if (mWorkHandler == null) {
            mWorkHandler = new Handler(workerThread.getLooper());
        }
        // Runs on the worker thread, so the open and the event dispatch both happen off the
        // caller's thread.
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                Camera camera = null;
                try {
                    camera = Camera.open(cameraId);
                    printCameraSupportedPreviewSize(camera);
                } catch (Exception e) {
                    e.printStackTrace();
                    BrisatoVR.logError(e.getMessage());
                }

                if (camera != null) {
                    BrisatoCameraDevice cDevice = new BrisatoCameraDevice(cameraId, BrisatoCameraService.this, camera);
                    mDeviceList.add(cDevice);
                    cDevice.setTag(mDeviceList.size() - 1);

                    BrisatoEventManager.getInstance().dispatchEvent(BrisatoEvent.newInstance("e_co", cDevice.getTag()));
                } else {
                    // 派发打开失败消息
                    BrisatoEventManager.getInstance().dispatchEvent(BrisatoEvent.newInstance("e_co", -2));
                }
            }
        });
    }

    /**
     * 停止预览, 即 关闭摄像头
     */
    public void stopPreview() {
        // Each probe is signalled to stop and then joined before the list is cleared.
        if (cameraStatusThreadList != null) {
            for (CameraStatusThread thread : cameraStatusThreadList) {
                if (thread != null) {
                    try {
                        thread.isRun = false;
                        thread.join();
                    } catch (Exception e) {
                        Log.e("ccc", "cameraStatusThread.join : " + e.getLocalizedMessage());
                    }
                }
            }
            cameraStatusThreadList.clear();
        }

        // Joining the worker lets an async open that is already queued complete first.
        if (workerThread != null) {
            workerThread.quitSafely();
            try {
                workerThread.join();
                workerThread = null;
                mWorkHandler = null;
            } catch (InterruptedException e) {
                Log.e("ccc", "Exception!" + e.getLocalizedMessage());
            }
        }

        // Closed last, so a device from an open still queued on the worker is closed too.
        for (BrisatoCameraDevice device : mDeviceList) {
            if (device != null) {
                device.close();
            }
        }
        mDeviceList.clear();
    }

    @Override
    protected void stopService() {
        stopPreview();
    }
}
