package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.db2base.BaseExceptions;

import java.sql.SQLException;

/**
 * Integers in the server's NUMBER format: an exponent byte, then base-100 digits. Zero is 0x80.
 * A positive value has exponent byte 0xC1 + e and digits d + 1; a negative one has exponent byte
 * 0x3E - e, digits 101 - d and, when there are fewer than 20 digits, a trailing 102.
 * For example 123 is C2 02 18 and -1 is 3E 64 66.
 */
public class OracleVNU {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * Writes value at offset and returns the number of bytes written (at most 13).
     */
    public static int convertIntToVNU(byte[] buffer, int offset, int value) {
        if (value == 0) {
            buffer[offset] = (byte) 0x80;
            return 1;
        }
        boolean negative = value < 0;
        long v = Math.abs((long) value);
        int[] digits = new int[10];
        int n = 0;
        while (v > 0) {
            digits[n++] = (int) (v % 100);
            v /= 100;
        }
        int exponent = n - 1;
        // trailing zero digits are not stored
        int low = 0;
        while (digits[low] == 0) low++;
        int pos = offset;
        buffer[pos++] = (byte) (negative ? 0x3E - exponent : 0xC1 + exponent);
        for (int i = n - 1; i >= low; i--)
            buffer[pos++] = (byte) (negative ? 101 - digits[i] : digits[i] + 1);
        if (negative)
            buffer[pos++] = (byte) 102;
        return pos - offset;
    }

    /**
     * Reads a NUMBER of length bytes; any fraction is dropped.
     */
    public static long convertVNUToLong(byte[] buffer, int length, BaseExceptions exceptions) throws SQLException {
        if (buffer == null || length < 1)
            throw exceptions.getException(6001, new String[] {"empty number"});
        int first = buffer[0] & 0xFF;
        if (first == 0x80)
            return 0;
        boolean negative = (first & 0x80) == 0;
        int exponent = negative ? 0x3E - first : first - 0xC1;
        int end = length;
        if (negative && (buffer[end - 1] & 0xFF) == 102)
            end--;
        long result = 0;
        for (int i = 1; i <= exponent + 1; i++) {
            int digit = 0;
            if (i < end)
                digit = negative ? 101 - (buffer[i] & 0xFF) : (buffer[i] & 0xFF) - 1;
            result = result * 100 + digit;
        }
        return negative ? -result : result;
    }
}
