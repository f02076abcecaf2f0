package com.obvivio.db2util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Converts between Java chars and the bytes of one code page. Subclasses work in the charsCache
 * and bytesCache buffers, grown by setCacheSize and setCharsCacheSize.
 */
public abstract class UtilTransliterator {

	private static String footprint = "$Revision:   1.0  $";

	public static final String EMPTY_STRING = "";

	protected static final int DEFAULT_CACHE_SIZE = 1024;

	protected char[] charsCache;
	protected byte[] bytesCache;
	protected int streamChunkSize = 4096;

	/**
	 * A transliterator for a code page given as its number: 1208 (UTF-8) or one of the single-byte
	 * pages (EBCDIC 37, 273, 277, 278, 280, 284, 285, 297, 500, 871, 1047; ASCII 367, 437, 819,
	 * 850, 1252). Null for any other.
	 */
	public static UtilTransliterator GetNewTransliterator(String codePage) throws UtilException {
		if ("1208".equals(codePage) || "UTF8".equalsIgnoreCase(codePage))
			return new UtilTransliteratorForUTF8();
		String charset = UtilTransliteratorForSingleByte.charsetFor(codePage);
		return charset == null ? null : new UtilTransliteratorForSingleByte(charset);
	}

	public void setDefaultCacheSize() {
		charsCache = new char[DEFAULT_CACHE_SIZE];
		bytesCache = new byte[DEFAULT_CACHE_SIZE * getMaxBytesPerChar()];
	}

	/** Makes both caches big enough for length chars and their bytes. */
	public void setCacheSize(int length) {
		setCharsCacheSize(length);
		int bytes = length * getMaxBytesPerChar();
		if (bytesCache == null || bytesCache.length < bytes)
			bytesCache = new byte[bytes];
	}

	public void setCharsCacheSize(int length) {
		if (charsCache == null || charsCache.length < length)
			charsCache = new char[length];
	}

	public abstract boolean isFixedBytesPerChar();

	public abstract int getMaxBytesPerChar();

	public abstract int getMaxCharsPerByte();

	public abstract byte[] encode(String string) throws UtilException;

	public abstract byte[] encode(char chars[], int start, int length) throws UtilException;

	public abstract int encode(char chars[], int charsStartIndex, int charsLength, byte bytes[], int bytesStartIndex) throws UtilException;

	public abstract int encode(String string, byte bytes[], int startIndex) throws UtilException;

	public abstract byte[] encode(String string, int resultLength[]) throws UtilException;

	public abstract void encode(InputStream in, int length, OutputStream out) throws UtilException;

	public abstract void encode(Reader in, int length, OutputStream out) throws UtilException;

	public abstract void encode(Reader in, long length, OutputStream out) throws UtilException;

	public abstract String decode(byte[] bytes, int offset, int length) throws UtilException;

	public abstract int decode(byte[] bytes, int offset, int length, char[] chars, int charOffset) throws UtilException;

	public abstract String decode(byte[] bytes, int offset, int length, int size) throws UtilException;

	public abstract Reader decodeAsReader(InputStream in) throws UtilException;

	public abstract InputStream decodeAsUCS2ByteStream(InputStream in, int dummy) throws UtilException;
}
