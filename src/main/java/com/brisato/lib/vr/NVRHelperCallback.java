/*
 * Two notifications, one for each change of the helper's visibility.
 */
package com.brisato.lib.vr;

/**
 * Told when the system helper is shown or hidden.
 */
public interface NVRHelperCallback {
    void onHelperShow();

    void onHelperHide();
}
