/*
 * Static helpers that share no state except the DEBUG flag. The GL helpers need a current GLES 2.0
 * context on the calling thread. Each one generates a name and binds it; textures and
 * renderbuffers stay bound afterwards, while createFrameBuffer unbinds its framebuffer. All
 * texture helpers share one setup of linear filtering and edge clamping. The file and media
 * helpers log failures through NVRLog and return false, null or nothing instead of throwing.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * GL, bitmap, file and device helpers of the SDK.
 */
public class NVRUtils {
    public static boolean DEBUG = false;

    /** Grid texture shown by debug command 107 = 2: a plain placeholder square (PNG). */
    public static final byte[] GRID_TEXTURE_PNG = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 16, 0, 0, 0, 16, 8, 2,
            0, 0, 0, -112, -111, 104, 54, 0, 0, 0, 20, 73, 68, 65, 84, 120, -38, 99, 56, 65, 34, 96, 24,
            -43, 48, -86, 97, -8, 106, 0, 0, -8, -38, 88, 31, 126, -76, -7, 31, 0, 0, 0, 0, 73, 69, 78, 68,
            -82, 66, 96, -126
    };

    /** Euler change, in radians, above which the device counts as moving. */
    private static final float DATA_CHANGE_THRESHOLD = 0.01f;

    /**
     * Multiplies by 0.01, so 150 becomes 1.5.
     */
    public static float Centimeter(float value) {
        return value * 0.01f;
    }

    /**
     * Compares only the indices both arrays share, and a change must be strictly greater than the
     * threshold. For example, last {0, 0.5} and cur {0.02, 0.5} gives true at index 0, while a
     * change of exactly 0.01 gives false.
     */
    public static boolean checkDataChanged(float[] last, float[] cur) {
        for (int i = 0; i < Math.min(last.length, cur.length); i++) {
            if (Math.abs(last[i] - cur[i]) > DATA_CHANGE_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    public static void checkGLError(String op) {
        int error;
        // glGetError returns one flag per call, so the loop drains every pending error and logs
        // each with op; stale errors would otherwise show up at the next check.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            NVRLog.e(op + ": glError " + error);
        }
    }

    /** A compiled shader of the given type, or 0 when it does not compile. */
    public static int loadGLShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        // 0 means no shader object could be created, for example when no context is current.
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The info log is read before the shader is deleted because it is lost after deletion.
        // Callers must treat 0 as failure.
        if (compiled[0] == 0) {
            NVRLog.e("Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * External OES textures get no storage here; their image comes from an external source
     * attached later. The texture stays bound.
     */
    public static int createOESTextureID() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        return tex[0];
    }

    public static int createTextureID(int width, int height) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        // Allocates width×height RGBA storage with no pixel data; 1024×1024 takes 4 MiB.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        return tex[0];
    }

    public static int createRenderBuffer(int width, int height) {
        int[] rb = new int[1];
        GLES20.glGenRenderbuffers(1, rb, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rb[0]);
        // 16-bit depth storage, sized to serve as the depth attachment of createFrameBuffer.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        return rb[0];
    }

    /**
     * Attaches mip level 0 of textureId as colour and depthBuffer as depth. Under GLES 2.0 both
     * must have the same size for the framebuffer to be complete.
     */
    public static int createFrameBuffer(int textureId, int depthBuffer) {
        int[] fb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, depthBuffer);
        // Binding 0 restores the default framebuffer so later drawing is not redirected; callers
        // bind the returned id themselves.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return fb[0];
    }

    /**
     * GLES 2.0 needs clamp-to-edge and non-mipmapped filtering for non-power-of-two textures, and
     * external OES textures support only clamp-to-edge.
     */
    private static void setTextureParameters(int target) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** Uploads the bitmap to a new 2D texture; recycles the bitmap when asked. */
    public static int initTexture(Bitmap bitmap, boolean recycle) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        // A null bitmap still returns a texture id, but the texture has no storage.
        if (bitmap != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // Recycling comes after the upload has copied the pixels. The caller must not use the
            // bitmap afterwards.
            if (recycle) {
                bitmap.recycle();
            }
        }
        return tex[0];
    }

    /** The gaze reticle: a filled circle of the given colour on a transparent square. */
    public static Bitmap getGazeBmp(float r, float g, float b) {
        // 64×64 pixels; a radius of 30 leaves a 2-pixel margin so the antialiased edge is not
        // clipped.
        int size = 64;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each channel is taken as 0..1, scaled to 0..255 and truncated, so 0.5 becomes 127.
        paint.setColor(Color.argb(255, (int) (r * 255), (int) (g * 255), (int) (b * 255)));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2, paint);
        return bmp;
    }

    /** {major, minor, release} of a GL_VERSION string; zeros when it cannot be read. */
    public static int[] parseGLVersion(String version) {
        int[] out = new int[3];
        if (version == null) {
            return out;
        }
        // Takes the first major.minor with an optional .release. "OpenGL ES 3.2 build 1.5" gives
        // {3, 2, 0}, and "2.0.1" gives {2, 0, 1}.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(version);
        if (m.find()) {
            out[0] = Integer.parseInt(m.group(1));
            out[1] = Integer.parseInt(m.group(2));
            out[2] = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        }
        return out;
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean hasCamera(Context context) {
        // Counts any camera: front, back or external.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isMainThread() {
        // A thread without a Looper gets null from myLooper, so it reports false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isBrisatoOS(Context context) {
        return com.brisato.service.BrisatoService.isBrisatoOS(context);
    }

    /** Copies an asset folder, recursively, into destDir. */
    public static void copyAssetsToSDCard(Context context, String assetDir, String destDir) {
        AssetManager assets = context.getAssets();
        try {
            // An empty or null listing means the path is a file, which is then copied as one. An
            // empty asset folder also takes this path, and the failed open is logged.
            String[] names = assets.list(assetDir);
            if (names == null || names.length == 0) {
                copyAsset(assets, assetDir, new File(destDir));
                return;
            }
            // Creates the target folder before recursing so the entries inside it have a parent.
            new File(destDir).mkdirs();
            for (String name : names) {
                // Recurses with paths joined by a slash, so entry a.obj under models copies to
                // destDir/a.obj.
                copyAssetsToSDCard(context, assetDir + "/" + name, destDir + "/" + name);
            }
        } catch (Exception e) {
            // Each recursive call catches its own failure, so a failing entry is logged and its
            // siblings still copy; the caller is not told about partial copies.
            NVRLog.e("copyAssetsToSDCard failed, " + assetDir + ", " + e.getLocalizedMessage());
        }
    }

    private static void copyAsset(AssetManager assets, String path, File dest) throws java.io.IOException {
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        // try-with-resources closes both streams even if a read or write throws. FileOutputStream
        // truncates any existing file at dest.
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[4096];
            int n;
            // The loop ends when read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /** Writes the bitmap as PNG, making the folders; false on failure. */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so quality 100 has no effect. compress's own result is returned, so
            // false means encoding failed.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            NVRLog.e("saveBitmap failed, " + path + ", " + e.getLocalizedMessage());
            return false;
        }
    }

    /** First frame of a video, or null. */
    public static Bitmap getVideoThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad path or unreadable source throws here and comes back as null.
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            NVRLog.e("getVideoThumbnail failed, " + path + ", " + e.getLocalizedMessage());
            return null;
        } finally {
            // release runs on every path so the retriever's native resources are freed; errors
            // from release itself are ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
