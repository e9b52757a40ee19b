/*
 * Key names, protocol version and operation codes shared by the JsonDataContainer messages.
 */
package com.aldero.protocol;

/**
 * 协议KEYS定义
 *
 */
public class ProtocolKeys
{
	public static final String VERSION_CODE = "version_code";
	public static final String OP_CODE = "operation_code";
	public static final int PROTOCOL_VERSION_1 = 1;
	
	/**
	 * Operation codes stored under OP_CODE by JsonDataContainer(int); the sensor-data message uses
	 * 6.
	 */
	public static final int THIRD_PART_APPINFO = 1;
	public static final int TOUCH_TREND_MOVEINFO = 2;
	public static final int MCU_GET_UPDATE_SLOT = 3;
	
	public static final int PROTOCOL_PRODUCT_ID_CONFIG = 4;
	public static final int SWITCH_ALGORITHM_RESTART = 5;
	public static final int GET_ORIGINAL_SENSOR_DATA = 6;
	
	
}
