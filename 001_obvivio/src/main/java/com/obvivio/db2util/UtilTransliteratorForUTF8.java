package com.obvivio.db2util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Converts between Java chars (UTF-16) and UTF-8 bytes. Encoding and decoding work in the
 * inherited charsCache/bytesCache buffers, so a result that refers to a cache stays valid only
 * until the next call on this instance.
 */
public class UtilTransliteratorForUTF8 extends UtilTransliterator {

	/**
	 * Revision marker string; the code here never reads it.
	 */
	private static String footprint = "$Revision:   3.10.1.2  $";
    private String encoding = "UTF8";
	private int[] resultLength;

	private InputStream _in;

	public UtilTransliteratorForUTF8() throws UtilException {
		setDefaultCacheSize();
	}

    public boolean isFixedBytesPerChar() {
    	return false;
    }

    public int getMaxBytesPerChar() {
    	// A surrogate pair becomes 4 bytes; a single BMP char needs at most 3.
    	return 4;
    }

    public int getMaxCharsPerByte() {
    	return 1;
    }

	public byte[] encode(String string) throws UtilException {

		// Allocated once and reused on later calls on this instance.
		if ( resultLength == null )
			resultLength = new int[1];

		byte[] encodedBytes = encode(string, resultLength);

		int length = resultLength[0];
		// The four-argument encode returns the shared bytesCache, so the first length bytes are
		// copied out before another call overwrites them.
		byte[] duplicateByteArray = new byte[length];

		System.arraycopy(encodedBytes, 0, duplicateByteArray, 0, length);

		return duplicateByteArray;
	}

