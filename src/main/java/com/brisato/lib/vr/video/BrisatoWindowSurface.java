/*
 * Sets up a second EGL rendering target on the calling thread's current EGL display: an encoder
 * context that shares GL objects with the current context, and a window surface for a given
 * Android Surface, so one GL thread can draw into either target. The constructor first records the
 * current context, display and draw surface, then picks a config and builds the encoder context
 * and surface from it. Callers switch targets with makeEncoderSurfaceCurrent and
 * makeWindowSurfaceCurrent, swap the encoder surface to hand a frame to its Surface, and finish
 * with releaseEncoderSurface, which returns to the recorded window surface.
 */
package com.brisato.lib.vr.video;

import android.util.Log;
import android.view.Surface;

import com.brisato.lib.vr.BrisatoVR;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates an encoder EGL context and window surface that share the current EGL context,
 * and switches rendering between the encoder surface and the current window surface.
 */

public class BrisatoWindowSurface {
    private static final String TAG = "ccc";

    /**
     * The display, context and window surface below are the ones current when the constructor ran;
     * makeWindowSurfaceCurrent restores exactly these.
     */
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mWindowSurface;
    private EGLConfig mEglEncoderConfig;
    private EGLContext mEncoderContext;
    public EGLSurface mEncoderSurface;
    private int EGL_CONTEXT_CLIENT_VERSION = 0x3098; // missing in EGL10

    /**
     * Must run on a thread with an EGL context current, since everything is read from the current
     * state; each failed lookup is only logged and construction goes on with the EGL_NO_* value.
     */
    public BrisatoWindowSurface(EGLConfig encoderConfig, Surface surface) {
        mEgl = (EGL10) EGLContext.getEGL();

        mEglContext = mEgl.eglGetCurrentContext();
        if (mEglContext == EGL10.EGL_NO_CONTEXT) {
            Log.e(TAG,"eglGetCurrentContext EGL_NO_CONTEXT");
        }

        mEglDisplay = mEgl.eglGetCurrentDisplay();
        if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
            Log.e(TAG,"eglGetCurrentDisplay EGL_NO_DISPLAY");
        }

        mWindowSurface = mEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        if (mWindowSurface == EGL10.EGL_NO_SURFACE) {
            Log.e(TAG,"eglGetCurrentSurface EGL_NO_SURFACE");
        }

        // The order matters: createEncoderContext sets mEglEncoderConfig, and createWindowSurface
        // builds the surface from that config.
        mEncoderContext = createEncoderContext();
        mEncoderSurface = createWindowSurface(surface);

