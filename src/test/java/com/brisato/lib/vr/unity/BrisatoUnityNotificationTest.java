/*
 * Drives the BrisatoUnityNotification singleton through sendCmd, an integer command interface with
 * comma-separated arguments, and checks its return codes, the view it loads and that view's layout
 * size. Status values seen here: -2 while the device jar is absent, 0 after init, 1 after a
 * texture copy, 2 after destroy. The last part sends destroy and init from a second thread and
 * then idles the main looper. It checks that the queued UI work leaves the first view detached and
 * the newest view in place.
 */
package com.brisato.lib.vr.unity;

import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_CLICK;
import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_COPY_TEXTURE;
import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_DESTROY;
import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_GET_STATUS;
import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_HOVER;
import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_INIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.NotificationBarJar;
import x.core.ui.view.XAndroidView;

@RunWith(RobolectricTestRunner.class)
public class BrisatoUnityNotificationTest {

    /** Without the device jar the status is -2; with it, Unity's commands reach the view it loads. */
    @Test
    public void commandsReachTheNotificationView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrisatoUnityNotification notification = BrisatoUnityNotification.getInstance();
        notification.initActivity(activity);
        assertEquals(-2, notification.sendCmd(CMD_ID_GET_STATUS));

        NotificationBarJar.install();
        // Init takes three comma-separated integers, of which the last two become the view's
        // layout width and height (64 by 32); init itself returns -1.
        assertEquals(-1, notification.sendCmd(CMD_ID_INIT, "7,64,32"));
        XAndroidView view = notification.getNotificationView();
        assertEquals(64, view.getLayoutParams().width);
        assertEquals(32, view.getLayoutParams().height);
        assertEquals(0, notification.sendCmd(CMD_ID_GET_STATUS));
        // Two init arguments let an ArrayIndexOutOfBoundsException escape, and a non-numeric click
        // coordinate a NumberFormatException; sendCmd catches neither.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> notification.sendCmd(CMD_ID_INIT, "7,64"));
        assertThrows(NumberFormatException.class, () -> notification.sendCmd(CMD_ID_CLICK, "x,1"));

        List<View> clicked = new ArrayList<>();
        view.setOnClickListener(clicked::add);
        // A click at (3, 4) reaches the view's click listener exactly once; both click and hover
        // return -1.
        assertEquals(-1, notification.sendCmd(CMD_ID_CLICK, "3,4"));
        assertEquals(List.of(view), clicked);
        assertEquals(-1, notification.sendCmd(CMD_ID_HOVER, "3,4"));
        // A texture copy returns 1 and moves the status to 1.
        assertEquals(1, notification.sendCmd(CMD_ID_COPY_TEXTURE));
        assertEquals(1, notification.sendCmd(CMD_ID_GET_STATUS));

        notification.setNotificationViewSize(100, 50);
        assertEquals(100, view.getLayoutParams().width);
        assertEquals(50, view.getLayoutParams().height);

        // After destroy the status is 2, a texture copy returns 0, and the view has been removed
        // from its parent.
        notification.sendCmd(CMD_ID_DESTROY);
        assertEquals(2, notification.sendCmd(CMD_ID_GET_STATUS));
        assertEquals(0, notification.sendCmd(CMD_ID_COPY_TEXTURE));
        assertNull(view.getParent());

        // Unity's GL thread destroys and inits again before the UI thread runs the first task.
        notification.sendCmd(CMD_ID_INIT, "7,64,32");
        XAndroidView shown = notification.getNotificationView();
        // Both commands are sent off the main thread and joined before the main looper runs, so
        // the UI work of destroy and of init is queued together.
        Thread unity = new Thread(() -> {
            notification.sendCmd(CMD_ID_DESTROY);
            notification.sendCmd(CMD_ID_INIT, "7,64,32");
        });
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
        XAndroidView next = notification.getNotificationView();
        // After the idle the view is a new one, the first has no parent, and the new one has the
        // init width.
        assertNotSame(shown, next);
        assertNull(shown.getParent());
        assertEquals(64, next.getLayoutParams().width);
    }
}
