/*
 * Records the rendered VR scene to an MP4 file, or takes a single still, through one shared
 * instance driven from the render loop. setBrisatoVRService must run first to cache engine and
 * render settings, and onSurfaceChanged must run before capture so that a screen rectangle exists.
 * startCapture checks its preconditions, picks the output file and sets a frame budget. After
 * that, each onBeginDrawFrame/onFinishDrawFrame pair moves a small state machine forward:
 * rectangle GL setup, then recorder and encoder setup, then per-frame encoding. The capture ends
 * inside onFinishDrawFrame once the counted frames reach the budget, and stopCapture makes that
 * happen on the next counted frame.
 */
package com.brisato.lib.vr.video;

import android.os.Environment;
import android.util.Log;

import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;
import com.brisato.service.BrisatoGestureService;
import com.brisato.service.BrisatoRecordService;
import com.brisato.service.BrisatoService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * 视频录制类
 *
 */
public class BrisatoVideoCapture {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile BrisatoVideoCapture instance = null;
    public static int CAMERA_ID = 0;
    /**
     * Set in setBrisatoVRService and read only when onSurfaceChanged builds a new screen
     * rectangle, so the order of those two calls decides whether camera support reaches the
     * rectangle.
     */
    boolean hasCamera = false;

    private BrisatoVideoCapture() {
    }

    public static BrisatoVideoCapture getInstance() {
        if (instance == null) {
            synchronized (BrisatoVideoCapture.class) {
                if (instance == null) {
                    instance = new BrisatoVideoCapture();
                }
            }
        }
        return instance;
    }

    /**
     * Stops any running capture and drops the instance; the next getInstance builds a fresh one
     * with default settings, so the service, video size and listeners must be set again.
     */
    public static void clear() {
        if (instance != null) {
            instance.destroy();
            instance = null;
        }
    }

    //是否开始采集画面
    boolean startCaptured = false;

    /**
     * Compares against the engine type cached in setBrisatoVRService; the same value 3 is the case
     * onBeginDrawFrame handles specially.
     */
    public boolean isUnity() {
        return engineType == 3;
    }

    //开始录制的帧数
    int startCaptureFrameCount = 0;
    //录制当前视频帧数
    int endCaptureFrameCount = 0;
    //录制画面渲染尺寸
    private int mWidth = -1;
    /**
     * Both stay -1 until onSurfaceChanged; together with mConfig they are handed to the recorder's
     * init on the first frame after rectangle setup.
     */
    private int mHeight = -1;
    //每秒帧数
    static final int FRAMES_PER_SECONDS = 33;
    //码率
    public static final int BIT_RATE = 4000000;

    //屏幕渲染矩形
    BrisatoScreenRectangle screenRectangle;
    //视频录制
    BrisatoGLRecorder brisatoGLRecoder;
    //录制文件
    File mp4File;

    private EGLConfig mConfig;
    //录制状态监听
    NVRVideoCaptureListener videoCaptureListener;
    //截屏文件路径
    String screenShotFilePath;
    //截屏文件监听
    NVRScreenShotListener screenShotListener;
    //初始化 录制 视频编码器
    private boolean initGLRecorder = false;

    /**
     * Null until setBrisatoVRService; startCapture fails while it is null, and stopCaptureCore
     * dereferences it.
     */
    private BrisatoVRService mBrisatoVRService;
    /**
     * 是否DirectRender
     */
    boolean isDirectRender = false;

    /**
     * 是否拍照（录制1帧）
     */
    boolean isScreenShot = false;

    /**
     * 拍照是否叠加camera
     */
    private boolean isScreenShotUseCameraBg = false;
    /**
     * 引擎类型（判断是否为Unity引擎）
     */
    private int engineType = -1;
    /**
     * 是否支持Unity渲染线程的DTR
     */
    private boolean isSupportUnityDTR = false;
    /**
     * 码率
     */
    private int bitRate = BIT_RATE;

