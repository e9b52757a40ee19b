/*
 * Carries accelerometer, gyroscope and magnetic x, y, z readings as nine float fields of a
 * JsonDataContainer message. The sending side builds it with the no-argument constructor and the
 * three setters; the receiving side parses the text with the string constructor and reads each
 * triple back as a new float[3] in x, y, z order.
 */
package com.aldero.protocol;

public class OriginalDataContainer extends JsonDataContainer
{
	
	// 加速度传感器数据
	private final String ACCELEROMETER_X = "accelerometer_x";
	private final String ACCELEROMETER_Y = "accelerometer_y";
	private final String ACCELEROMETER_Z = "accelerometer_z";
	
	// 陀螺仪传感器数据
	private final String GYROSCOPE_X = "gyroscope_x";
	private final String GYROSCOPE_Y = "gyroscope_y";
	private final String GYROSCOPE_Z = "gyroscope_z";
	
	// 磁场传感器数据
	private final String MAGNETIC_X = "magnetic_x";
	private final String MAGNETIC_Y = "magnetic_y";
	private final String MAGNETIC_Z = "magnetic_z";
	
	/**
	 * Stamps the message with operation code 6 and protocol version 1.
	 */
	public OriginalDataContainer()
	{
		super(ProtocolKeys.GET_ORIGINAL_SENSOR_DATA);
	}
	
	/**
	 * Parses a received message; no operation code is checked here.
	 */
	public OriginalDataContainer(String jsonString)
	{
		super(jsonString);
	}
	
	/**
	 * An absent or non-numeric key reads as 0.0f, so a message without these fields yields {0, 0,
	 * 0}.
	 */
	public float[] getAccelerometerData()
	{
		float[] accData = new float[3];
		accData[0] = getFloat(ACCELEROMETER_X);
		accData[1] = getFloat(ACCELEROMETER_Y);
		accData[2] = getFloat(ACCELEROMETER_Z);
		return accData;
	}
	
	public float[] getGyroscopeData()
	{
		float[] gyroData = new float[3];
		gyroData[0] = getFloat(GYROSCOPE_X);
		gyroData[1] = getFloat(GYROSCOPE_Y);
		gyroData[2] = getFloat(GYROSCOPE_Z);
		return gyroData;
	}
	
	public float[] getMagneticData()
	{
		float[] magData = new float[3];
		magData[0] = getFloat(MAGNETIC_X);
		magData[1] = getFloat(MAGNETIC_Y);
		magData[2] = getFloat(MAGNETIC_Z);
		return magData;
	}
	
	/**
	 * Calling a setter again overwrites the three earlier values under the same keys.
	 */
	public void setAccelerometerData(float x, float y, float z)
	{
		putValue(ACCELEROMETER_X, x);
		putValue(ACCELEROMETER_Y, y);
		putValue(ACCELEROMETER_Z, z);
	}
	
	public void setGyroscopeData(float x, float y, float z)
	{
		putValue(GYROSCOPE_X, x);
		putValue(GYROSCOPE_Y, y);
		putValue(GYROSCOPE_Z, z);
	}
	
	public void setMagneticData(float x, float y, float z)
	{
		putValue(MAGNETIC_X, x);
		putValue(MAGNETIC_Y, y);
		putValue(MAGNETIC_Z, z);
	}
	
}
