package com.brisato.lib.vr.unity;

import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_CLICK;
import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_COPY_TEXTURE;
import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_DESTROY;
import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_GET_STATUS;
import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_HOVER;
import static com.brisato.lib.vr.unity.BrisatoUnityNotification.CMD_ID_INIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import x.core.ui.view.XAndroidView;

@RunWith(RobolectricTestRunner.class)
public class BrisatoUnityNotificationTest {

    /** J15: Unity's commands reach the notification view; status and bad arguments as the code says. */
    @Test
    public void commandsReachTheNotificationView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrisatoUnityNotification notification = BrisatoUnityNotification.getInstance();
        notification.initActivity(activity);
        assertEquals(-2, notification.sendCmd(CMD_ID_GET_STATUS));

        List<String> calls = new ArrayList<>();
        XAndroidView view = new XAndroidView(activity) {
            @Override public void setSurfaceTexture(SurfaceTexture texture) { calls.add("surface"); }
            @Override public void onClick(float x, float y) { calls.add("click " + x + "," + y); }
            @Override public void onHover(float x, float y) { calls.add("hover " + x + "," + y); }
        };
        ReflectionHelpers.setField(notification, "mNotificationView", view);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> notification.sendCmd(CMD_ID_INIT, "7,64"));
        assertThrows(NumberFormatException.class, () -> notification.sendCmd(CMD_ID_CLICK, "x,1"));

        assertEquals(-1, notification.sendCmd(CMD_ID_INIT, "7,64,32"));
        assertEquals(64, view.getLayoutParams().width);
        assertEquals(32, view.getLayoutParams().height);
        assertEquals(0, notification.sendCmd(CMD_ID_GET_STATUS));
        assertEquals(-1, notification.sendCmd(CMD_ID_CLICK, "3,4"));
        assertEquals(-1, notification.sendCmd(CMD_ID_HOVER, "5,6"));
        assertEquals(List.of("surface", "click 3.0,4.0", "hover 5.0,6.0"), calls);
        assertEquals(1, notification.sendCmd(CMD_ID_COPY_TEXTURE));
        assertEquals(1, notification.sendCmd(CMD_ID_GET_STATUS));

        notification.setNotificationViewSize(100, 50);
        assertEquals(100, view.getLayoutParams().width);
        assertEquals(50, view.getLayoutParams().height);

        notification.sendCmd(CMD_ID_DESTROY);
        assertEquals(2, notification.sendCmd(CMD_ID_GET_STATUS));
        assertEquals(0, notification.sendCmd(CMD_ID_COPY_TEXTURE));
        assertNull(view.getParent());
    }
}