    /**
     * 录制视频的size
     * 1 表示 720*480
     * 2 表示 1280*720
     * 3 表示 1920*1080
     */
    private int videoSize = 2;

    /**
     * 设置video尺寸
     * 1 表示 720*480
     * 2 表示 1280*720
     * 3 表示 1920*1080
     * @param videoSize
     */
    public void setVideoSize(int videoSize) {
        // Stored as given, even outside 1 to 3; getVideoWidthHeight turns such values into zero
        // sizes.
        this.videoSize = videoSize;
    }

    public int getVideoSize() {
        return videoSize;
    }

    /**
     * Reads videoSize through the singleton rather than this object: 2 gives {1280, 720}, and any
     * value outside 1 to 3 gives {0, 0}.
     */
    public int[] getVideoWidthHeight(){
        int videoWidth = 0;
        int videoHeight = 0;
        switch (BrisatoVideoCapture.getInstance().getVideoSize()) {
            case 1:
                videoWidth = 720;
                videoHeight = 480;
                break;
            case 2:
                videoWidth = 1280;
                videoHeight = 720;
                break;
            case 3:
                videoWidth = 1920;
                videoHeight = 1080;
                break;
            default:
                break;
        }
        return new int[]{videoWidth,videoHeight};
    }


    /**
     * Must be called before startCapture, which fails while mBrisatoVRService is null. The argument
     * is dereferenced at once, so it must not be null.
     */
    public void setBrisatoVRService(BrisatoVRService brisatoVRService){
        mBrisatoVRService = brisatoVRService;
        isSupportUnityDTR = mBrisatoVRService.getPlatform().isSupportUnityDTR();
        engineType = mBrisatoVRService.getEngineType();
        hasCamera = NVRUtils.hasCamera(mBrisatoVRService.getContext());
        isDirectRender = mBrisatoVRService.isEnableDirectRender();
        // Real engine type 3 in off-axis and marker mode forces direct rendering on, overriding
        // the service's own setting.
        if(mBrisatoVRService.getRealEngineType() == 3){
            if(BrisatoVR.isOffAxisAndMarkerForUnity()){
                isDirectRender = true;
                BrisatoVR.logDebug("Unity Platform Set isDirectRender is true In Offaxis&Marker Mode !");
            }
        }
    }

    /**
     * 开始录制
     *
     * @param videoCaptureListener
     * @param brisatoRecordService
     */
    public void startCapture(final NVRVideoCaptureListener videoCaptureListener, final BrisatoRecordService brisatoRecordService) {
        startCapture(videoCaptureListener, brisatoRecordService, null, BIT_RATE, -1);
    }

    /**
     * 开始录制
     *
     * @param videoCaptureListener
     * @param brisatoRecordService
     */
    public void startCapture(final NVRVideoCaptureListener videoCaptureListener, final BrisatoRecordService brisatoRecordService, int secondCount) {
        startCapture(videoCaptureListener, brisatoRecordService, null, BIT_RATE, secondCount);
    }

    /**
     * 开始录制
     *
     * @param videoCaptureListener
     * @param brisatoRecordService
     * @param bitRate
     */
    public void startCapture(final NVRVideoCaptureListener videoCaptureListener, final BrisatoRecordService brisatoRecordService,
                                final int bitRate, int secondCount) {

        startCapture(videoCaptureListener, brisatoRecordService, null, bitRate, secondCount);
    }

    public void startCapture(final NVRVideoCaptureListener videoCaptureListener, final BrisatoRecordService brisatoRecordService,
                             final String path, final int bitRate, int secondCount) {
        startCapture(videoCaptureListener, brisatoRecordService, path, bitRate, secondCount,true);
    }

