/*
 * Builds both directions of the mapping once, in the constructor, by decoding all 256 byte values
 * with the named Java charset. After that, every encode and decode is a plain table lookup, one
 * byte per char. Methods that return a String or a shared array go through the inherited
 * charsCache and bytesCache, which setCacheSize grows before use. The stream methods work in
 * chunks of streamChunkSize. charsetFor turns a code page number into the charset name that the
 * constructor takes.
 */
package com.obvivio.db2util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Converts between Java chars and a single-byte code page (EBCDIC or ASCII family) through a
 * table of its 256 characters. A char the page lacks becomes the page's substitution byte.
 */
public class UtilTransliteratorForSingleByte extends UtilTransliterator {

	private static String footprint = "$Revision:   1.0  $";

	/**
	 * Kept for decodeAsReader and decodeAsUCS2ByteStream, which decode through the charset itself
	 * rather than through the tables.
	 */
	private final String encoding;
	private final char[] toChar = new char[256];
	/**
	 * Indexed by any char value 0-65535, so every Java char can be looked up without a range
	 * check.
	 */
	private final byte[] toByte = new byte[65536];

	static String charsetFor(String codePage) {
		switch (codePage) {
		case "819": return "ISO-8859-1";
		case "367": return "US-ASCII";
		case "1252": return "windows-1252";
		case "37": case "037": return "IBM037";
		case "437": case "850": case "273": case "277": case "278": case "280": case "284":
		case "285": case "297": case "500": case "871": case "1047":
			// For example "1047" gives "IBM1047" and "285" gives "IBM285".
			return "IBM" + (codePage.length() < 3 ? "0" : "") + codePage;
		default: return null;
		}
	}

	public UtilTransliteratorForSingleByte(String encoding) throws UtilException {
		if (!Charset.isSupported(encoding))
			throw new UtilException(1007, encoding);
		this.encoding = encoding;
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
			all[i] = (byte) i;
		String s = new String(all, Charset.forName(encoding));
		// The page's own byte for '?' becomes the result for every char that is not among the 256
		// decoded ones.
		byte sub = "?".getBytes(Charset.forName(encoding))[0];
		java.util.Arrays.fill(toByte, sub);
		// Walking down from 255 means that when two bytes decode to the same char, the lower byte
		// is written last and is the one encoding gives back.
		for (int i = 255; i >= 0; i--) {
			toChar[i] = s.charAt(i);
			// A byte the charset cannot decode yields U+FFFD; it is left out so that encoding
			// U+FFFD gives the substitution byte rather than that byte.
			if (toChar[i] != '\uFFFD')
				toByte[toChar[i]] = (byte) i;
		}
		setDefaultCacheSize();
	}

	public boolean isFixedBytesPerChar() {
		return true;
	}

	public int getMaxBytesPerChar() {
		return 1;
	}

	public int getMaxCharsPerByte() {
		return 1;
	}

	public byte[] encode(String string) throws UtilException {
		return encode(string.toCharArray(), 0, string.length());
	}

	public byte[] encode(char chars[], int start, int length) throws UtilException {
		byte[] bytes = new byte[length];
		encode(chars, start, length, bytes, 0);
		return bytes;
	}

	public int encode(char chars[], int charsStartIndex, int charsLength, byte bytes[], int bytesStartIndex) throws UtilException {
		for (int i = 0; i < charsLength; i++)
			bytes[bytesStartIndex + i] = toByte[chars[charsStartIndex + i]];
		return charsLength;
	}

	public int encode(String string, byte bytes[], int startIndex) throws UtilException {
		return encode(string.toCharArray(), 0, string.length(), bytes, startIndex);
	}

	/**
	 * The result is the shared bytesCache, which can be longer than the text. Only the first
	 * resultLength[0] bytes are valid, and the next call that uses the cache overwrites them.
	 */
	public byte[] encode(String string, int resultLength[]) throws UtilException {
		setCacheSize(string.length());
		resultLength[0] = encode(string.toCharArray(), 0, string.length(), bytesCache, 0);
		return bytesCache;
	}

	public void encode(InputStream in, int length, OutputStream out) throws UtilException {
		// The stream's bytes are taken as chars 0-255, as the UTF-8 transliterator takes them.
		try {
			byte[] buf = new byte[streamChunkSize];
			while (length > 0) {
				int n = in.read(buf, 0, Math.min(length, buf.length));
				// The stream ended before length bytes were read, which is reason 1002.
				if (n < 0)
					throw new UtilException(1002);
				for (int i = 0; i < n; i++)
					buf[i] = toByte[buf[i] & 0xFF];
				out.write(buf, 0, n);
				length -= n;
			}
		} catch (IOException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}

	public void encode(Reader in, int length, OutputStream out) throws UtilException {
		encode(in, (long) length, out);
	}

	public void encode(Reader in, long length, OutputStream out) throws UtilException {
		try {
			char[] buf = new char[streamChunkSize];
			byte[] bytes = new byte[streamChunkSize];
			while (length > 0) {
				int n = in.read(buf, 0, (int) Math.min(length, buf.length));
				if (n < 0)
					throw new UtilException(1002);
				// One byte per char, so the n chars read fill exactly n bytes of the chunk.
				encode(buf, 0, n, bytes, 0);
				out.write(bytes, 0, n);
				length -= n;
			}
		} catch (IOException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}

	public String decode(byte[] bytes, int offset, int length) throws UtilException {
		// Empty input returns at once, without growing the caches.
		if (length == 0)
			return EMPTY_STRING;
		setCacheSize(length);
		decode(bytes, offset, length, charsCache, 0);
		// The String is built from charsCache and copies it, so reusing the cache later does not
		// change the result.
		return new String(charsCache, 0, length);
	}

	public int decode(byte[] bytes, int offset, int length, char[] chars, int charOffset) throws UtilException {
		for (int i = 0; i < length; i++)
			chars[charOffset + i] = toChar[bytes[offset + i] & 0xFF];
		return length;
	}

	public String decode(byte[] bytes, int offset, int length, int size) throws UtilException {
		setCacheSize(Math.max(length, size));
		// Truncates or pads to size. For example, length 3 and size 5 give three decoded chars
		// followed by two spaces, while length 7 and size 5 decode only the first five bytes.
		int i = decode(bytes, offset, Math.min(length, size), charsCache, 0);
		for (; i < size; i++)
			charsCache[i] = ' ';
		return new String(charsCache, 0, size);
	}

	public Reader decodeAsReader(InputStream in) throws UtilException {
		return new InputStreamReader(in, Charset.forName(encoding));
	}

	public InputStream decodeAsUCS2ByteStream(InputStream in, int dummy) throws UtilException {
		try {
			// Reads the whole stream into memory and re-encodes it as big-endian UTF-16, two bytes
			// per char; dummy is not read.
			String s = new String(in.readAllBytes(), Charset.forName(encoding));
			return new ByteArrayInputStream(s.getBytes("UTF-16BE"));
		} catch (IOException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}
}
