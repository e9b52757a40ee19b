/*
 * Stand-in for the device's EGL library behind EGLContext.getEGL(): Robolectric keeps the
 * javax.microedition EGL classes outside its sandbox, so the platform EGLImpl's natives cannot
 * load. Every EGL10 call succeeds (true / 0 / null), as host.Display's GL10 does.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    /**
     * eglGetError gives 0 here, unlike Android, where no error gives EGL_SUCCESS.
     */
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true
                    : method.getReturnType() == int.class ? 0 : null);

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
