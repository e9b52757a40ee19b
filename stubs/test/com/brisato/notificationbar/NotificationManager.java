/*
 * Stand-in for NotificationManager of the device jar system/etc/notification/notificationbar.jar,
 * the class the Unity bridge loads from it: only the members the bridge calls. It makes the
 * notification bar view for the given context and lets go of it on unbandregist.
 */
package com.brisato.notificationbar;

import android.content.Context;

import x.core.ui.view.XAndroidView;

public class NotificationManager {

    private XAndroidView view;

    public NotificationManager(Context context) {
        view = new XAndroidView(context);
    }

    public XAndroidView getXAndroidView() {
        return view;
    }

    public void unbandregist() {
        view = null;
    }
}
