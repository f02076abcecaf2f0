package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.DB2ImplResultSet;
import com.obvivio.jdbc.db2base.BaseColumns;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseParameter;
import com.obvivio.jdbc.db2base.BaseParameters;
import com.obvivio.jdbc.db2base.BaseWarnings;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A request on a section of a bound package: it writes the parameter descriptions and values
 * (FD:OCA SQLDTA), reads the column descriptions of a query (QRYDSC) and the replies of an open
 * query. Rows are read by the result sets it creates (DB2ImplResultSet), through this request.
 */
public class DRDAStatementRequest extends DRDAResultSetRequest
{
    private static String footprint = "$Revision:   1.0  $";

    // FD:OCA data types (the nullable form is the type plus one)
    static final int FD_INTEGER = 0x02;
    static final int FD_SMALLINT = 0x04;
    static final int FD_FLOAT8 = 0x0A;
    static final int FD_INTEGER8 = 0x16;
    static final int FD_FIXBYTE = 0x26;
    static final int FD_VARBYTE = 0x28;
    static final int FD_LONGVARBYTE = 0x2A;
    static final int FD_FIXCHAR = 0x30;
    static final int FD_VARCHAR = 0x32;
    static final int FD_LONGVARCHAR = 0x34;
    static final int FD_MIX = 0x3C;
    static final int FD_VARMIX = 0x3E;
    static final int FD_LONGMIX = 0x40;
    static final int FD_LOBBYTES = 0xC8;
    static final int FD_LOBCSBCS = 0xCA;
    static final int FD_LOBCMIXED = 0xCE;

    public BaseParameters parameterDescriptions;
    public int numParams;
    public BaseColumns columnDescriptions;
    public DB2ImplResultSet[] resultSetArray;
    public int numResultSets;

    // the parameters as described by writeFDODSC, written by writeFDODTA
    DRDAParameter[] drdaParams;

    public DRDAStatementRequest(DB2ImplConnection implConn,
                                DRDACommunication comm,
                                DRDAByteOrderedDataReader reader,
                                DRDAByteOrderedDataWriter writer,
                                DRDAPkgNamCsn packageConsistencyToken)
    {
        super(implConn, comm, reader, writer, packageConsistencyToken);
    }

    /**
     * Reads an FD:OCA descriptor (QRYDSC) of length bytes, code point header included, into
     * columnDescriptions: each NGDA triplet (0x76) holds 3 bytes per column, the type and a 2-byte
     * length; the other triplets (row layout) are skipped. isParamDesc is false for a query.
     */
    public void processFDODSC(int length, boolean isParamDesc)
        throws SQLException, UtilException
    {
        BaseColumns columns = new BaseColumns();
        int remaining = length - 4;
        int n = 0;
        while (remaining > 0)
        {
            int tripletLength = reader.readUnsignedInt8();
            int tripletType = reader.readUnsignedInt8();
            if (tripletType == 0x76)
            {
                reader.readUnsignedInt8();  // group id
                for (int i = 3; i < tripletLength; i += 3)
                {
                    DRDAColumn column = new DRDAColumn(++n);
                    column.fdocaType = reader.readUnsignedInt8();
                    column.fdocaLen = reader.readUnsignedInt8() << 8 | reader.readUnsignedInt8();
                    column.nullable = (column.fdocaType & 1) != 0;
                    setColumnType(column);
                    columns.add(column);
                }
            }
            else
            {
                reader.readAndDiscardBytes(tripletLength - 2);
            }
            remaining -= tripletLength;
        }
        if (!isParamDesc)
            columnDescriptions = columns;
    }

    private void setColumnType(DRDAColumn column)
    {
        UtilTransliterator single = comm.SingleByteServerTransliterator;
        UtilTransliterator mixed = comm.MultiByteServerTransliterator != null ? comm.MultiByteServerTransliterator : single;
        column.precision = column.fdocaLen;
        switch (column.fdocaType & 0xFE)
        {
            case FD_INTEGER: column.type = Types.INTEGER; break;
            case FD_SMALLINT: column.type = Types.SMALLINT; break;
            case FD_INTEGER8: column.type = Types.BIGINT; break;
            case FD_FLOAT8: column.type = Types.DOUBLE; break;
            case FD_FIXBYTE: column.type = Types.BINARY; break;
            case FD_VARBYTE: column.type = Types.VARBINARY; break;
            case FD_LONGVARBYTE: column.type = Types.LONGVARBINARY; break;
            case FD_FIXCHAR: column.type = Types.CHAR; column.transliterator = single; break;
            case FD_VARCHAR: column.type = Types.VARCHAR; column.transliterator = single; break;
            case FD_LONGVARCHAR: column.type = Types.LONGVARCHAR; column.transliterator = single; break;
            case FD_MIX: column.type = Types.CHAR; column.transliterator = mixed; break;
            case FD_VARMIX: column.type = Types.VARCHAR; column.transliterator = mixed; break;
            case FD_LONGMIX: column.type = Types.LONGVARCHAR; column.transliterator = mixed; break;
            case FD_LOBBYTES: column.type = Types.BLOB; column.hasExtendedData = true; break;
            case FD_LOBCSBCS: column.type = Types.CLOB; column.transliterator = single; column.hasExtendedData = true; break;
            case FD_LOBCMIXED: column.type = Types.CLOB; column.transliterator = mixed; column.hasExtendedData = true; break;
            default: column.type = Types.OTHER; break;
        }
        column.setLongDataBuffer();
    }

