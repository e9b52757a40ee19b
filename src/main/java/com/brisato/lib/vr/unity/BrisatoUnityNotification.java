/*
 * Renders an Android view, loaded from an external jar, into an OpenGL texture owned by the
 * caller, driven by integer commands. initActivity stores the activity and loads the view by
 * reflection. sendCmd with CMD_ID_INIT parses a texture id and size, builds a framebuffer around
 * that texture and creates a SurfaceTexture for the view to draw into. Repeated
 * CMD_ID_COPY_TEXTURE calls on the GL thread take the newest view frame and draw it into the
 * target texture, limited by a countdown that the view's pre-draw callback refills. Click and
 * hover commands forward coordinates to the view, CMD_ID_DESTROY frees the GL objects, surface and
 * view, and view attachment is always posted to the UI thread.
 */
package com.brisato.lib.vr.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.model.BrisatoTexture2DUI;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import x.core.ui.view.XAndroidView;

public class BrisatoUnityNotification implements ViewTreeObserver.OnPreDrawListener {

    private static final String JAR_PATH = "system/etc/notification";

    private static final String JAR_NAME = "notificationbar.jar";
    private static final String JAR_CLASSNAME = "com.brisato.notificationbar.NotificationManager";

    /**
     * Command ids accepted by sendCmd; INIT, CLICK and HOVER also need a comma-separated argument
     * string.
     */
    public static final int CMD_ID_INIT = 1;
    public static final int CMD_ID_CLICK = 2;
    public static final int CMD_ID_HOVER = 3;
    public static final int CMD_ID_COPY_TEXTURE = 4;
    public static final int CMD_ID_GET_STATUS = 5;
    public static final int CMD_ID_DESTROY = 6;

    /**
     * Set together by getNotificationView and cleared together by releaseNotificationView, so the
     * provider's release method can be invoked on the same object that produced the view.
     */
    private Class libProviderClazz;
    private Object libProviderObj;

    private XAndroidView mNotificationView;
    private Activity mActivity;

    private SurfaceTexture mSurfaceTexture;

    /**
     * Zero means no framebuffer exists; copyTexture refuses to draw until init has set it.
     */
    private int fboId;
    private int targetUnityTextureId;

    private int textureWidth;
    private int textureHeight;

    /**
     * -1 means no external texture is held; releaseNotificationTextureId only deletes positive
     * ids.
     */
    private int mNotificationTextureId = -1;
    private float[] textureMatArray  = new float[16];
    /**
     * Remaining copies allowed before copyTexture stops drawing; init sets it to 20 and onPreDraw
     * to 10.
     */
    private int needRefreshTexture = 20;

    /**
     * -1 before init, -2 when the view could not be loaded, 0 after init, 1 after a successful
     * copy, 2 after destroy.
     */
    private int status = -1;

    /**
     * Holder class: the JVM creates the instance lazily and only once, on the first getInstance
     * call.
     */
    private static class SingletonInstance {
        static BrisatoUnityNotification instance = new BrisatoUnityNotification();
    }

    public static BrisatoUnityNotification getInstance() {
        return SingletonInstance.instance;
    }

    private BrisatoTexture2DUI brisatoTexture2DUI;

    private BrisatoUnityNotification() {

    }

