package com.obvivio.db2util;

/**
 * Puts arguments into a message text in place of "%1", "%2", ...; a marker whose argument is
 * missing is dropped.
 */
public class UtilMessageFormat {

	private static String footprint = "$Revision:   1.0  $";

	public static String fill(String text, String[] args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
				int n = text.charAt(++i) - '1';
				if (args != null && n >= 0 && n < args.length && args[n] != null)
					sb.append(args[n]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
