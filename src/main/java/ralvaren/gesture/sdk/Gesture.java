/*
 * Holds the gesture SDK version reported to the service and the action used to find the service,
 * and creates a new, unbound client for a Context.
 */
package ralvaren.gesture.sdk;

import android.content.Context;

public class Gesture {
    /**
     * 版本号
     */
    public final static int SDK_VERSION_INT = 2;
    /**
     * 服务名称
     */
    public final static String SERVICE_NAME = "ralvaren.gesture.service";

    /**
     * 获取Gesture服务
     * @param context
     * @return GestureServiceImpl
     */
    public static GestureServiceImpl getGestureService(Context context) {
        return new GestureServiceImpl(context);
    }
}
