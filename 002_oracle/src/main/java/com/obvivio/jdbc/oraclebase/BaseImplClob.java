package com.obvivio.jdbc.oraclebase;

import com.obvivio.jdbc.db2base.BaseExceptions;

import java.sql.SQLException;

/**
 * A Clob as the driver's implementation layer sees it: subclasses read and write ranges of chars
 * at 1-based positions; getSubString and setString split a caller's request into chunks.
 */
public abstract class BaseImplClob {

    private static String footprint = "$Revision:   1.0  $";

    protected BaseExceptions exceptions;

    public BaseImplClob(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public abstract long getLength() throws SQLException;

    public abstract int readData(char[] buffer, int bufferOffset, long position, int length) throws SQLException;

    public abstract int writeData(long position, char[] chars, int offset, int length) throws SQLException;

    public abstract void truncate(long length) throws SQLException;

    public abstract long find(String pattern, long start) throws SQLException;

    public abstract long getMaxChunkSize();

    public abstract void close() throws SQLException;

    /**
     * Up to length chars from 1-based position; fewer when the Clob ends first.
     */
    public String getSubString(long position, int length) throws SQLException {
        long available = getLength() - position + 1;
        if (position < 1 || length < 0)
            throw exceptions.getException(7008, new String[] {"position " + position}, "S1000");
        int total = (int) Math.max(0, Math.min(length, available));
        char[] result = new char[total];
        int done = 0;
        while (done < total) {
            int n = readData(result, done, position + done, (int) Math.min(getMaxChunkSize(), total - done));
            if (n <= 0)
                break;
            done += n;
        }
        return new String(result, 0, done);
    }

    /**
     * Writes s at 1-based position, one chunk per request; returns the count written.
     */
    public int setString(long position, String s) throws SQLException {
        char[] chars = s.toCharArray();
        int done = 0;
        while (done < chars.length) {
            int n = (int) Math.min(getMaxChunkSize(), chars.length - done);
            writeData(position + done, chars, done, n);
            done += n;
        }
        return done;
    }
}
