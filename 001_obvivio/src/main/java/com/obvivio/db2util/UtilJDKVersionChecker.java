package com.obvivio.db2util;

public class UtilJDKVersionChecker {

	private static String footprint = "$Revision:   1.0  $";

	/**
	 * The running JVM's specification version as a number: 1.5, 1.6, ... and 9, 17, ... for the
	 * versions that dropped the "1." prefix.
	 */
	public static float getJVMVersion() {
		String v = System.getProperty("java.specification.version", "1.6");
		try {
			return Float.parseFloat(v);
		} catch (NumberFormatException e) {
			return 1.6f;
		}
	}
}
