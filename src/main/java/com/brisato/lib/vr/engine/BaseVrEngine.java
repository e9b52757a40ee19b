/*
 * Holds the state shared by a two-eye VR renderer: the eyes, their frame buffers, the config,
 * feature flags and an FPS counter. start stores the surface, creates a default NVRConfig when
 * none was set, then calls config, which may fill in the screen size from the display. initEye
 * builds the eyes and buffers from that config, so it needs mConfig set first. setNVRConfig swaps
 * the config under mConfigLock and pushes it to the eyes and the point renderer. The vsync,
 * frame-state, buffer-adoption and finish callbacks only feed the FPS counter, and quit wakes
 * video-frame waiters and drops the surface and config.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.brisato.lib.vr.FpsCounter;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRViewPort;
import com.brisato.vrconfig.NVRConfig;

/**
 * Base engine holding the eyes, frame buffers, config and FPS state shared
 * by the renderers.
 */
abstract class BaseVrEngine implements DistortionSettings {
	

    NVREye[]				eyes;

    FrameBuffer[]		frameBuffers;

    Surface				mSurface;

    NVRConfig			mConfig;

    DistortionRenderer	pointRenderer;

    private Handler		handler							= new Handler();

    private boolean		timewarpEnabled					= false;

    private boolean		distortionEnabled				= true;

    /**
     * 8,333,333 ns is about 1/120 s.
     */
    private long		frameIntervalNanos				= 8333333L;

    boolean				isRun							= false;

    private Object		stateLock						= new Object();

    private Object		frameLock						= new Object();

    private Object		mConfigLock						= new Object();

    private boolean		initialized						= false;

    private boolean		fpsEnabled						= false;

    private Object		videoFrameLock					= new Object();

    private FpsCounter	fpsCounter;

    SurfaceRenderer mRenderer;

    public BaseVrEngine(SurfaceRenderer renderer) {
        mRenderer = renderer;
        fpsCounter = new FpsCounter(null);
    }

    /**
     * Runs GLES20 calls, so the GL context that created these objects must be current on the
     * calling thread. It walks eyes.length but indexes frameBuffers, so both arrays must have the
     * same length, as initEye makes them.
     */
    protected final void deleteFrameBuffers() {
        for (int eye = 0; eye < eyes.length; ++eye) {
            FrameBuffer fb = frameBuffers[eye];

            // An id of 0 means no framebuffer object was made, and 0 is GL's default framebuffer,
            // so it is skipped.
            if (fb.fboId > 0) {
                GLES20.glDeleteFramebuffers(1, new int[] {
                    fb.fboId
                }, 0);
            }

            int[] buffers = new int[fb.frameSlots.length];
            for (int i = 0; i < fb.frameSlots.length; ++i) {
                buffers[i] = fb.frameSlots[i].textureId;
            }

            GLES20.glDeleteTextures(fb.frameSlots.length, buffers, 0);

            if (fb.renderBuffers != null) {
                // Deletes three renderbuffers, so renderBuffers must hold at least three ids when
                // it is not null.
                GLES20.glDeleteRenderbuffers(3, fb.renderBuffers, 0);
            }
        }
    }

	/**
	 * fpsEnabled records the request, so onResume can restart collection after onPause stopped it.
	 */
	public void enableFPS(boolean enable)
	{
	    if(enable)
	    {
	        fpsCounter.startCollection();
	    }
	    else
	    {
	        fpsCounter.stopCollection();
	    }
	    
	    fpsEnabled = enable;
	}
	
    public int[] getColorBufList() {
        return null;
    }
	@Override
	public NVRConfig getConfig()
	{
	    return mConfig;
	}

	public NVREye[] getEyes()
	{
	    return eyes;
	}
	protected void initEye()
	{
		// Always two eyes, indexed 0 and 1, each with a frame buffer sized eye_fb_res_x by
		// eye_fb_res_y. A null mConfig throws here, so start or setNVRConfig must run first.
		eyes = new NVREye[2];
		frameBuffers = new FrameBuffer[2];

		mRenderer.platform.isPlatformACT();

        for (int i = 0; i < 2; i++) {
            eyes[i] = new NVREye(i);
            frameBuffers[i] = new FrameBuffer((int) mConfig.eye_fb_res_x,
                    (int) mConfig.eye_fb_res_y, mConfig.multi_samples, 3, false);

            eyes[i].setConfig(mConfig);
        }

        // The viewport spans the whole screen size in the config, which config() sets with width
        // as the longer side.
        viewport.setViewport(0, 0, (int) mConfig.getScreen_width(), (int) mConfig
                .getScreen_height());
	}