    public void startCapture(final NVRVideoCaptureListener videoListener,final BrisatoRecordService brisatoRecordService,final String path,
                             final int bitRate, int secondCount, boolean supportCamera) {
        // The listener is stored before any check, so each early failure below reports to the
        // listener just passed in; screenshots pass null here, so their failures produce no
        // callback.
        videoCaptureListener = videoListener;
        isScreenShotUseCameraBg = supportCamera;
        this.bitRate = bitRate;
        // When a gesture service is enabled, it is switched off and the caller blocks for 120 ms
        // before the checks run; this happens even if the checks then fail.
        if (brisatoRecordService != null) {
            BrisatoGestureService brisatoGestureService = (BrisatoGestureService) BrisatoService.getBrisatoService(BrisatoService.TYPE.GESTURE,brisatoRecordService.getContext());
            if (brisatoGestureService.isEnable()) {
                brisatoGestureService.setEnableGesture(false);
                try {
                    Thread.sleep(120);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A null record service skips the gesture step above and is refused here, as is one that
        // is not connected or a plugin without recording support.
        if (brisatoRecordService == null || !brisatoRecordService.isServiceConnected() || !BrisatoVR.isPluginRecordSupported()) {
            Log.e("ccc", "startCapture failed , because brisatoRecordService is null or not connected " + BrisatoVR.isPluginRecordSupported());
            if (videoCaptureListener != null) {
                videoCaptureListener.onFailed();
            }
            return;
        }

        int version = BrisatoVR.getSdkVersion();
        if (version < 223) {
            Log.e("ccc", "startCapture failed , because sdk version is lower than 223, current is " + version + ", please update libnvr_v2.so ! ");
            if (videoCaptureListener != null) {
                videoCaptureListener.onFailed();
            }
            return;
        }

        if (mBrisatoVRService == null) {
            Log.w("ccc", "mBrisatoVRService == null");
            if (videoCaptureListener != null) {
                videoCaptureListener.onFailed();
            }
            return;
        }
        Log.d("ccc", String.format("sdk status : isDirectRender[%b],distortion[%b]", isDirectRender, mBrisatoVRService.isDistortionEnabled()));
        // External storage must be mounted even when an explicit path is given.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.e("ccc", "SDCard not mounted, so capture failed !!!!" + Environment.getExternalStorageState());
            if (videoCaptureListener != null) {
                videoCaptureListener.onFailed();
            }
            return;
        }
        // Without an explicit path, the file goes into a single directory under external storage,
        // created with mkdir and named from the current time; with a path, all missing parent
        // directories are created.
        String storePosition = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DIR_NAME;
        if (path != null) {
            mp4File = new File(path);
            File dir = new File(mp4File.getParent());
            dir.mkdirs();
        } else {
            File file = new File(storePosition);
            file.mkdir();
            mp4File = new File(storePosition + File.separator + generateFileName());
        }

        if (brisatoGLRecoder == null || brisatoGLRecoder.screenRectangle != screenRectangle) {
            // Rebuilt when the surface changed since, so it draws with the current rectangle.
            brisatoGLRecoder = new BrisatoGLRecorder(screenRectangle);
        }
        // -1 means record for up to one day
        if (secondCount == -1)
            secondCount = 86400;
        // The budget counts only frames that onFinishDrawFrame accepts: 10 seconds gives 10 × 33 =
        // 330 counted frames, and -1 gives 86400 × 33 = 2,851,200.
        startCaptured = true;
        startCaptureFrameCount = 0;
        endCaptureFrameCount = secondCount * FRAMES_PER_SECONDS;
        // Key 58 is set to 1 here and back to 0 in stopCaptureCore; encoder setup is left to the
        // render thread in onBeginDrawFrame.
        mBrisatoVRService.setIntKeyValue(58, 1);
        Log.d("ccc", ">>>>>> startCapture");
    }

    /**
     * 停止录制
     */
    public void stopCapture() {
        // Does not stop directly: it makes the counter equal the budget, so the next even frame in
        // onFinishDrawFrame calls stopCaptureCore on the render thread; before the encoder is set
        // up, onFinishDrawFrame returns early, so the stop waits until then.
        startCaptureFrameCount = endCaptureFrameCount;
    }

    /**
     * The startCaptured guard makes this run once per capture; it resets all per-capture state
     * before asking the recorder to finish, and in screenshot mode it deletes the MP4 written
     * during the shot.
     */
    private void stopCaptureCore() {
        if (!startCaptured)
            return;

        if (isScreenShot && mp4File != null) {
            mp4File.delete();
        }
        startCaptured = false;
        // Cleared so that the next capture reruns recorder init and startEncoder.
        initGLRecorder = false;
        startCaptureFrameCount = endCaptureFrameCount = 0;
        screenShotFilePath = null;
        isScreenShot = false;
        mBrisatoVRService.setIntKeyValue(58, 0);
        if (brisatoGLRecoder != null) {
            brisatoGLRecoder.stopEncoder(videoCaptureListener);
        }
        Log.d("ccc", ">>>>>> stopCapture");
    }

    /**
     * The timestamp has one-second precision, so two captures started in the same second resolve
     * to the same path.
     */
    private String generateFileName() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return String.format(Locale.CHINESE, FILE_NAME, format.format(date));
    }

    /**
     * 画面帧渲染 开始
     */
    public void onBeginDrawFrame() {
        // Each call does one step: while the rectangle lacks GL info it sets that up; on the next
        // call it initialises the recorder and encoder and returns; only on later calls does a
        // direct-render frame start drawing into the off-screen texture.
        if (!startCaptured)
            return;
        //已初始化矩形，不再初始化
        if (screenRectangle != null && !screenRectangle.isInitedGLInfo()) {
            // A local copy, so the Unity override affects only this setup call and leaves
            // isDirectRender intact for the per-frame branches.
            boolean _isDirectRender = isDirectRender;
            if(engineType == 3){//Unity的渲染线程稍后才会调用到，所以先暂定为false,情况跟DTR方式一样
                _isDirectRender = false;
            }
            //Screen Rects初始化
            screenRectangle.initGLInfo(_isDirectRender);
        } else {
            if (!initGLRecorder) {
                try {
                    //GL环境初始化，编码器开启
                    brisatoGLRecoder.init(mWidth, mHeight, mConfig, isScreenShot);
                    brisatoGLRecoder.startEncoder(mp4File, bitRate);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("ccc", "startEncoder failed >>>>> " + e.getLocalizedMessage());
                    if (videoCaptureListener != null) {
                        videoCaptureListener.onFailed();
                    }
                    // The capture ends here; the failed encoder reports nothing more.
                    stopCaptureCore();
                } finally {
                    // Set in finally, so init and startEncoder are tried only once per capture,
                    // even when they throw; a capture ended above starts the next one afresh.
                    initGLRecorder = startCaptured;
                }
                return;
            } else {
                //此时应该gl已经初始化了
                if (isDirectRender) {
                    // Paired with endOffScreenTextureDraw in onFinishDrawFrame, which runs for
                    // every frame, odd ones included.
                    screenRectangle.beginOffScreenTextureDraw();
                }
            }
        }
    }

    /**
     * Stored by setBufferId and only handed back through the getters below.
     */
    private int frameBufferId, colorBufferId;

    /**
     * 设置Buffer Id
     *
     * @param frameBufferId
     * @param colorBufferId
     */
    public void setBufferId(int frameBufferId, int colorBufferId) {
        this.frameBufferId = frameBufferId;
        this.colorBufferId = colorBufferId;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getColorBufferId() {
        return colorBufferId;
    }

    /**
     * 画面帧渲染 结束
     */
    public void onFinishDrawFrame(long frameBufferCount) {
        // Nothing is counted until onBeginDrawFrame has set up the encoder.
        if (!startCaptured || !initGLRecorder)
            return;

        //把屏幕纹理渲染到FrameBuffer上
        if (isDirectRender) {
            screenRectangle.endOffScreenTextureDraw();
        }
        //减少帧数，实现跟预览一样会稍微卡点
        if (frameBufferCount % 2 != 0)
            return;

        // Only even frameBufferCount values reach here. In screenshot mode, counted frames 1 to 11
        // are skipped and encoding starts at the 12th; video mode encodes from the first. Once the
        // counter has reached the budget, this call ends the capture instead.
        if (startCaptureFrameCount < endCaptureFrameCount) {
            startCaptureFrameCount++;

            if (!isScreenShot || startCaptureFrameCount >= 12)
                if (brisatoGLRecoder != null) {
                    //录制，编码GL纹理
                    brisatoGLRecoder.onDrawCaptureFrame(isDirectRender, isUnity(), isSupportUnityDTR);
                }
        } else {
            stopCaptureCore();
        }
    }

    /**
     * 画面改变时，重设opengl 环境
     *
     * @param config
     * @param width
     * @param height
     */
    public void onSurfaceChanged(EGLConfig config, int width, int height) {

        // The fresh rectangle has no GL info yet, and because it differs from the recorder's
        // rectangle, the next startCapture builds a new recorder; a capture already running keeps
        // its old recorder.
        mWidth = width;
        mHeight = height;
        mConfig = config;
        Log.d("ccc", "VideoCapture.onSurfaceChanged = " + mWidth + "," + mHeight + ", >>>>>> isDirectRender = " + isDirectRender);
        screenRectangle = new BrisatoScreenRectangle(hasCamera, width, height);
    }


    static final String DIR_NAME = "BrisatoCapture";
    /**
     * Format used by generateFileName; %s receives the yyyyMMdd_HHmmss timestamp.
     */
    static final String FILE_NAME = "VIDEO_%s.mp4";


    /**
     * 设置截屏保存地址
     *
     * @param path
     */
    public void startScreenShot(BrisatoRecordService brisatoRecordService, String path, NVRScreenShotListener screenShotListener, boolean isUseCamera) {
        // Reuses the video path with a null listener and the default bit rate; the still's path
        // and listener are kept here for getFilePath and getScreenShotListener.
        this.screenShotFilePath = path;
        this.screenShotListener = screenShotListener;
        this.isScreenShot = true;
        startCapture(null, brisatoRecordService, null, BIT_RATE, -1, isUseCamera);
        // A refused start leaves no screenshot pending for a later video capture.
        if (!startCaptured)
            isScreenShot = false;
    }

    public NVRScreenShotListener getScreenShotListener() {
        return screenShotListener;
    }

    public BrisatoVRService getBrisatoVRService() {
        return mBrisatoVRService;
    }

    /**
     * 是否截屏
     *
     * @return
     */
    public boolean isScreenShot() {
        return isScreenShot;
    }

    public boolean isStartCaptured() {
        return startCaptured;
    }

    /**
     * 获取存储路径
     *
     * @return
     */
    public String getFilePath() {
        // While a screenshot is pending, this returns its target path rather than the temporary
        // MP4; before any capture, both can be null.
        if(isScreenShot) {
            return screenShotFilePath;
        }
        return mp4File == null ? null : mp4File.getAbsolutePath();
    }

    /**
     * 截屏背景是否叠加视频
     *
     * @return
     */
    public boolean isScreenShotWithCameraBg() {
        // Taken from the supportCamera argument of the last startCapture, which is true for every
        // overload that lacks that argument.
        return isScreenShotUseCameraBg;
    }

    public void destroy() {
        // Capture is stopped first, because stopCaptureCore still uses brisatoGLRecoder, which is
        // cleared below.
        stopCaptureCore();
        isScreenShot = false;
        brisatoGLRecoder = null;
        if (screenRectangle != null) {
            screenRectangle.clearInGLThread();
            screenRectangle = null;
        }
        screenShotListener = null;
        videoCaptureListener = null;
        Log.d("ccc", "BrisatoVideoCapture->destroy");
    }
}
