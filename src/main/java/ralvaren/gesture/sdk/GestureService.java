/*
 * Contract for the gesture client. Lifecycle calls bind, gate and release the service connection,
 * and the listener receives readiness, gesture events and hover events.
 */
package ralvaren.gesture.sdk;

import android.os.Handler;

public interface GestureService {
    public interface OnGestureListener {
        void onServiceReady(boolean success);

        void onGestureEvent(GestureEvent2 gestureEvent);

        void onHoverEvent(HoverEvent hoverEvent);
    }

    int getVersion();

    void setGestureListener(OnGestureListener gestureListener);

    void setMainHandler(Handler mainHandler);

    boolean isCameraGesture();

    void enableGesture(boolean active);

    boolean isServiceEnable();

    void onPause();

    void onResume();

    void onStart();

    void onStop();
}
