package com.dallenix.util.conversion;

/**
 * Conversions between ints and big-endian byte arrays, as used for the counts of
 * PacketFilterOutputStream and PacketFilterInputStream.
 */
public class ByteArrUtils
{
	public static byte[] int2beByteArr(int val)
	{
		byte[] arr = new byte[4];
		for (int i = 3; i >= 0; i--)
		{
			arr[i] = (byte)val;
			val >>>= 8;
		}
		return arr;
	}

	/**
	 * Reads an int big-endian from the first len bytes of arr.
	 */
	public static int beByteArr2int(byte[] arr, int len)
	{
		int val = 0;
		for (int i = 0; i < len; i++)
			val = (val << 8) | (arr[i] & 0xff);
		return val;
	}
}
