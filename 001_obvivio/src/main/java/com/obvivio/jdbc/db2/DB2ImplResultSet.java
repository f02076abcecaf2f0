package com.obvivio.jdbc.db2;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilPagedTempBuffer;
import com.obvivio.jdbc.db2.drda.DRDAColumn;
import com.obvivio.jdbc.db2.drda.DRDAQueryStatementRequest;
import com.obvivio.jdbc.db2.drda.DRDAStatementRequest;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseImplResultSet;
import com.obvivio.jdbc.db2base.BaseWarnings;

import java.sql.SQLException;
import java.sql.Types;

/**
 * The rows of an open query. next() reads one row of QRYDTA through the request: its SQLCA group
 * (an SQLCODE +100 there ends the rows), the data group indicator and each column. When a query
 * block ends, the request's ensureBytes asks the server for the next one (CNTQRY). LOB values
 * follow a row as EXTDTA objects, one per non-null LOB column.
 */
public class DB2ImplResultSet extends BaseImplResultSet
{
    private static String footprint = "$Revision:   1.0  $";

    public DRDAStatementRequest request;

    private Object[] row;
    private boolean endOfData;

    public DB2ImplResultSet(DRDAStatementRequest request)
    {
        this.request = request;
    }

    public boolean next() throws SQLException
    {
        if (endOfData)
        {
            cursorPosition = maxCursorPosition + 1;
            return false;
        }
        BaseWarnings warnings = request.implConn.warnings;
        try
        {
            request.processSQLCA(warnings);
            throwPending();
            if (!request.moreData)
            {
                // the +100 SQLCA: its data group is null; the end of query replies may follow
                request.ensureBytes(1, warnings);
                request.reader.readUnsignedInt8();
                if (request.reader.morePacketsToProcess)
                    request.processReply(warnings);
                endOfData = true;
                cursorPosition = maxCursorPosition + 1;
                return false;
            }
            request.ensureBytes(1, warnings);
            request.reader.readUnsignedInt8();  // data group indicator
            int count = request.columnDescriptions.count();
            row = new Object[count];
            for (int i = 0; i < count; i++)
                row[i] = readColumn((DRDAColumn) request.columnDescriptions.get(i + 1), warnings);
            for (int i = 0; i < count; i++)
                if (row[i] instanceof Integer && ((DRDAColumn) request.columnDescriptions.get(i + 1)).hasExtendedData)
                    row[i] = readExtendedData((DRDAColumn) request.columnDescriptions.get(i + 1), warnings);
        }
        catch (UtilException e)
        {
            endOfData = true;
            throw request.comm.exceptions.getException(e);
        }
        catch (SQLException e)
        {
            endOfData = true;
            throw e;
        }
        cursorPosition++;
        maxCursorPosition = cursorPosition;
        return true;
    }

    private void throwPending() throws SQLException
    {
        if (request.exception != null)
        {
            SQLException e = request.exception;
            request.clearExceptions();
            throw e;
        }
    }

    private byte[] readBytes(int n, BaseWarnings warnings) throws SQLException, UtilException
    {
        byte[] bytes = new byte[n];
        if (n > 0)
        {
            request.ensureBytes(n, warnings);
            request.reader.readBytes(bytes, 0, n);
        }
        return bytes;
    }

    // a number of n bytes in the server's byte order
    private long readNumber(int n, BaseWarnings warnings) throws SQLException, UtilException
    {
        byte[] b = readBytes(n, warnings);
        long v = 0;
        for (int i = 0; i < n; i++)
        {
            int k = request.comm.isServerBigEndianOS ? i : n - 1 - i;
            v = (v << 8) | (b[k] & 0xFF);
        }
        // sign extension for the shorter integers
        return n == 8 ? v : (v << (64 - 8 * n)) >> (64 - 8 * n);
    }

