/*
 * Stand-in for the device's graphics stack, which Robolectric lacks: the GPU driver (Robolectric's
 * object names; bound framebuffer and viewport kept and answered; binds, viewports, draws, copies
 * and reads made on the main thread, the view's GL thread here, logged in order; each glDrawArrays
 * recorded with the framebuffer, texture and vertex attribute buffers bound for it), the buffer
 * queue behind a SurfaceTexture (a producer posts a frame with a timestamp, updateTexImage latches
 * it, release frees it; a Surface's canvas draws into a buffer of the texture's default size and
 * posts it), a video encoder's input surface, and EGL14's current context on the view's GL thread
 * with the share context each new context is made with.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(GLES20.class)
public class Graphics extends ShadowGLES20 {
    public static final List<String> calls = new ArrayList<>();
    public static final List<Draw> draws = new CopyOnWriteArrayList<>();
    /** GL state is per context, and a context is current on one thread: framebuffer, texture, viewport. */
    private static final ThreadLocal<int[]> state = ThreadLocal.withInitial(() -> new int[6]);
    private static final ThreadLocal<Map<Integer, Buffer>> attributes = ThreadLocal.withInitial(HashMap::new);

    private static void log(String call) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            calls.add(call);
        }
    }

    /** One glDrawArrays call and what was bound for it. */
    public static class Draw {
        public final int frameBuffer = state.get()[0], texture = state.get()[1];
        public final Map<Integer, Buffer> attributes = new HashMap<>(Graphics.attributes.get());
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int id) {
        state.get()[0] = id;
        log("fb " + id);
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        System.arraycopy(new int[]{x, y, width, height}, 0, state.get(), 2, 4);
        log("viewport " + width + "x" + height);
    }

    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        // Only the viewport and the framebuffer binding are answered; any other name leaves params
        // as they were, where a GL driver would fill in the value.
        if (name == GLES20.GL_VIEWPORT) {
            System.arraycopy(state.get(), 2, params, offset, 4);
        } else if (name == GLES20.GL_FRAMEBUFFER_BINDING) {
            params[offset] = state.get()[0];
        }
    }

    @Implementation
    protected static void glBindTexture(int target, int id) {
        state.get()[1] = id;
        if (id != 0) {
            log((target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? "oes " : "tex ") + id);
        }
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
                                                Buffer data) {
        attributes.get().put(index, data);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.add(new Draw());
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) { log("draw"); }

    @Implementation
    protected static void glCopyTexSubImage2D(int t, int l, int xo, int yo, int x, int y, int w, int h) { log("copy " + w + "x" + h); }

    @Implementation
    protected static void glReadPixels(int x, int y, int w, int h, int format, int type, Buffer pixels) { log("read " + w + "x" + h); }

    @Implements(SurfaceTexture.class)
    public static class Texture {
        private long queued;
        private long latched;
        private int width, height;
        private Canvas queuedFrame, latchedFrame;
        private boolean released;

        /** A producer queues a frame; the texture's listener hears of it on its handler. */
        public static void post(SurfaceTexture texture) {
            Texture shadow = Shadow.extract(texture);
            // Timestamps step by 16,666,667 ns per posted frame, so the first latched timestamp is
            // 16,666,667; on a device the producer sets them.
            shadow.queued += 16_666_667;
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }

        /** The canvas of the latched frame, when a Surface drew it. */
        public static Canvas frame(SurfaceTexture texture) {
            return ((Texture) Shadow.extract(texture)).latchedFrame;
        }

        @Implementation
        protected void nativeSetDefaultBufferSize(int width, int height) { this.width = width; this.height = height; }

        @Implementation
        protected void nativeUpdateTexImage() { latched = queued; latchedFrame = queuedFrame; }

        @Implementation
        protected long nativeGetTimestamp() { return latched; }

        @Implementation
        protected void nativeRelease() { released = true; }

        @Implementation
        protected boolean nativeIsReleased() { return released; }
    }

    /** A Surface made from a SurfaceTexture: the producer side of its buffer queue. */
    @Implements(Surface.class)
    public static class Producer extends ShadowSurface {
        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            Texture texture = Shadow.extract(getSurfaceTexture());
            return new Canvas(Bitmap.createBitmap(texture.width, texture.height, Bitmap.Config.ARGB_8888));
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            ((Texture) Shadow.extract(getSurfaceTexture())).queuedFrame = canvas;
            Texture.post(getSurfaceTexture());
        }
    }

    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            // Backed by a new SurfaceTexture of its own rather than by the codec's input, unlike
            // MediaCodec's input surface.
            return new Surface(new SurfaceTexture(0));
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        /** The VR view's context, current on its GL thread (the main thread here). */
        public static final EGLContext VIEW_CONTEXT =
                ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 42L));
        public static final List<EGLContext> shareContexts = new CopyOnWriteArrayList<>();

        @Implementation
        protected static EGLContext eglGetCurrentContext() {
            // On the main thread this is VIEW_CONTEXT even when nothing was made current there;
            // EGL14 gives EGL_NO_CONTEXT when no context is current.
            return Looper.myLooper() == Looper.getMainLooper() ? VIEW_CONTEXT : ShadowEGL14.eglGetCurrentContext();
        }

        @Implementation
        protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share,
                                                     int[] attributes, int offset) {
            shareContexts.add(share);
            return ShadowEGL14.eglCreateContext(display, config, share, attributes, offset);
        }
    }
}
