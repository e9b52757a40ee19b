/*
 * Holds one protocol message as an org.json JSONObject, either started with a version and
 * operation code or parsed from received JSON text. Subclasses read and write fields only through
 * the protected getters and putValue, and toString gives the text to send. Each JSONException is
 * printed and swallowed, so a missing or mistyped key reads as false, 0, 0L or null instead of
 * throwing.
 */
package com.aldero.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataContainer
{

	private JSONObject mJsonObject = new JSONObject();
	
	public JsonDataContainer(int opcode)
	{
		mJsonObject = new JSONObject();
		// 添加版本码和操作码
		putValue(ProtocolKeys.VERSION_CODE, ProtocolKeys.PROTOCOL_VERSION_1);
		putValue(ProtocolKeys.OP_CODE, opcode);
	}
	
	/**
	 * If parsing fails, mJsonObject stays the empty object from the field initializer, so every
	 * getter then returns its default.
	 */
	public JsonDataContainer(String jsonString)
	{
		// 如果初始化时需要传入JSON字符串，则直接解析
		parseJsonString(jsonString);
	}
	
	protected boolean getBoolean(String key)
	{
		boolean ret = false;
		try
		{
			ret = mJsonObject.getBoolean(key);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	protected double getDouble(String key)
	{
		double ret = 0;
		try
		{
			ret = mJsonObject.getDouble(key);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Reads through getDouble and narrows, so a missing key gives 0.0f.
	 */
	protected float getFloat(String key)
	{
		return (float)getDouble(key);
	}
	
	protected int getInt(String key)
	{
		int ret = 0;
		try
		{
			ret = mJsonObject.getInt(key);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	protected Long getLong(String key)
	{
		Long ret = 0l;
		try
		{
			ret = mJsonObject.getLong(key);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	protected Object getObject(String key)
	{
		Object ret = null;
		try
		{
			ret = mJsonObject.get(key);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * On a parse failure the previous object, including any version and operation code, is kept
	 * unchanged.
	 */
	public void parseJsonString(String jsonString)
	{
		try
		{
			mJsonObject = new JSONObject(jsonString);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * An existing key is overwritten.
	 */
	protected void putValue(String key, Object value)
	{
		try
		{
			mJsonObject.put(key, value);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	// 将封装的JSON对象转换为JSON字符串
	public String toString()
	{
		return mJsonObject.toString();
	}
}