	@Override
	public boolean isEnableDistort()
	{
	    return distortionEnabled;
	}

	public boolean isEnableFPS()
	{
	    // This reports the counter's live state, which is false while paused even when fpsEnabled
	    // is true.
	    return fpsCounter.isCollecting();
	}
	@Override
	public boolean isEnablePoint()
	{
	    return pointEnabled;
	}
	public boolean isEnableTimewarp()
	{
	    return timewarpEnabled;
	}
	public boolean isFlushMode()
	{
	    return false;
	}
	public boolean isRun()
	{
		return isRun;
	}

	@Override
	public boolean isUseTimewarp()
	{
		return timewarpEnabled;
	}
	public boolean isVideoMode()
	{
	    return false;
	}
    public void notifyVideoFrameReady() {
        
    }

    /**
     * Code 0 counts an ATW buffer and 1 counts a finished one; any other value is ignored.
     */
    public void onBufferAdoptionn(int uselessOrLost) 
    {
        if(fpsCounter != null)
        {
            if(uselessOrLost == 0)
            {
                fpsCounter.countAtw();
            }
            else if(uselessOrLost == 1)
            {
                fpsCounter.countFinish();
            }
        }
    }
    public void onFinishFrame(NVRViewPort viewport)
    {
        if(fpsCounter != null)
        {
            fpsCounter.countFrame();
        }
    }
	public void onFrameState(int frameTime)
	{

	}
    /**
     * start 0 begins timing eyeIndex and 1 ends it with elapsed; other values are ignored.
     */
    public void onFrameState(int start, int eyeIndex, int elapsed) {
        if(fpsCounter != null)
        {
            if(start == 0)
            {
                fpsCounter.beginEye(eyeIndex);
            }
            else if(start == 1)
            {
                fpsCounter.endEye(eyeIndex, elapsed);
            }
        }
    }

    public void onHalfVSync(long time)
    {
        if(fpsCounter != null)
        {
            fpsCounter.recordVideoFrame();
        }
    }

    public void onPause()
    {
        // Only collection stops; fpsEnabled is kept, so onResume can resume counting.
        paused = true;
        NVRLog.v("draw thread on pause");
        
        if(fpsCounter != null)
        {
            fpsCounter.stopCollection();
        }
    }

    public void onResume()
    {
        paused = false;
        NVRLog.v("draw thread on resume");

	    // notifyAll must hold the monitor, or it throws IllegalMonitorStateException; this wakes
	    // every thread waiting on resumeLock.
	    synchronized(resumeLock)
	    {
	        resumeLock.notifyAll();
	    }

        if(fpsCounter != null && fpsEnabled)
        {
            fpsCounter.startCollection();
        }
    }

    public void onSurfaceChanged(int width, int height) {
        // The width and height passed in are ignored: the stereo renderer gets view_res_x and
        // view_res_y from the config. Nothing happens before start supplies a surface or after
        // quit clears it.
        if(mSurface != null)
        {
            mRenderer.stereoRenderer.onSurfaceChanged((int)mConfig.view_res_x, (int)mConfig.view_res_y);
        }
    }

    public void onVSync(long time)
    {
        if(fpsCounter != null)
        {
            fpsCounter.recordVSync(time);
        }
    }

    public void onVideoFrameReady() {
        synchronized(videoFrameLock)
        {
            videoFrameLock.notifyAll();
        }
    }

    public void quit() {
        // Waiters on videoFrameLock are woken so they are not left blocked. After this, mConfig is
        // null, so initEye throws until start or setNVRConfig sets a config again.
        synchronized(videoFrameLock)
        {
            videoFrameLock.notifyAll();
        }

        if(fpsCounter != null)
        {
            fpsCounter.stopCollection();
        }
        
        mSurface = null;
        mConfig = null;
    }

    public void setCPUPerformanceLevel(int cpuLevel) {
    }

    public void setDTRLevel(int display) {
    }

    public void setDTRMode(int state) {
    }

