/*
 * Stand-in for XAndroidView of the device jar system/etc/notification/notificationbar.jar (the
 * notification bar view the Unity bridge loads): only the members the SDK calls, keeping what is set.
 */
package x.core.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

public class XAndroidView extends View {

    private boolean eatKeyEvent;
    private SurfaceTexture surfaceTexture;
    private Activity activity;

    public XAndroidView(Context context) {
        super(context);
    }

    /**
     * When set, the view consumes every key event.
     */
    public void setEatKeyEvent(boolean eatKeyEvent) {
        this.eatKeyEvent = eatKeyEvent;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return eatKeyEvent || super.dispatchKeyEvent(event);
    }

    public void setOnPreDrawListener(ViewTreeObserver.OnPreDrawListener listener) {
        getViewTreeObserver().addOnPreDrawListener(listener);
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public void removeSurface() {
        surfaceTexture = null;
    }

    public void onClick(float x, float y) {
        performClick();
    }

    public void onHover(float x, float y) {
    }

    public void setActvity(Activity activity) {
        this.activity = activity;
    }
}