        if (mEncoderSurface == EGL10.EGL_NO_SURFACE) {
            Log.e(TAG,"createWindowSurface EGL_NO_SURFACE");
        }
        // Logs the raw EGL error code left by the calls above; EGL_SUCCESS means none failed.
        int error = mEgl.eglGetError();
        Log.i(TAG, "eglCreateWindowSurface: " + error);
    }

    /**
     * Picks an RGBA8888 config with no depth or stencil, then creates a context that shares
     * objects with the recorded context and uses its GLES client version.
     */
    private EGLContext createEncoderContext() {
        getContextConfig();

        EGLDisplay dp = mEgl.eglGetCurrentDisplay();
        // Specify a configuration for our opengl session
        // and grab the first configuration that matches is
        int[] configAttrib =
                {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE,0,
                        EGL10.EGL_STENCIL_SIZE, 0,
                        EGL10.EGL_NONE
                };
        int[] val = new int[1];
        // First pass with a null array only counts matches into val[0]; the second pass fills an
        // array of that size.
        mEgl.eglChooseConfig(dp, configAttrib, null,  0, val);
        int numConfigs = val[0];

        EGLConfig[] mConfigs = new EGLConfig[numConfigs];
        mEgl.eglChooseConfig(dp,configAttrib, mConfigs, numConfigs, val);

        // eglChooseConfig returns configs with at least the requested sizes, so each is checked
        // for exact sizes against the values at odd indices of configAttrib (1 red, 3 green, 5
        // blue, 7 alpha, 9 depth, 11 stencil); for example an R8G8B8A8 config with depth 24 fails
        // the depth test (24 != 0) and the next one is tried.
        for (int i = 0; i < mConfigs.length; i++) {
            EGLConfig eglConfig = mConfigs[i];
            int[] r=new int[1];
            mEgl.eglGetConfigAttrib(dp, eglConfig, EGL10.EGL_RED_SIZE, r);
            if (r[0]!=configAttrib[1]) continue;

            int[] g=new int[1];
            mEgl.eglGetConfigAttrib(dp, eglConfig, EGL10.EGL_GREEN_SIZE, g);
            if (g[0]!=configAttrib[3]) continue;

            int[] b=new int[1];
            mEgl.eglGetConfigAttrib(dp, eglConfig, EGL10.EGL_BLUE_SIZE, b);
            if (b[0]!=configAttrib[5]) continue;

            int[] a=new int[1];
            mEgl.eglGetConfigAttrib(dp, eglConfig, EGL10.EGL_ALPHA_SIZE, a);
            if (a[0]!=configAttrib[7]) continue;

            int[] depth=new int[1];
            mEgl.eglGetConfigAttrib(dp, eglConfig, EGL10.EGL_DEPTH_SIZE, depth);
            if (depth[0] != configAttrib[9]) continue;

            int[] stencil = new int[1];
            mEgl.eglGetConfigAttrib(dp, eglConfig, EGL10.EGL_STENCIL_SIZE, stencil);
            if (stencil[0]!=configAttrib[11]) continue;

            // The first exact match wins; its config ID is only logged.
            mEglEncoderConfig = eglConfig;

            int[] configId = new int[1];
            mEgl.eglGetConfigAttrib(mEgl.eglGetCurrentDisplay(), mEglEncoderConfig, EGL10.EGL_CONFIG_ID, configId);
            BrisatoVR.logDebug("Find New Context Config :" + configId[0]);
            break;
        }
        // Without an exact match, the first config eglChooseConfig returned (RGBA 8888 at least).
        if (mEglEncoderConfig == null && mConfigs.length > 0)
            mEglEncoderConfig = mConfigs[0];

        // With zero matching configs the array is empty, the loop is skipped and mEglEncoderConfig
        // stays null for eglCreateContext and createWindowSurface.
        int[] values = new int[1];
        // Reads the client version of the recorded context so the new context matches it; a
        // version of 2 gives the list {EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE}.
        mEgl.eglQueryContext(mEgl.eglGetCurrentDisplay(), mEglContext, EGL_CONTEXT_CLIENT_VERSION, values);
        BrisatoVR.logDebug("createEncoderContext====ClientVersion is "+values[0]);

        int[] contextAttributes =
                {
                        EGL_CONTEXT_CLIENT_VERSION,
                        values[0],
                        EGL10.EGL_NONE
                };

        // Passing mEglContext as the share context lets textures and buffers made in one context
        // be used in the other.
        return mEgl.eglCreateContext(mEglDisplay, mEglEncoderConfig, mEglContext, contextAttributes);
    }

    /**
     * Finds the EGLConfig whose ID equals the current context's config ID, logging the attributes
     * of each config scanned; returns null if the context query fails or no config has that ID.
     */
    private EGLConfig getContextConfig() {
        EGL10 egl = (EGL10) EGLContext.getEGL();

        EGLContext glContext = egl.eglGetCurrentContext();
        int[] cfgid = new int[1];
        if(egl.eglQueryContext(egl.eglGetCurrentDisplay(), glContext, EGL10.EGL_CONFIG_ID, cfgid)) {
            Log.d(TAG, "EGLConfig: eglQueryContext->GetConfigId=" + cfgid[0]);
        }
        else{
            Log.e(TAG, "EGLConfig: eglQueryContext->ConifgId failed !!!!");
            return null;
        }

        // An ID of 0 from the context query is replaced by the config ID of the current draw
        // surface.
        if(cfgid[0] == 0){
            if(egl.eglQuerySurface(egl.eglGetCurrentDisplay(), egl.eglGetCurrentSurface(EGL10.EGL_DRAW), EGL10.EGL_CONFIG_ID, cfgid)) {
                Log.e(TAG, "EGLConfig: eglQuerySurface->GetConfigId=" + cfgid[0]);
            }
            else{
                Log.e(TAG, "EGLConfig: eglQuerySurface->ConifgId failed !!!!");
            }
        }

        EGLConfig[] mConfigs = new EGLConfig[1024];
        int[] numConfigs = new int[1];


        // At most 1024 configs are fetched; numConfigs[0] holds how many were written.
        egl.eglGetConfigs(egl.eglGetCurrentDisplay(), mConfigs, 1024, numConfigs);

        EGLConfig config = null;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < numConfigs[0]; i++){
            int[] configid = new int[1];
            egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), mConfigs[i], EGL10.EGL_CONFIG_ID, configid);
            sb.append("\nEGLConfig: id->" + configid[0]);

            int[] r = new  int[1];
            egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), mConfigs[i], EGL10.EGL_RED_SIZE, r);
            sb.append(",r->" + r[0]);

            int[] g = new int[1];
            egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), mConfigs[i], EGL10.EGL_GREEN_SIZE, g);
            sb.append(",g->" + g[0]);

            int[] b = new int[1];
            egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), mConfigs[i], EGL10.EGL_BLUE_SIZE, b);
            sb.append(",b->" + b[0]);

            int[] a = new int[1];
            egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), mConfigs[i], EGL10.EGL_ALPHA_SIZE, a);
            sb.append(",a->" + a[0]);

            int[] d = new int[1];
            egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), mConfigs[i], EGL10.EGL_DEPTH_SIZE, d);
            sb.append(",d->" + d[0]);

            int[] s = new int[1];
            egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), mConfigs[i], EGL10.EGL_STENCIL_SIZE, s);
            sb.append(",s->" + s[0]);

            sb.append("\n");

            // The loop stops at the match, so the log covers only the configs up to and including
            // it.
            if(configid[0] == cfgid[0]){
                Log.d(TAG, "EGLConfig: eglGetConfigAttrib find config id = " + configid[0]);
                config = mConfigs[i];
                break;
            }
        }

        Log.d(TAG, sb.toString());


        int[] d = new int[1];
        egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), config, EGL10.EGL_DEPTH_SIZE, d);
        int[] r = new int[1];
        egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), config, EGL10.EGL_RED_SIZE, r);

        int[] g = new int[1];
        egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), config, EGL10.EGL_GREEN_SIZE, g);

        int[] b = new int[1];
        egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), config, EGL10.EGL_BLUE_SIZE, b);


        int[] a = new int[1];
        egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), config, EGL10.EGL_ALPHA_SIZE, a);

        int[] s = new int[1];
        egl.eglGetConfigAttrib(egl.eglGetCurrentDisplay(), config, EGL10.EGL_STENCIL_SIZE, s);


        BrisatoVR.logDebug("EGLConfig: Context Config : " + "R" + r[0] + ",G" + g[0] + ",B" + b[0] + ",A" + a[0] + ",D" + d[0] + ",S" + s[0]);

        return config;
    }


    /**
     * Uses mEglEncoderConfig, so it needs createEncoderContext to have run; the list holding only
     * EGL_NONE leaves all surface attributes at their defaults.
     */
    public  EGLSurface createWindowSurface(Surface surface) {
        int[] surfaceAttribs = {
                EGL10.EGL_NONE
        };
        return mEgl.eglCreateWindowSurface( mEglDisplay,
                mEglEncoderConfig, surface, surfaceAttribs );
    }

    /**
     * Binds the encoder surface for both drawing and reading with the encoder context; later GL
     * calls on this thread target it.
     */
    public void makeEncoderSurfaceCurrent() {
        if (!mEgl.eglMakeCurrent(mEglDisplay, mEncoderSurface, mEncoderSurface, mEncoderContext)) {
            Log.e(TAG,"makeEncoderSurfaceCurrent eglMakeCurrent Failed !");
        }
    }

    public void makeWindowSurfaceCurrent() {
        if (!mEgl.eglMakeCurrent(mEglDisplay, mWindowSurface, mWindowSurface, mEglContext)) {
            Log.e(TAG,"makeWindowSurfaceCurrent eglMakeCurrent Failed !");
        }
    }

    /**
     * The encoder pair is made current before being destroyed, and switching back to the window
     * surface afterwards lets EGL free them; the fields keep the destroyed handles, so the encoder
     * methods are not for use after this.
     */
    public void releaseEncoderSurface() {
        makeEncoderSurfaceCurrent();
        mEgl.eglDestroySurface(mEglDisplay, mEncoderSurface);
        mEgl.eglDestroyContext(mEglDisplay, mEncoderContext);

        makeWindowSurfaceCurrent();
    }

    /**
     * eglSwapBuffers needs the encoder surface current on this thread; on failure the log shows
     * only whether eglGetError reports EGL_SUCCESS, as true or false.
     */
    public void swapEncoderSurfaceBuffer() {
        if(!mEgl.eglSwapBuffers(mEglDisplay, mEncoderSurface)) {
            Log.i(TAG,"swapEncoderSurfaceBuffer:" + (mEgl.eglGetError() == EGL10.EGL_SUCCESS));
        }
    }
}
