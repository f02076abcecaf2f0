package com.obvivio.oracleutil;

/**
 * Conversions between UCS-2 chars and their byte forms: big endian, little endian, and one byte
 * per char.
 */
public class UtilDataConversions {

    private static String footprint = "$Revision:   1.0  $";

    /** Each byte becomes one char (0..255). */
    public static void AsciiByteArrayToUCS2CharArray(byte[] bytes, int byteOffset, char[] chars, int charOffset, int numBytes) {
        for (int i = 0; i < numBytes; i++)
            chars[charOffset + i] = (char) (bytes[byteOffset + i] & 0xFF);
    }

    /** Pairs of bytes, high byte first; an odd trailing byte is ignored. */
    public static void ByteArrayToUCS2CharArray(byte[] bytes, int byteOffset, char[] chars, int charOffset, int numBytes) {
        for (int i = 0; i + 1 < numBytes; i += 2)
            chars[charOffset + i / 2] = (char) (((bytes[byteOffset + i] & 0xFF) << 8) | (bytes[byteOffset + i + 1] & 0xFF));
    }

    /** Pairs of bytes, low byte first; an odd trailing byte is ignored. */
    public static void LittleEndianByteArrayToUCS2CharArray(byte[] bytes, int byteOffset, char[] chars, int charOffset, int numBytes) {
        for (int i = 0; i + 1 < numBytes; i += 2)
            chars[charOffset + i / 2] = (char) (((bytes[byteOffset + i + 1] & 0xFF) << 8) | (bytes[byteOffset + i] & 0xFF));
    }

    public static byte[] UCS2CharArrayToByteArray(char[] chars, int charOffset, int numChars) {
        byte[] bytes = new byte[numChars * 2];
        for (int i = 0; i < numChars; i++) {
            bytes[2 * i] = (byte) (chars[charOffset + i] >> 8);
            bytes[2 * i + 1] = (byte) chars[charOffset + i];
        }
        return bytes;
    }

    public static byte[] UCS2CharArrayToLittleEndianByteArray(char[] chars, int charOffset, int numChars) {
        byte[] bytes = new byte[numChars * 2];
        for (int i = 0; i < numChars; i++) {
            bytes[2 * i] = (byte) chars[charOffset + i];
            bytes[2 * i + 1] = (byte) (chars[charOffset + i] >> 8);
        }
        return bytes;
    }
}
