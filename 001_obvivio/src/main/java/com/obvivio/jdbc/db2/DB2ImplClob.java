package com.obvivio.jdbc.db2;

import com.obvivio.db2util.UtilPagedTempBuffer;

/**
 * The value of a CLOB column as the server sent it in EXTDTA, kept as big-endian UTF-16
 * (two bytes per char) in a paged buffer and read back by 1-based char position.
 */
public class DB2ImplClob
{
    private static String footprint = "$Revision:   1.0  $";

    private UtilPagedTempBuffer ucs2;

    public DB2ImplClob(UtilPagedTempBuffer ucs2)
    {
        this.ucs2 = ucs2;
    }

    public long getLength()
    {
        return ucs2.length() / 2;
    }

    /** Up to length chars from 1-based position; fewer when the value ends first. */
    public String getSubString(long position, int length)
    {
        byte[] bytes = new byte[length * 2];
        int n = Math.max(0, ucs2.read((position - 1) * 2, bytes, 0, bytes.length));
        char[] chars = new char[n / 2];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) ((bytes[2 * i] & 0xFF) << 8 | (bytes[2 * i + 1] & 0xFF));
        return new String(chars);
    }

    /** The whole value, so BaseData.getString gives the text. */
    public String toString()
    {
        return getSubString(1, (int) getLength());
    }
}
