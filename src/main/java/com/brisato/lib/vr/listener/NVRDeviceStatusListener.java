/*
 * Two callbacks reporting a change between moving and static device states.
 */
package com.brisato.lib.vr.listener;

public interface NVRDeviceStatusListener {
    void deviceMoving();

    void deviceStatic();
}
