/*
 * Renders the frames of a SurfaceTexture into a caller-owned GL_TEXTURE_2D, for example for a
 * Unity scene, and can optionally save one rendered frame as a screenshot. setTextureId must run
 * first, on the GL thread: it sizes the target texture, attaches it to a framebuffer, and creates
 * the OES texture and SurfaceTexture that producers write into. onFrameAvailable records when
 * frames arrive. copyTexture, called once per render tick, latches the newest frame and draws it
 * into the target, then restores the caller's viewport and framebuffer. destroy releases the GL
 * objects and the SurfaceTexture.
 */
package com.brisato.lib.vr;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.model.BrisatoTexture2DUI;
import com.brisato.lib.vr.verify.BrisatoPluginManager;

import java.nio.IntBuffer;

/**
 * Registers itself as the SurfaceTexture's frame listener, so frame arrival only sets flags and
 * the GL work happens later in copyTexture.
 */
public class BrisatoUnityHelper implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * After construction this is 0; setTextureId sets 1, a copyTexture call that draws sets 2, and
     * destroy sets 3.
     */
    private int status = -1;
    /**
     * Holds the most recently constructed helper, so each new construction replaces it.
     */
    private static BrisatoUnityHelper instance;

    private int fboId;
    private int oesTextureId;
    private BrisatoTexture2DUI brisatoTexture2DUI;
    private SurfaceTexture mSurfaceTexture;
    private boolean frameAvailable = false;

    private int width;
    private int height;

    private int textureId;

    /**
     * The SurfaceTexture timestamp of the last frame that was drawn, used to skip redrawing the
     * same frame.
     */
    private long lastTimestamp = 0;
    /**
     * Wall-clock milliseconds of the last onFrameAvailable call, used for the 2-second staleness
     * check.
     */
    private long lastFrameTime = 0;

    private float[] textureMatArray = new float[16];

    private NVRScreenShotListener screenShotListener;

    private boolean takePictureRequested = false;
    private String picturePath;

    // 是否调用过initARData，默认false
    private boolean arDataInitialized;
    // 是否是 Brisato VR SDK PRO 版本，默认false
    private boolean isProKey;

    public BrisatoUnityHelper() {
        instance = this;
        status = 0;
    }

    public boolean copyTexture() {
        return copyTexture(false);
    }

    /**
     * Returns false when nothing could be drawn. It returns true both after a new frame is drawn
     * and when the latched frame is unchanged, in which case the target keeps its previous
     * contents.
     */
    public boolean copyTexture(boolean inverse) {

        // Only blocks after initARData has run and the plugin manager reported no pro key.
        if (arDataInitialized && !isProKey) {
            Log.w("ccc", ("\n" +
                    "Waring \n" +
                    "Warning \n" +
                    "Warning , Please Confirm You Are Using A Pro SDK !!! \n" +
                    "\n\n") );
            return false;
        }

        // Needs a frame signal and a prior setTextureId, which sets fboId and width.
        if (!frameAvailable ||  fboId == 0 || width == 0) {
            return false;
        }

        if (brisatoTexture2DUI == null) {
            brisatoTexture2DUI = new BrisatoTexture2DUI(null);
        }

        long now = System.currentTimeMillis();
        // For example, if the last frame arrived at 1000 ms and this call runs at 3500 ms, 2500 >
        // 2000, so the stream counts as stalled and the next frame must set frameAvailable again.
        if (now - lastFrameTime > 2000L) {
            // 超过2秒没有新帧过来
            lastTimestamp = 0;
            frameAvailable = false;
            return false;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
            long timestamp = mSurfaceTexture.getTimestamp();

            if (timestamp == lastTimestamp) {
                if (System.currentTimeMillis() - lastFrameTime > 2000L) {
                    return false;
                }
                return true;
            }
            lastTimestamp = timestamp;
            mSurfaceTexture.getTransformMatrix(textureMatArray);
        }

        // The viewport and framebuffer binding are saved here and restored at the end so the
        // caller's own rendering state survives the copy.
        int[] storeViewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, storeViewport, 0);// store the viewport

        int[] oldFboId = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFboId, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);

        // disable face culling
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // unbind the array buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // unbind the element array buffer
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // render into the whole target texture
        GLES20.glViewport(0, 0, width, height);

        // Draws the OES texture through the SurfaceTexture transform matrix into the texture
        // attached to fboId.
        brisatoTexture2DUI.drawExtTexture(-1, oesTextureId, textureMatArray, inverse);


        // The path and listener are read into locals before the readback. Each pixel is packed as
        // RGBA into one int, so 1920x1080 needs 2,073,600 ints.
        if (takePictureRequested) {
            String path = picturePath;

            NVRScreenShotListener listener = screenShotListener;
            int colorRGBA[] = new int[width * height];
            IntBuffer intBuffer = IntBuffer.wrap(colorRGBA);

            intBuffer.position(0);

            int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            //这里指定为从glActiveTexture(GL_TEXTURE0);绑定到的那个纹理
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
            // Attaches textureId to a temporary framebuffer so glReadPixels reads the copy that
            // was just drawn.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, frameBuffers, 0);

            // hand the pixels to a new thread
            ScreenShotThread shotThread = new ScreenShotThread(path, colorRGBA, width, height);
            if (listener != null) {
                shotThread.setScreenShotListener(listener);
            }
            shotThread.start();
            // The request is served once; a new doTakePicture call is needed for another shot.
            takePictureRequested = false;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFboId[0]);
        GLES20.glViewport(storeViewport[0], storeViewport[1], storeViewport[2], storeViewport[3]);// restore the viewport

        status = 2;
        return true;

    }

    /**
     * After this runs, setTextureId must be called again before copyTexture can draw, because
     * fboId and width checks reset.
     */
    public void destroy() {
        frameAvailable = false;
        takePictureRequested = false;
        if (fboId > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{fboId}, 0);
            fboId = 0;
        }
        if (brisatoTexture2DUI != null) {
            brisatoTexture2DUI.unBind();

            brisatoTexture2DUI = null;
        }
        if (oesTextureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            oesTextureId = 0;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        status = 3;
    }

    /**
     * Only sets a request flag; the capture happens during the next copyTexture call that draws a
     * new frame.
     */
    public void doTakePicture(NVRScreenShotListener screenShotListener, String path) {
        this.screenShotListener = screenShotListener;
        takePictureRequested = true;
        this.picturePath = path;
    }

    public int getOESTextureId() {
        return oesTextureId;
    }

    public int getStatus() {
        return status;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * Turns on the pro-key gate in copyTexture, using the answer from the plugin manager at the
     * moment of this call.
     */
    public void initARData() {
        arDataInitialized = true;
        isProKey = BrisatoPluginManager.getInstance().isProKeyStore();
    }

    /**
     * originalTextureId：渲染目标纹理id
     * width/height：纹理的宽高
     */
    public boolean setTextureId(int originalTextureId, int width, int height) {

        this.width = width;
        this.height = height;

        textureId = originalTextureId;

        //     绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, originalTextureId);
        //   重新定义纹理
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, /*level*/0, /*internalformat*/GLES20.GL_RGBA,
                this.width, this.height, /*border*/0, /*format*/GLES20.GL_RGBA, /*type*/GLES20.GL_UNSIGNED_BYTE, /*pixels*/null);
        int[] newFboId = new int[1];
        GLES20.glGenFramebuffers(1, newFboId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId = newFboId[0]);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, originalTextureId, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // External OES texture that the SurfaceTexture streams into; copyTexture samples it.
        oesTextureId = NVRUtils.createOESTextureID();

        mSurfaceTexture = new SurfaceTexture(oesTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        Matrix.setIdentityM(textureMatArray, 0);

        status = 1;
        return true;
    }

    /**
     * Clears the frame flag and the remembered timestamp, so copyTexture returns false until a new
     * frame arrives.
     */
    public void stop() {
        lastTimestamp = 0;
        frameAvailable = false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        lastFrameTime = System.currentTimeMillis();
        frameAvailable = true;
    }

    /**
     * Returns null until a helper has been constructed.
     */
    public static BrisatoUnityHelper getInstance() {
        return instance;
    }
}
