/*
 * Single callback that delivers the current head pose as a HeadInfo.
 */
package com.brisato.lib.vr.listener;

import com.brisato.lib.vr.tracker.HeadInfo;

public interface NVRHeadRotationListener {
    void onHeadRotation(HeadInfo headInfo);
}
