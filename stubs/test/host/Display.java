/*
 * Stand-in for the display and GL thread that drive a GLSurfaceView's renderer on a device:
 * Robolectric starts no GL thread, so this calls the view's renderer for a surface and frames.
 * The GL10 handle answers every call with 0 / null.
 */
package host;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class Display {
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                return null;
            });

    private final GLSurfaceView.Renderer renderer;

    /** The renderer installed in the view (read from the given field of its class). */
    public Display(GLSurfaceView view, String rendererField) throws Exception {
        Field field = findField(view.getClass(), rendererField);
        field.setAccessible(true);
        renderer = (GLSurfaceView.Renderer) field.get(view);
    }

    public Display(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    public void surface(int width, int height) {
        // Passes a null EGLConfig, where GLSurfaceView's GL thread passes the config it chose.
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, width, height);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(GL);
        }
    }

    private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
