/*
 * Loads the vr-jni native library at class initialization and wraps its one native call with
 * logging.
 */
package com.google.vrtoolkit.cardboard;

import android.util.Log;

public class GLSurfaceView2
{
	 private static boolean libraryLoaded = true;

    static
    {
        try
        {
            System.loadLibrary("vr-jni");
        }
        catch(Throwable e)
        {
            libraryLoaded=false;
            Log.e("ccc", "GLSurfaceView2 loadLibrary vr-jni failed !!! " + e.getLocalizedMessage());
        }
    }

    public static native int BindThreadsToCpu45();

    public static void BindThreadsToMajorCpu(){
        // Short-circuits when loading failed, since calling the native method would throw
        // UnsatisfiedLinkError; that path takes the same early return.
        if(!libraryLoaded || BindThreadsToCpu45() >= 0)
        {
            Log.d("ccc", "BindThreadsToMajorCpu");
            return;
        }
        Log.e("GLThread", " BindThreadsToCpu45 failed!");
    }
}
