/*
 * Carries a numeric reason and optional text arguments for a driver-layer failure, and builds its
 * message once, at construction. getLocalizedReason picks a fixed English text for the reason and
 * hands it, with the arguments, to UtilMessageFormat.fill. createIOException lets the same failure
 * pass through stream APIs, with this exception kept as the cause.
 */
package com.obvivio.db2util;

import java.io.IOException;

/**
 * A failure inside the driver's own layers, carrying a reason number and, where the reason takes
 * one, a text. BaseExceptions turns it into an SQLException with the reason as message number.
 */
public class UtilException extends Exception {

	private static String footprint = "$Revision:   1.0  $";

	private final int reason;
	/**
	 * Null when the reason was given without text; the message then has its markers dropped.
	 */
	private final String[] args;

	public UtilException(int reason) {
		this(reason, (String[]) null);
	}

	public UtilException(int reason, String arg) {
		// A null arg becomes a null array rather than an array holding null, so fill has no
		// argument to insert.
		this(reason, arg == null ? null : new String[] { arg });
	}

	public UtilException(int reason, String[] args) {
		super(getLocalizedReason(reason, args));
		this.reason = reason;
		this.args = args;
	}

	public int getReason() {
		return reason;
	}

	public String[] getArgs() {
		return args;
	}

	public static UtilException createTransliterationFailedException(String detail) {
		return new UtilException(1008, detail);
	}

	/**
	 * The IOException shares this message, and its cause gives callers back the reason number
	 * through getReason.
	 */
	public IOException createIOException() {
		IOException e = new IOException(getMessage());
		e.initCause(this);
		return e;
	}

	public static String getLocalizedReason(int reason, String arg) {
		return getLocalizedReason(reason, arg == null ? null : new String[] { arg });
	}

	/**
	 * The text for a reason, its "%1", "%2", ... replaced by the arguments in order.
	 */
	public static String getLocalizedReason(int reason, String[] args) {
		String text;
		// Reasons not listed get "Driver error N." with the number itself, for example "Driver
		// error 4242.".
		switch (reason) {
		case 1001: text = "The reply holds no more objects."; break;
		case 1002: text = "The input ended before the given length was read."; break;
		case 1007: text = "Unsupported encoding: %1."; break;
		case 1008: text = "Transliteration failed: %1."; break;
		case 1009: text = "Unsupported character encoding."; break;
		case 1017: text = "The input stream was closed."; break;
		case 1018: text = "Socket error: %1"; break;
		case 1020: text = "The connection was closed by the server."; break;
		case 1030: text = "The value could not be read and written."; break;
		case 1033: text = "The operation timed out (SOCKETTIMEOUT)."; break;
		case 6024: text = "A parameter value could not be read."; break;
		case 7072: text = "Unknown isolation level: %1."; break;
		case 7127: text = "Kerberos authentication failed: %1"; break;
		default: text = "Driver error " + reason + "."; break;
		}
		// For example, reason 1008 with "bad byte" gives "Transliteration failed: bad byte."; with
		// no arguments the marker is dropped, giving "Transliteration failed: .".
		return UtilMessageFormat.fill(text, args);
	}
}
