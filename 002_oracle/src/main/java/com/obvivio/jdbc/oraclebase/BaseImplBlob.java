package com.obvivio.jdbc.oraclebase;

import com.obvivio.jdbc.db2base.BaseExceptions;

import java.sql.SQLException;

/**
 * A Blob as the driver's implementation layer sees it: subclasses read and write ranges of bytes
 * at 1-based positions; getBytes and setBytes split a caller's request into chunks.
 */
public abstract class BaseImplBlob {

    private static String footprint = "$Revision:   1.0  $";

    protected BaseExceptions exceptions;

    public BaseImplBlob(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public abstract long getLength() throws SQLException;

    public abstract int readData(byte[] buffer, int bufferOffset, long position, int length) throws SQLException;

    public abstract int writeData(long position, byte[] data, int offset, int length) throws SQLException;

    public abstract void truncate(long length) throws SQLException;

    public abstract long find(byte[] pattern, long start) throws SQLException;

    public abstract long getMaxChunkSize();

    public abstract void close() throws SQLException;

    /**
     * Up to length bytes from 1-based position; fewer when the Blob ends first.
     */
    public byte[] getBytes(long position, int length) throws SQLException {
        long available = getLength() - position + 1;
        if (position < 1 || length < 0)
            throw exceptions.getException(7008, new String[] {"position " + position}, "S1000");
        int total = (int) Math.max(0, Math.min(length, available));
        byte[] result = new byte[total];
        int done = 0;
        while (done < total) {
            int n = readData(result, done, position + done, (int) Math.min(getMaxChunkSize(), total - done));
            if (n <= 0)
                break;
            done += n;
        }
        if (done < total) {
            byte[] shorter = new byte[done];
            System.arraycopy(result, 0, shorter, 0, done);
            return shorter;
        }
        return result;
    }

    /**
     * Writes bytes at 1-based position, one chunk per request; returns the count written.
     */
    public int setBytes(long position, byte[] bytes, int offset, int length) throws SQLException {
        int done = 0;
        while (done < length) {
            int n = (int) Math.min(getMaxChunkSize(), length - done);
            writeData(position + done, bytes, offset + done, n);
            done += n;
        }
        return done;
    }
}
