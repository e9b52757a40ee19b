/*
 * Result of a verification: success, or failure with an int reason.
 */
package com.brisato.lib.vr.listener;

public interface NVRVerifyListener {
    void onVerifyFailed(int reason);

    void onVerifySuccess();
}
