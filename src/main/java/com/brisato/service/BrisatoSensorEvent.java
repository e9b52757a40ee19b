package com.brisato.service;

/**
 * Holds a single sensor reading: its type, location, timestamp and three axis values.
 */
public class BrisatoSensorEvent {

    public BrisatoSensorService.SENSOR_TYPE sensorType;
    public BrisatoSensorService.SENSOR_LOCATION sensorLocation;
    public long timestamp;
    public float x;
    public float y;
    public float z;

    public BrisatoSensorEvent(BrisatoSensorService.SENSOR_TYPE sensorType, BrisatoSensorService.SENSOR_LOCATION sensorLocation, float[] values, long timestamp) {
        // A null array or one with fewer than three values leaves x, y and z at 0; values past the
        // third are ignored.
        if (values != null && values.length >= 3) {
            this.x = values[0];
            this.y = values[1];
            this.z = values[2];
        }
        this.sensorLocation = sensorLocation;
        this.sensorType = sensorType;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "BrisatoSensorEvent{" +
                "sensorLocation=" + sensorLocation +
                ", sensorType=" + sensorType +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", timestamp=" + timestamp +
                '}';
    }
}
