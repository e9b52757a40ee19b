/*
 * Receives head tracking output as float arrays, besides the Android sensor callbacks it inherits.
 */
package com.brisato.lib.vr.sensor;

import android.hardware.SensorEventListener;

/**
 * Sink of head data: position, rotation matrix and the raw sensor events.
 */
public interface NVRSensorListener extends SensorEventListener {
    void onHeadPosition(float[] position);

    void onHeadRotation(float[] headView);
}