    /**
     * One column value: null, Integer, Long, Double, String or byte[]; for a LOB column its length
     * as an Integer, replaced by the EXTDTA value once the row is read.
     */
    private Object readColumn(DRDAColumn column, BaseWarnings warnings) throws SQLException, UtilException
    {
        if (column.nullable)
        {
            if (readBytes(1, warnings)[0] != 0)
                return null;
        }
        switch (column.type)
        {
            case Types.SMALLINT:
                return Integer.valueOf((int) readNumber(2, warnings));
            case Types.INTEGER:
                return Integer.valueOf((int) readNumber(4, warnings));
            case Types.BIGINT:
                return Long.valueOf(readNumber(8, warnings));
            case Types.DOUBLE:
                return Double.valueOf(Double.longBitsToDouble(readNumber(8, warnings)));
            case Types.CHAR:
                return column.transliterator.decode(readBytes(column.fdocaLen, warnings), 0, column.fdocaLen);
            case Types.BINARY:
                return readBytes(column.fdocaLen, warnings);
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            {
                byte[] b = readBytes((int) readNumber(2, warnings) & 0xFFFF, warnings);
                return column.transliterator.decode(b, 0, b.length);
            }
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return readBytes((int) readNumber(2, warnings) & 0xFFFF, warnings);
            case Types.BLOB:
            case Types.CLOB:
                column.lobLength = (int) readNumber(column.fdocaLen & 0x7FFF, warnings);
                return Integer.valueOf(column.lobLength);
            default:
                throw request.comm.exceptions.getException(7121, new String[] {"FD:OCA type " + column.fdocaType});
        }
    }

    /**
     * Reads the next EXTDTA of the reply. The request caches it as the first column's type says:
     * decoded to UTF-16 when that is a CLOB, raw bytes otherwise.
     */
    private Object readExtendedData(DRDAColumn column, BaseWarnings warnings) throws SQLException, UtilException
    {
        DRDAQueryStatementRequest query = (DRDAQueryStatementRequest) request;
        query.lobBuffer = null;
        query.processReply(warnings);
        UtilPagedTempBuffer buffer = query.lobBuffer;
        column.readExtendedData = true;
        int firstType = ((DRDAColumn) request.columnDescriptions.get(1)).type;
        boolean decoded = firstType == Types.CLOB || firstType == Types.NCLOB || firstType == Types.SQLXML;
        byte[] raw = null;
        if (!decoded || column.type == Types.BLOB)
        {
            raw = new byte[(int) buffer.length()];
            buffer.read(0, raw, 0, raw.length);
        }
        if (column.type == Types.BLOB)
            return raw;
        if (!decoded)
        {
            String s = column.transliterator.decode(raw, 0, raw.length);
            buffer = new UtilPagedTempBuffer();
            byte[] ucs2 = s.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
            buffer.write(0, ucs2, 0, ucs2.length);
        }
        column.implClobObj = new DB2ImplClob(buffer);
        return column.implClobObj;
    }

    public void close() throws SQLException
    {
        endOfData = true;
        if (request.isCursorOpen)
        {
            BaseWarnings warnings = request.implConn.warnings;
            request.closeQuery(warnings);
            request.submitRequest();
            request.processReply(warnings);
        }
    }

    public int getColumnAccess()
    {
        return 2;
    }

    /** The value of a column (from 1) of the current row; columnType is not used. */
    public BaseData getData(int columnIndex, int columnType) throws SQLException
    {
        Object v = row[columnIndex - 1];
        int type = ((DRDAColumn) request.columnDescriptions.get(columnIndex)).type;
        switch (type)
        {
            case Types.SMALLINT:
            case Types.INTEGER: return new BaseData(BaseData.INTEGER, v, null);
            case Types.BIGINT: return new BaseData(BaseData.LONG, v, null);
            case Types.DOUBLE: return new BaseData(BaseData.DOUBLE, v, null);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB: return new BaseData(BaseData.BYTES, v, null);
            case Types.CLOB: return new BaseData(BaseData.CLOB, v, null);
            default: return new BaseData(BaseData.STRING, v, null);
        }
    }
}