    /**
     * Must run on the thread whose GL context created the textures, since updateTexImage and the
     * framebuffer calls act on that current context.
     */
    private boolean copyTexture() {
        if (fboId != 0 && textureWidth != 0) {

            if(brisatoTexture2DUI == null)
            {
                brisatoTexture2DUI = new BrisatoTexture2DUI(null);
            }

            // Countdown trace: after init (20) the values 20 down to 0 each allow a copy, so 21
            // copies run, then the value sits at -1 and calls return false until onPreDraw refills
            // it.
            if(needRefreshTexture >= 0)
            {
                needRefreshTexture = needRefreshTexture - 1;
            }
            else
            {
                return false;
            }

            // Takes the latest frame the view posted into the external texture before sampling it.
            if(mSurfaceTexture != null ){
                mSurfaceTexture.updateTexImage();
            }

            // The caller's viewport and framebuffer are saved here and restored after drawing, so
            // its own rendering state is unchanged.
            int[] viewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);

            int[] queryFBO = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, queryFBO, 0);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);

            GLES20.glDisable(GLES20.GL_CULL_FACE);

            // Unbinds vertex and index buffers so the drawer's client-side vertex data is not read
            // as buffer offsets.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

            GLES20.glViewport(0, 0, textureWidth, textureHeight);

            // Draws the external texture, with the identity matrix set in init, into the
            // framebuffer whose color attachment is the caller's texture.
            brisatoTexture2DUI.drawExtTexture(-1,mNotificationTextureId,textureMatArray);



            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, queryFBO[0]);

            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

            status = 1;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Release order: external texture, view and provider, framebuffer, drawer, then
     * SurfaceTexture; each step checks its own guard, so repeating the call is harmless.
     */
    private void destroy() {
        releaseNotificationTextureId();
        releaseNotificationView();

        if (fboId > 0) {
            GLES20.glDeleteFramebuffers(1,new int[]{fboId},0);
            fboId = 0;
        }

        if (brisatoTexture2DUI != null) {
            brisatoTexture2DUI.unBind();
            brisatoTexture2DUI = null;
        }

        if(mSurfaceTexture != null){
            try {
                mSurfaceTexture.release();
            }catch (Exception e )
            {
                e.printStackTrace();
            }
            mSurfaceTexture = null;
        }

        status = 2;
    }

    /**
     * Allocates storage of textureWidth x textureHeight for the caller's texture, attaches it to a
     * new framebuffer and clears it, then creates the external texture and SurfaceTexture the view
     * renders into.
     */
    private void init() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetUnityTextureId); //根据unity层的id(targetUnityTextureId)去绑定 GL_TEXTURE_2D
        //先为unity层的图像分配内存空间
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        //创建fbo，并绑定到framebuffer
        int[] fbos = new int[1];
        GLES20.glGenFramebuffers(1, fbos, 0);
        fboId = fbos[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, targetUnityTextureId, 0);//这个targetUnityTexId是用来存放 渲染输出 的结果
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);//取消绑定unity层的图像对象


        mNotificationTextureId = NVRUtils.createOESTextureID();

        mSurfaceTexture = new SurfaceTexture(mNotificationTextureId);



        // Makes the view's buffers match the target texture size, so one view pixel maps to one
        // texture pixel.
        mSurfaceTexture.setDefaultBufferSize(textureWidth,textureHeight);

        Matrix.setIdentityM(textureMatArray,0);

        // With no loaded view, the GL objects still exist but nothing ever posts frames to the
        // SurfaceTexture.
        if(mNotificationView != null )
        {
            mNotificationView.setEatKeyEvent(true);
            mNotificationView.setOnPreDrawListener(this);

            final XAndroidView view = mNotificationView;
            // View hierarchy changes must happen on the UI thread; a view already attached is only
            // invalidated so it redraws into the new surface.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setSurfaceTexture(mSurfaceTexture);

                    if ( view.getParent() == null) {
                        mActivity.addContentView(view,new FrameLayout.LayoutParams(textureWidth,textureHeight));
                    } else {
                        view.invalidate();
                    }
                }
            });
        }

        // Allows the first frames to be copied even before any pre-draw callback fires.
        needRefreshTexture = 20;
    }

    private void notificationOnClick(float x, float y){

        if(mNotificationView != null )
        {
            mNotificationView.onClick(x,y);
        }
    }

    private void notificationOnHover(float x, float y){
        if(mNotificationView != null )
        {
            mNotificationView.onHover(x,y);
        }
    }

    private void releaseNotificationTextureId() {
        if(mNotificationTextureId > 0)
        {
            GLES20.glDeleteTextures(1,new int[]{mNotificationTextureId},0);
            mNotificationTextureId = -1;
        }
    }

    /**
     * destroy a notification view
     */
    private void releaseNotificationView() {

        // removeSurface runs first so the view stops drawing into the SurfaceTexture that destroy
        // releases next.
        if (mNotificationView != null) {
            mNotificationView.removeSurface();

            if(libProviderClazz != null && libProviderObj != null )
            {
                try {
                    // Looked up by exact name on the loaded class; any lookup or invocation
                    // failure is only printed, and the references are dropped regardless.
                    Method releaseLibMethod = libProviderClazz.getDeclaredMethod("unbandregist");
                    if(releaseLibMethod != null) {
                        releaseLibMethod.invoke(libProviderObj);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

                libProviderObj = null;
                libProviderClazz = null;
            }


            if(mActivity != null )
            {
                // mNotificationView is cleared at once, so an init that follows loads a new view;
                // this UI-thread task removes the old view from its parent, if it has one.
                final XAndroidView view = mNotificationView;
                mNotificationView = null;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                    }
                });
            }
        }

    }

    /**
     * for debug
     * */
    private void testMediaPlayer()
    {
        // Plays a local file into the SurfaceTexture so the copy path can be exercised without the
        // notification view.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource("sdcard/2dnormal.mp4");
            mediaPlayer.setSurface(new Surface(mSurfaceTexture));
            // Returning false from onError means MediaPlayer then calls its completion listener.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("ccc", "onError--->" + what + "," + extra);
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d("ccc", "--------------------play");
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
    * for debug
    *
     * */
    private void testToastView()
    {
        Toast toast = Toast.makeText(mActivity.getApplicationContext(), "ABCDEFGHIJK", Toast.LENGTH_SHORT);

        View toastView = toast.getView();
        // Text toasts have no view from API 30 on; then a plain text view shows the text.
        if (toastView == null) {
            TextView textView = new TextView(mActivity);
            textView.setText("ABCDEFGHIJK");
            toastView = textView;
        }

        // The view is never attached to a window, so it is measured and laid out by hand to get a
        // size before drawing.
        toastView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        toastView.layout(0,0,toastView.getMeasuredWidth(),toastView.getMeasuredHeight());

        Surface surface = new Surface(mSurfaceTexture);


        Canvas canvas;

        try {
            // The Surface is backed by the SurfaceTexture, so this frame becomes visible to
            // copyTexture after its next updateTexImage call.
            canvas = surface.lockCanvas(null);
            toastView.draw(canvas);
            surface.unlockCanvasAndPost(canvas);
        } catch(Exception e){
            Log.e("ccc", "lockCanvas threw exception");
        }
    }

    /**
     * Requires mActivity to be set first (initActivity), since the class loader uses its private
     * directory and class loader.
     */
    public XAndroidView getNotificationView() {
        if (mNotificationView == null) {
            // 加载jar包
            File jarFile = new File(JAR_PATH + File.separator + JAR_NAME);
            if (jarFile.exists()) {
                final File dexOutputDir = mActivity.getDir("outdex", Context.MODE_PRIVATE);

                // The activity's class loader is the parent, so XAndroidView resolves to the app's
                // own class and the cast of the returned object succeeds.
                DexClassLoader dexClassLoader = new DexClassLoader(
                        jarFile.getAbsolutePath(),
                        dexOutputDir.getAbsolutePath(), null,
                        mActivity.getClassLoader());

                try {
                    libProviderClazz = dexClassLoader.loadClass(JAR_CLASSNAME);
                    // The provider class must offer a public constructor taking a Context and a
                    // declared no-argument getXAndroidView method.
                    Constructor<?> constructor = libProviderClazz.getConstructor(Context.class);
                    libProviderObj = constructor.newInstance(mActivity);
                    //获取view
                    Method getXAndroidViewMethod = libProviderClazz.getDeclaredMethod("getXAndroidView");
                    mNotificationView = (XAndroidView) getXAndroidViewMethod.invoke(libProviderObj);

                    if(mNotificationView != null )
                    {
                        mNotificationView.setActvity(mActivity);
                        Log.d("ccc","load notification view succ !");
                    }
                    else
                    {
                        Log.e("ccc","mNotificationView is null !!!!");
                    }

                } catch (Exception e) {
                    Log.e("ccc","Why NotificationManager is wrong!!" + e.toString());
                }
            }
        }

        // Failure leaves the view null and marks status -2; a later call retries the load.
        if(mNotificationView == null )
        {
            status = -2;
        }
        return mNotificationView;
    }

    public void initActivity(Activity activity) {
        mActivity = activity;
        getNotificationView();
    }

    /**
     * Fires before each draw of the view, so every view update re-enables 11 copies (10 down to
     * 0).
     */
    @Override
    public boolean onPreDraw() {
        needRefreshTexture = 10;
        return true;
    }

    public int sendCmd(int cmdId) {
        return sendCmd(cmdId, null);
    }

    /**
     * Returns 1 or 0 for COPY_TEXTURE, the status for GET_STATUS, and -1 for every other command.
     */
    public int sendCmd(int cmdId, String args) {
        switch(cmdId) {
            case CMD_ID_INIT:

                if (mNotificationView == null) {
                    getNotificationView();
                }

                // Expects "textureId,width,height", e.g. "7,512,256" gives texture 7 at 512x256;
                // args must not be null for INIT, CLICK or HOVER.
                String[]  initArgs = args.split(",");
                targetUnityTextureId = Integer.valueOf(initArgs[0]);
                textureWidth = Integer.valueOf(initArgs[1]);
                textureHeight = Integer.valueOf(initArgs[2]);

                init();

                // Set after init even if the view failed to load, overwriting -2.
                status = 0;

                break;
            case CMD_ID_CLICK:
                // Expects "x,y" as floats, passed unchanged to the view.
                String[]  posXY = args.split(",");
                this.notificationOnClick(Float.valueOf(posXY[0]), Float.valueOf(posXY[1]));
                break;
            case CMD_ID_HOVER:
                String[]  posXY_hover = args.split(",");
                this.notificationOnHover(Float.valueOf(posXY_hover[0]), Float.valueOf(posXY_hover[1]));
                break;
            case CMD_ID_COPY_TEXTURE:
                return this.copyTexture()?1:0;
            case CMD_ID_GET_STATUS: {
                return status;
            }
            case CMD_ID_DESTROY: {
                destroy();
                break;
            }
            default:
                break;
        }

        return -1;
    }


    /**
     * Changes only the view's layout size; the SurfaceTexture buffer and target texture keep the
     * size given at init.
     */
    public void setNotificationViewSize(int sizeX, int sizeY){
        if(mNotificationView != null)
        {
            if(mActivity != null )
            {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Re-attaches the view at the given size, and only when it is already
                        // attached.
                        if (mNotificationView != null && mNotificationView.getParent() != null) {

                            // 移除父控件的已存在的mNotificationView
                            ((ViewGroup) mNotificationView.getParent()).removeView(mNotificationView);
                            // Re-adding through addContentView is how the new layout parameters
                            // are applied.
                            mActivity.addContentView(mNotificationView,new FrameLayout.LayoutParams(sizeX,sizeY));
                            mNotificationView.invalidate();
                        }
                    }});
            }
        }
    }

}
