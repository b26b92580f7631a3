/*
 * Converts between strings and byte arrays using the platform default charset in both directions.
 */
package velvonix.service.session.util;

/**
 *  byte与String类型的相互转换
 * 
 *
 */
public class StringByteConvert {
	
	//从string中获取byte
	public static byte[] getByte(String value)
	{
		 return value.getBytes();
	}
	
	//从byte中获取string
	public static String getStr(byte[] byteStr)
	{
		 return new String(byteStr);
	}
}