	/**
	 * Each char goes to 1, 2 or 3 bytes, and a surrogate pair goes to 4. Examples: U+00E9 gives C3
	 * A9, U+20AC gives E2 82 AC.
	 */
	public byte[] encode(char chars[], int start, int length) throws UtilException {

		char c;
		int bc = 0;		// bytesCache array index
		int cc = 0;		// chars array index

		setCacheSize(length);

		for (; cc < length; cc++) {
			c = chars[start + cc];

			if ((c >= 0x0000) && (c <= 0x007F)) {				
				bytesCache[bc++] = (byte)c;
			} else if (c > 0x07FF) {

				// Check for Surrogates Character
				if ((c & 0xF800) == 0xD800) {
					int lead = c;

					c = chars[start + cc + 1];
					cc++;

					// Combine the surrogate pair into a code point
					int codePoint = (lead << 10) + c - ((0xD800 << 10) + 0xDC00 - 0x10000);

					bytesCache[bc++] = (byte)((codePoint >>> 18) | 0xF0);
					bytesCache[bc++] = (byte)(((codePoint >>> 12) & 0x3F) | 0x80);
					bytesCache[bc++] = (byte)(((codePoint >>> 6) & 0x3F) | 0x80);
					bytesCache[bc++] = (byte)((codePoint & 0x3F) | 0x80);
				} else {
					bytesCache[bc++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
					bytesCache[bc++] = (byte)(0x80 | ((c >>  6) & 0x3F));
					bytesCache[bc++] = (byte)(0x80 | ((c >>  0) & 0x3F));
				}

			} else {
				bytesCache[bc++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
				bytesCache[bc++] = (byte)(0x80 | ((c >>  0) & 0x3F));
			}
		}

		return UtilByteArray.duplicate(bytesCache, bc);
	}


	/**
	 * Writes into the caller's array starting at bytesStartIndex and returns the byte count. The
	 * caller must leave room for up to 3 bytes per input char.
	 */
	public int encode(char chars[], int charsStartIndex, int charsLength, byte bytes[], int bytesStartIndex) throws UtilException {

		char c;
		int bc = 0;		// bytes array index
		int cc = 0;		// chars array index

		for (; cc < charsLength; cc++) {
			c = chars[charsStartIndex + cc];

			if ((c >= 0x0000) && (c <= 0x007F)) {				
				bytes[bytesStartIndex + bc++] = (byte)c;
			} else if (c > 0x07FF) {

				// Check for Surrogates Character
				if ((c & 0xF800) == 0xD800) {
					int lead = c;

					c = chars[charsStartIndex + cc + 1];
					cc++;

					// Combine the surrogate pair into a code point
					int codePoint = (lead << 10) + c - ((0xD800 << 10) + 0xDC00 - 0x10000);

					bytes[bytesStartIndex + bc++] = (byte)((codePoint >>> 18) | 0xF0);
					bytes[bytesStartIndex + bc++] = (byte)(((codePoint >>> 12) & 0x3F) | 0x80);
					bytes[bytesStartIndex + bc++] = (byte)(((codePoint >>> 6) & 0x3F) | 0x80);
					bytes[bytesStartIndex + bc++] = (byte)((codePoint & 0x3F) | 0x80);
				} else {
					bytes[bytesStartIndex + bc++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
					bytes[bytesStartIndex + bc++] = (byte)(0x80 | ((c >>  6) & 0x3F));
					bytes[bytesStartIndex + bc++] = (byte)(0x80 | ((c >>  0) & 0x3F));
				}

			} else {
				bytes[bytesStartIndex + bc++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
				bytes[bytesStartIndex + bc++] = (byte)(0x80 | ((c >>  0) & 0x3F));
			}
		}

		return bc;
	}

	/**
	 * Same encoding as above, into the caller's array at startIndex. The string is first copied
	 * into charsCache.
	 */
	public int encode(String string, byte bytes[], int startIndex) throws UtilException {
		char c;
		int bc = 0;			// bytes array index
		int cc = 0;			// charsCache array index
		int length = string.length();

		setCharsCacheSize(length);

		string.getChars(0, length, charsCache, 0);

		for (; cc < length; cc++) {
			c = charsCache[cc];

			if ((c >= 0x0000) && (c <= 0x007F)) {				
				bytes[startIndex + bc++] = (byte)c;
			} else if (c > 0x07FF) {

				// Check for Surrogates Character
				if ((c & 0xF800) == 0xD800) {
					int lead = c;

					c = charsCache[cc + 1];
					cc++;

					// Combine the surrogate pair into a code point
					int codePoint = (lead << 10) + c - ((0xD800 << 10) + 0xDC00 - 0x10000);

					bytes[startIndex + bc++] = (byte)((codePoint >>> 18) | 0xF0);
					bytes[startIndex + bc++] = (byte)(((codePoint >>> 12) & 0x3F) | 0x80);
					bytes[startIndex + bc++] = (byte)(((codePoint >>> 6) & 0x3F) | 0x80);
					bytes[startIndex + bc++] = (byte)((codePoint & 0x3F) | 0x80);
				} else {
					bytes[startIndex + bc++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
					bytes[startIndex + bc++] = (byte)(0x80 | ((c >>  6) & 0x3F));
					bytes[startIndex + bc++] = (byte)(0x80 | ((c >>  0) & 0x3F));
				}

			} else {
				bytes[startIndex + bc++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
				bytes[startIndex + bc++] = (byte)(0x80 | ((c >>  0) & 0x3F));
			}
		}

		return bc;
	}

	/**
	 * Returns bytesCache itself, valid only up to resultLength[0]. The next call that uses the
	 * cache overwrites it.
	 */
	public byte[] encode(String string, int resultLength[]) throws UtilException
	{
		char c;
		int bc = 0;	// bytesCache array index
		int cc = 0;	// charsCache array index
		int length = string.length();

		setCacheSize(length);
		string.getChars(0, length, charsCache, 0);

		for (; cc < length; cc++)
		{
			c = charsCache[cc];

			if ((c >= 0x0000) && (c <= 0x007F)) {
				bytesCache[bc++] = (byte)c;
			} else if (c > 0x07FF) {
				// Check for Surrogates Character
				if ((c & 0xF800) == 0xD800) {					
					int lead = c;
					c = charsCache[cc + 1];
					cc++;

					// Combine the surrogate pair into a code point
					int codePoint = (lead << 10) + c - ((0xD800 << 10) + 0xDC00 - 0x10000);

					bytesCache[bc++] = (byte)((codePoint >>> 18) | 0xf0);
					bytesCache[bc++] = (byte)(((codePoint >>> 12) & 0x3f) | 0x80);
					bytesCache[bc++] = (byte)(((codePoint >>> 6) & 0x3f) | 0x80);
					bytesCache[bc++] = (byte)((codePoint & 0x3f) | 0x80);

				} else {
					bytesCache[bc++] = (byte)(0xe0 | ((c >> 12) & 0x0f));
					bytesCache[bc++] = (byte)(0x80 | ((c >>  6) & 0x3f));
					bytesCache[bc++] = (byte)(0x80 | ((c >>  0) & 0x3f));
				}
			} else {
				bytesCache[bc++] = (byte)(0xC0 | ((c >>  6) & 0x1f));
				bytesCache[bc++] = (byte)(0x80 | ((c >>  0) & 0x3f));
			}
		}

		resultLength[0] = bc;

		return bytesCache;
	}

	public void encode(InputStream in, int length, OutputStream out) throws UtilException {

		// Each input byte is widened to a char in the range 0 to 255 before UTF-8 output, so bytes
		// 0x80 to 0xFF each come out as two bytes.
		setCacheSize(streamChunkSize);

		try {
			OutputStreamWriter osw = new OutputStreamWriter(out, encoding);

			int bytesToRead;
			while (length > 0) {
				// Reads at most streamChunkSize bytes per pass. Input that ends before length
				// bytes have been read throws 1002.
				bytesToRead = Math.min(length, streamChunkSize);
				int noOfBytes = in.read(bytesCache, 0, bytesToRead);

				if (noOfBytes == -1) {
					throw new UtilException(1002);
				}

				for (int i = 0; i < noOfBytes; i++)
					charsCache[i] = (char)(bytesCache[i] & 0xFF);

				osw.write(charsCache, 0, noOfBytes);

				length -= noOfBytes;
			}

			// The writer buffers internally, so without this flush the last chunk may never reach
			// out.
			osw.flush();
		} catch (IOException ioExcep) {
			throw UtilException.createTransliterationFailedException(ioExcep.getMessage());
		}
	}

	/**
	 * Here length counts chars. Input that ends early throws 1002.
	 */
	public void encode(Reader in, int length, OutputStream out) throws UtilException {
	    setCacheSize(streamChunkSize);

	    try {
	        OutputStreamWriter osw = new OutputStreamWriter(out, encoding);

	        int charsToRead;
	        while (length > 0) {
	            charsToRead = Math.min(length, streamChunkSize);
	            int noOfChars = in.read(charsCache, 0, charsToRead);

	            if (noOfChars == -1) {
	                throw new UtilException(1002);
	            }

	                osw.write(charsCache, 0, noOfChars);

	            length -= noOfChars;
	        }

	        osw.flush();
	    } catch (IOException ioExcep) {
	            throw UtilException.createTransliterationFailedException(ioExcep.getMessage());
	    }
	}

	/**
	 * The long length is cast to int only when it is below maxSize, so the cast cannot overflow.
	 */
	public void encode(Reader in, long length, OutputStream out) throws UtilException {

		setCacheSize(streamChunkSize);

		try {
			OutputStreamWriter osw = new OutputStreamWriter(out, encoding);

			int charsToRead = 0;
			int maxSize = streamChunkSize;
			while (length > 0) {
				charsToRead = (length < maxSize) ? (int)length : maxSize ;
				int noOfChars = in.read(charsCache, 0, charsToRead);

				if (noOfChars == -1) {
					throw new UtilException(1002);
				}

				osw.write(charsCache, 0, noOfChars);

				length -= noOfChars;
			}

			osw.flush();
		} catch (IOException ioExcep) {
			throw UtilException.createTransliterationFailedException(ioExcep.getMessage());
		}
	}

	/**
	 * 
	 * @param bytes
	 * 	Input array
	 * @param offset
	 * 	Offset from start of the array
	 * @param length
	 * 	Length of data in the array
	 * @param chars
	 * 	Output array, contents will be updated after call
	 * @param charOffset
	 * 	Start position in output array to start storing data
	 */
	private int _decode(byte[] bytes, int offset, int length, char[] chars, int charOffset) throws UtilException {
		int bytesRead = 0;
		int w_index = 0;
		int c0, c1, c2, c3;

		// Stops at the end of the input or when the output is full, and returns the number of
		// chars written.
		while (bytesRead < length && w_index < chars.length - charOffset) {
			c0 = bytes[bytesRead + offset] & 255;
			// The high nibble selects the sequence length. 0x80 to 0xBF are continuation bytes and
			// fall to default as invalid.
			switch (c0 >> 4) {
				case 0 :
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
					/* 0xxxxxxx*/
					bytesRead++; 
					chars[charOffset + w_index++] = (char)c0;
					break;
				case 12 :
				case 13 :
					/* 110x xxxx   10xx xxxx*/
					bytesRead += 2;
					if (bytesRead > length) {
						throw UtilException.createTransliterationFailedException("invalid UTF8 data");
					}
					c1 = bytes[offset + bytesRead - 1];
					// bytes is signed, but masking with 0xC0 and 0x3F discards the sign extension.
					if ((c1 & 0xC0) != 0x80) {
						throw UtilException.createTransliterationFailedException("invalid UTF8 data");
					}
					chars[charOffset + w_index++] = (char) (((c0 & 0x1F) << 6) | (c1 & 0x3F));
					break;
				case 14 :
					/* 1110 xxxx  10xx xxxx  10xx xxxx*/
					bytesRead += 3;
					if (bytesRead > length) {
						throw UtilException.createTransliterationFailedException("invalid UTF8 data");
					}
					c1 = bytes[offset + bytesRead - 2];
					c2 = bytes[offset + bytesRead - 1];
					if (((c1 & 0xC0) != 0x80) || ((c2 & 0xC0) != 0x80)) {
						throw UtilException.createTransliterationFailedException("invalid UTF8 data");
					}
					chars[charOffset + w_index++] = (char)(((c0 & 0x0F) << 12) | ((c1 & 0x3F) << 6) | ((c2 & 0x3F) << 0));
					break;
				case 15 :
					/* 1111 0xxx  10xx xxxx  10xx xxxx  10xx xxxx*/
					bytesRead += 4;
					if (bytesRead > length) {
						throw UtilException.createTransliterationFailedException("invalid UTF8 data");
					}

					/* If only one space in output array return */
					if (((chars.length) - charOffset - w_index) < 2) {
						return w_index;
					} else {
						c1 = bytes[offset + bytesRead - 3];
						c2 = bytes[offset + bytesRead - 2];
						c3 = bytes[offset + bytesRead - 1];
						// c0 & 0x08 rejects lead bytes 0xF8 to 0xFF.
						if (((c0 & 0x08) != 0x00) || ((c1 & 0xC0) != 0x80) || ((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) {
							throw UtilException.createTransliterationFailedException("invalid UTF8 data");
						}

						int codePoint = (c0 & 0x07) << 18 |
							((c1 & 0x3F) << 12) |
							((c2 & 0x3F) << 6) |
							((c3 & 0x3F) << 0);

						// Split the code point into a high and a low surrogate
						chars[charOffset + w_index++] = (char) ((codePoint >> 10) + 55232);				
						// 56320 is 0xDC00. Example: 0x1F600 & 0x3FF = 0x200, which gives 0xDE00.
						chars[charOffset + w_index++] = (char) ((codePoint & 0x3ff) + 56320);
					}
					break;
				default : 
					/* 10xx xxxx */
					throw UtilException.createTransliterationFailedException("invalid UTF8 data");
			}			
		}		
		return w_index;
	}

	/* (non-Javadoc)
	 * @see com.obvivio.db2util.UtilTransliterator#decode(byte[], int, int)
	 */
	public String decode(byte[] bytes, int offset, int length) throws UtilException {
		// Empty input returns before the cache is touched.
		if (length == 0) {
			return UtilTransliterator.EMPTY_STRING;
		}

		setCacheSize(length);

		int noOfCharacters = _decode(bytes, offset, length, charsCache, 0);

		return new String(charsCache, 0, noOfCharacters);
	}

	public int decode(byte[] bytes, int offset, int length, char[] chars, int charOffset) throws UtilException {
		if (length == 0) {
			return 0;
		}

		return _decode(bytes, offset, length, chars, charOffset);
	}

	/**
	 * Decodes a given byte array using a UTF8 Transliterator and pads the
	 * result with spaces up to the given size.
	 * 
	 * @param bytes
	 * 	Byte Array
	 * @param offset
	 * 	Offset from start of the byte array
	 * @param length
	 * 	Length of the contents of the byte array
	 * @param size
	 * 	Size of the result
	 * 
	 * @return The decoded string
	 * 
	 * @throws UtilException
	 */
	public String decode(byte[] bytes, int offset, int length, int size) throws UtilException {

		// If the decoded text is longer than size, it is cut to size; if shorter, it is padded
		// with spaces.
		setCacheSize(Math.max(length, size));

		int i = _decode(bytes, offset, length, charsCache, 0);

		for (; i < size; i++)
			charsCache[i] = ' ';

		return new String(charsCache, 0, size);
	}

	public Reader decodeAsReader(InputStream in) throws UtilException {
		try {
            return new InputStreamReader(in, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new UtilException(1007, encoding);
		}
	}

	/**
	 * The returned stream produces big-endian UTF-16, two bytes per char, read from the
	 * input it was given.
	 * dummy is ignored.
	 */
	public synchronized InputStream decodeAsUCS2ByteStream(InputStream in, final int dummy) throws UtilException {
		this._in = in;

		return new InputStream() {

			private InputStream in = _in;

			// A 4-byte lead byte deferred for lack of room, and a low surrogate that did not fit.
			private int previousLeadChar = 0;
			private int pendingLowSurrogate = 0;

			private int _decode(byte[] output, int offset, int length) throws IOException {
				int w_index = offset;
				int chars = 0;
				int c0, c1, c2, c3;

				if (pendingLowSurrogate != 0) {
					output[w_index++] = (byte)(pendingLowSurrogate >> 8);
					output[w_index++] = (byte)pendingLowSurrogate;
					pendingLowSurrogate = 0;
					return 2;
				}

				// Get Next Byte
				if (previousLeadChar != 0) {
					// Resumes with a 4-byte lead byte that a previous call deferred for lack of
					// room.
					c0 = previousLeadChar;					
					previousLeadChar = 0;
				}
				else {
					if ((c0 = in.read()) == -1) 
						return -1;
				}

				do {
					char c;

					switch (c0 >> 4) {
						case 0 :
						case 1 :
						case 2 :
						case 3 :
						case 4 :
						case 5 :
						case 6 :
						case 7 :
							/* 0xxxxxxx*/
							c = (char)c0;
							break;
						case 12 :
						case 13 :
							/* 110x xxxx   10xx xxxx*/
							c1 = in.read();
							if (c1 == -1)
								throw new IOException();
							if ((c1 & 0xC0) != 0x80)
								throw new IOException();
							c = (char)(((c0 & 0x1F) << 6) | (c1 & 0x3F));
							break;
						case 14 :
							/* 1110 xxxx  10xx xxxx  10xx xxxx*/
							c1 = in.read();
							if (c1 == -1)
								throw new IOException();
							c2 = in.read();
							if (c2 == -1)
								throw new IOException();
							if (((c1 & 0xC0) != 0x80) || ((c2 & 0xC0) != 0x80))
								throw new IOException();
							c = (char)(((c0 & 0x0F) << 12) | ((c1 & 0x3F) << 6) | ((c2 & 0x3F) << 0));
							break;
						case 15 :					
							// Not enough room for a surrogate pair after what was written; keep the lead
							// byte for the next call
							if (chars + 4 > length && chars != 0) {
								previousLeadChar = c0;
								return chars;
							}

							/* 1111 0xxx  10xx xxxx  10xx xxxx  10xx xxxx*/
							c1 = in.read();
							if (c1 == -1)
								throw new IOException();
							c2 = in.read();
							if (c2 == -1)
								throw new IOException();
							c3 = in.read();
							if (c3 == -1)
								throw new IOException();

							if (((c0 & 0x08) != 0x00) || ((c1 & 0xC0) != 0x80) || ((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) {
								throw new IOException();

							}

							int codePoint = (c0 & 0x07) << 18 |
								((c1 & 0x3F) << 12) |
								((c2 & 0x3F) << 6) |
								((c3 & 0x3F) << 0);

							// Write the high surrogate here, the low surrogate below
							chars += 2;
							// Example: 0x1F600 is emitted as D8 3D DE 00.
							c = (char) ((codePoint >> 10) + 55232);
							output[w_index++] = (byte)(c >>> 8);
							output[w_index++] = (byte)c;
							c = (char) ((codePoint & 0x3ff) + 56320);
							// Room for the high surrogate only: the low one comes with the next call
							if (chars >= length) {
								pendingLowSurrogate = c;
								return chars;
							}
							break;

						default : 
							/* 10xx xxxx */
							throw new IOException();
					}		

					chars += 2;
					output[w_index++] = (byte)(c >> 8);
					output[w_index++] = (byte)c;
					// length is always even, so stopping here fills the buffer exactly. Surrogate
					// pairs were checked for room beforehand.
					if (chars >= length)
						return chars;

					c0 = in.read();	
				} while (c0 != -1);

				// Returns -1 only when the input has ended and nothing was written.
				return chars == 0 ? -1 : chars;
			}

			public int read() throws IOException {
				// Bytes come only in pairs, so single-byte reads are refused.
				throw new IOException("Single byte reads are not supported by this InputStream derivative");
			}

			public int read(byte b[], int off, int len) throws IOException {
				// Rounds down to an even count, for example 5 to 4. A request for fewer than 2
				// bytes returns 0.
				int lenPar = len & ~1;
				if (lenPar == 0) {
					return 0;
				} else {
					return _decode(b, off, lenPar);
				}
			}

			public void close() throws IOException {
				in.close();
			}
		};
	}
}
