package com.obvivio.db2util;

public class UtilByteArray {

	private static String footprint = "$Revision:   1.0  $";

	/** A new array holding the first length bytes of bytes. */
	public static byte[] duplicate(byte[] bytes, int length) {
		byte[] copy = new byte[length];
		System.arraycopy(bytes, 0, copy, 0, length);
		return copy;
	}
}