	public void setEnableDistortion(boolean enable)
	{
	    distortionEnabled = enable;
	}
	public void setEnablePoint(boolean enable)
	{
	    this.pointEnabled = enable;
	}
	public void setEnableScreenRender(boolean enable)
	{
	    this.screenRenderEnabled = enable;
	}
	public void setEnableTimewarp(boolean enable)
	{
	    this.timewarpEnabled = enable;
	}
	public void setFov(float fovX, float fovY, float fovLeft, float fovRight)
	{
	    if(this.eyes != null)
	    {
            for (NVREye e : eyes) 
            {
                if(e != null)
                {
                    e.setFov(fovX, fovY, fovLeft, fovRight);
                }
            }
	    }
	}
    public void setGPUPerformanceLevel(int level) {
    }
    public void setLowPowerMode(boolean enable) {
    }
    public void setNVRConfig(NVRConfig config)
	{
	    // point_z is copied from the old config, so a value set through setPointZ outlives the
	    // swap. config must not be null while a config is already held, or this line throws.
	    synchronized(mConfigLock)
	    {
	        if(mConfig != null)
	        {
	            config.point_z = mConfig.point_z;
	        }
	        mConfig = config;
	        
	        if(this.eyes != null)
	        {
    	        for (NVREye e : eyes) 
    	        {
    	            if(e != null)
    	            {
    	                e.setConfig(mConfig);
    	            }
                }
	        }
	        
	        if(pointRenderer != null)
	        {
	            pointRenderer.setConfig(mConfig);
	        }
	        
	        NVRLog.d("NVR Config init comp: " + config);
	        try
	        {
	            // Wakes any thread waiting on mConfigLock for a config; the lock is held, so
	            // notifyAll is legal here.
	            mConfigLock.notifyAll();
	        }
	        catch(Exception e)
	        {
    	        
	        }
	    }
	    
	}
	public void setPerspective(float zNear, float zFar)
	{
	    if(this.eyes != null)
	    {
    	    for (NVREye e : eyes) 
    	    {
    	        if(e != null)
    	        {
    	            e.setPerspectiveZ(zNear, zFar);
    	        }
            }
	    }
	}
	public void setPointZ(float z) {
	    // Writing into mConfig lets setNVRConfig copy this depth into the next config.
	    if(mConfig != null)
	    {
	        mConfig.point_z = z;
	    }
	    
	    if(this.pointRenderer != null)
	    {
	        pointRenderer.setPointZ(z);
	    }
	}
	public void start(Surface surface)
	{
        mSurface = surface;
        // With no config, the defaults are used. config() then still gets the chance to replace
        // the screen size when the default version is not positive.
        if(mConfig == null)
        {
			Log.v("nvr", "============== No Found NVR Config, Adopt Default");
            mConfig = new NVRConfig();
        }
		else
		{
			Log.v("nvr", "============= Found NVR Config 1");
		}
        this.config();
        
        NVRLog.v("Load NVR Config: " + mConfig);
	}

    public void startVideoMode() {
    }

    public void stopVideoMode() {
    }

   /**
    * paused is set by onPause and cleared by onResume, which also notifies resumeLock.
    */
   boolean paused = false;
final Object resumeLock = new Object();

NVRViewPort viewport = new NVRViewPort();

   public void config()
    {
        if(mConfig != null)
        {
            // A version of 0 or less makes the screen size come from the device. A positive
            // version keeps the size already in the config.
            if(mConfig.version <= 0)
            {
                DisplayMetrics metrics = new DisplayMetrics();
                // getRealMetrics gives the full display size with system bars included, and needs
                // a non-null activity in the renderer.
                mRenderer.activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                float density = metrics.density;
                int densityDpi = metrics.densityDpi;
                
                
                
                // The sides are swapped so width is the longer one. For example, a portrait 1440
                // by 2560 becomes width 2560 and height 1440.
                if(width < height)
                {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                
                mConfig.setScreen_width(width);
                mConfig.setScreen_height(height);
                
                NVRLog.i("screen param: width: " + width + " height: " + height + " den: " + density + " dendpi: " + densityDpi + " screen_size_x: " + mConfig.screen_size_x + " screen size y: " + mConfig.screen_size_y);
            }
        }
    }

private boolean pointEnabled = false;

private boolean screenRenderEnabled = true;
}
