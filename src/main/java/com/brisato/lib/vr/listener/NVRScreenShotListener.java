/*
 * Reports whether a screenshot succeeded or failed; no data is attached.
 */
package com.brisato.lib.vr.listener;

public interface NVRScreenShotListener {
    void onSuccess();

    void onFailed();
}