    /**
     * Writes the FD:OCA description of the parameters (inside FDODSC): an NGDA triplet for the
     * data group, then the row layout triplet of SQLDTA.
     */
    public void writeFDODSC()
        throws UtilException, SQLException
    {
        drdaParams = new DRDAParameter[numParams];
        writer.writeInt8(3 + 3 * numParams);
        writer.writeInt8(0x76);
        writer.writeInt8(0xD0);
        for (int i = 0; i < numParams; i++)
        {
            BaseParameter p = parameterDescriptions.get(i + 1, 1);
            int fdocaType, fdocaLen;
            switch (p.sqlType)
            {
                case Types.SMALLINT:
                case Types.TINYINT:
                case Types.INTEGER: fdocaType = FD_INTEGER + 1; fdocaLen = 4; break;
                case Types.BIGINT: fdocaType = FD_INTEGER8 + 1; fdocaLen = 8; break;
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE: fdocaType = FD_FLOAT8 + 1; fdocaLen = 8; break;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB: fdocaType = FD_VARBYTE + 1; fdocaLen = 32767; break;
                default: fdocaType = FD_VARCHAR + 1; fdocaLen = 32767; break;
            }
            drdaParams[i] = new DRDAParameter(p, fdocaType, fdocaLen, 0, false, fdocaLen);
            drdaParams[i].isNullable = true;
            writer.writeInt8(fdocaType);
            writer.writeInt16(fdocaLen);
        }
        // SQLDTA: one SQLDTAGRP (0xD0)
        writer.writeInt8(6);
        writer.writeInt8(0x71);
        writer.writeInt8(0xE4);
        writer.writeInt8(0xD0);
        writer.writeInt16(1);
    }

    /**
     * Writes the parameter values (inside FDODTA) as writeFDODSC described them: the group
     * indicator, then per parameter a null indicator and the value, big-endian (QTDSQLASC).
     */
    public void writeFDODTA()
        throws UtilException, SQLException
    {
        writer.writeInt8(0);
        for (int i = 0; i < numParams; i++)
        {
            DRDAParameter dp = drdaParams[i];
            BaseParameter p = dp.baseParam;
            if (p == null || p.isNull())
            {
                writer.writeInt8(0xFF);
                continue;
            }
            writer.writeInt8(0);
            switch (dp.fdocaType - 1)
            {
                case FD_INTEGER:
                    writer.writeInt32(Integer.parseInt(p.getString(-1, comm.exceptions).trim()));
                    break;
                case FD_INTEGER8:
                    writer.writeInt64(Long.parseLong(p.getString(-1, comm.exceptions).trim()));
                    break;
                case FD_FLOAT8:
                    writer.writeInt64(Double.doubleToLongBits(Double.parseDouble(p.getString(-1, comm.exceptions).trim())));
                    break;
                case FD_VARBYTE:
                {
                    byte[] bytes = p.getObject() instanceof byte[] ? (byte[]) p.getObject()
                        : BaseData.stringToBytes(p.getString(-1, comm.exceptions), comm.SingleByteClientTransliterator, comm.exceptions);
                    writer.writeInt16(bytes.length);
                    writer.writeBytes(bytes);
                    break;
                }
                default:
                {
                    UtilTransliterator t = p.transliterator != null ? p.transliterator : comm.SingleByteClientTransliterator;
                    byte[] bytes = t.encode(p.getString(-1, comm.exceptions));
                    writer.writeInt16(bytes.length);
                    writer.writeBytes(bytes);
                    break;
                }
            }
        }
    }

    /**
     * The replies of an open query that the subclasses leave to this class.
     */
    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings)
        throws SQLException
    {
        try
        {
            switch (codePoint)
            {
                case 0x2205:  // OPNQRYRM: the cursor is open; its parameters follow
                    isCursorOpen = true;
                    moreData = true;
                    resultType = 2;
                    implConn.inLocalTransaction = true;
                    resultSetArray = new DB2ImplResultSet[1];
                    resultSetArray[0] = new DB2ImplResultSet(this);
                    numResultSets = 1;
                    return true;

                case 0x2102:  // QRYPRCTYP
                case 0x2149:  // QRYATTSCR
                case 0x2157:  // QRYATTSNS
                    reader.readAndDiscardBytes(length - 4);
                    return true;

                case 0x241B:  // QRYDTA: rows are read from here by the result set
                    return false;

                case 0x220B:  // ENDQRYRM: the server closed the cursor
                case 0x2212:  // OPNQFLRM: the open failed; the SQLCARD that follows says why
                    isCursorOpen = false;
                    moreData = false;
                    return true;

                case 0x220C:  // ENDUOWRM of a commit chained to the close
                    implConn.endUnitOfWork((byte)1);
                    return true;

                default:
                    return super.processCodePoint(length, codePoint, warnings);
            }
        }
        catch (UtilException e)
        {
            throw comm.exceptions.getException(e);
        }
    }
}
