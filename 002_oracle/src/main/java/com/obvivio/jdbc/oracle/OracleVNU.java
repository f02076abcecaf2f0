package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.db2base.BaseExceptions;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;

/**
 * Numbers in the server's NUMBER format: an exponent byte, then base-100 digits. Zero is 0x80.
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
        byte[] vnu = convertBigDecimalToVNU(BigDecimal.valueOf(value));
        System.arraycopy(vnu, 0, buffer, offset, vnu.length);
        return vnu.length;
    }

    /**
     * value rounded to 38 digits, trailing zero digits not stored; null when its base-100
     * exponent is outside -62 to 63.
     */
    public static byte[] convertBigDecimalToVNU(BigDecimal value) {
        if (value.signum() == 0)
            return new byte[] {(byte) 0x80};
        boolean negative = value.signum() < 0;
        BigDecimal abs = value.abs().round(new MathContext(38)).stripTrailingZeros();
        String digits = abs.unscaledValue().toString();
        int exponent = digits.length() - abs.scale();
        if ((exponent & 1) != 0) {
            digits = "0" + digits;
            exponent++;
        }
        if ((digits.length() & 1) != 0)
            digits = digits + "0";
        exponent /= 2;
        if (exponent > 63 || exponent < -62)
            return null;
        int pairs = digits.length() / 2;
        byte[] data = new byte[1 + pairs + (negative && pairs < 20 ? 1 : 0)];
        data[0] = (byte) (negative ? 63 - exponent : 192 + exponent);
        for (int i = 0; i < pairs; i++) {
            int pair = Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
            data[1 + i] = (byte) (negative ? 101 - pair : pair + 1);
        }
        if (negative && pairs < 20)
            data[data.length - 1] = 102;
        return data;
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
