/*
 * Writes the open-query request for a prepared statement into the writer's buffer and interprets
 * the reply code points that belong to query results, passing all others to DRDAStatementRequest.
 * openQuery only queues bytes and neither sends nor receives, so the caller must flush the writer
 * and then route each reply code point through processCodePoint. When parameters exist, their
 * descriptor and values follow the command in a second DSS under the same correlation token.
 * processColDesc and lobBuffer carry state between reply code points.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilPagedTempBuffer;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.DB2ImplResultSet;
import com.obvivio.jdbc.db2base.BaseColumn;
import com.obvivio.jdbc.db2base.BaseWarnings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DRDAQueryStatementRequest extends DRDAStatementRequest
{
    private static String footprint = "$Revision:   3.22.2.3  $";
    public UtilPagedTempBuffer lobBuffer;
    public boolean processColDesc;

    public DRDAQueryStatementRequest(DB2ImplConnection implConn,
                                     DRDACommunication comm,
                                     DRDAByteOrderedDataReader reader,
                                     DRDAByteOrderedDataWriter writer,
                                     DRDAPkgNamCsn packageConsistencyToken)
    {
        super(implConn, comm, reader, writer, packageConsistencyToken);
        processColDesc = true;
    }

    public void openQuery(BaseWarnings endQueryWarnings, boolean autoCommit, short requestCorrelationToken)
        throws SQLException
    {
        try
        {
            int packetPosition;
            short dssType;
            int codePointPosition;

            // Only token 1 on an XA connection in a local transaction with the beta flag gets an
            // extra DSS in front of the query; the post-increment in that header call gives the
            // extra DSS token 1 and the open-query DSS token 2.
            if((requestCorrelationToken == 1) &&
               implConn.isXAImplConn &&
               (implConn.inLocalTransaction) &&
               implConn.comm.useBetaXAImplementation)
            {
                packetPosition = writer.writePacketHeader((short)1, (short)0x40, requestCorrelationToken++);

                codePointPosition = writer.writeCodePoint((short)0x1055);

                // Each parameter is a 2-byte length, a 2-byte code point and a value, and the
                // length counts its own 4 header bytes: 5 for a one-byte value, 8 for a four-byte
                // value.
                writer.writeInt16(5);
                writer.writeInt16(0x1187);
                writer.writeInt8((byte)0x09);

                writer.writeInt16(8);
                writer.writeInt16(0x1801);
                writer.writeInt32(-1);

                writer.writeInt16(8);
                writer.writeInt16(0x1903);
                writer.writeInt32(0);

                writer.writeCodePointLength(codePointPosition);
                writer.writePacketLength(packetPosition);
            }

            // This header flag must agree with the early return below, because it differs
            // depending on whether a parameter DSS follows.
            if((parameterDescriptions == null) || (numParams == 0))
            {
                dssType = (short)0x00;
            }
            else
            {
                dssType = (short)0x50;
            }

            // writeCodePoint and writePacketHeader return the position of a length that
            // writeCodePointLength and writePacketLength fill in later, so inner objects must be
            // closed before the objects that contain them.
            packetPosition = writer.writePacketHeader((short)1, dssType, requestCorrelationToken);

            codePointPosition = writer.writeCodePoint((short)0x200C);

            writer.writePKGNAMCSN(packageConsistencyToken);

            writer.writeInt16(8);
            writer.writeInt16(0x2114);

            // Below SQLAM level 7 the block size is a fixed 32767 and no further optional
            // parameters are sent; from level 7 on, the connection's queryBlockSize is used.
            if(comm.SQLAMLevel < 7)
            {
                writer.writeInt32(32767);
            }
            else
            {
                writer.writeInt32(comm.implConn.queryBlockSize);
                // nQBLKSZ done!

                if(implConn.isXAImplConn)
                {
                    // For XA connections this is only sent when implicit result set close is allowed
                    if(implConn.allowImplicitResultSetCloseForXA)
                    {
                        writer.writeInt16(5);
                        writer.writeInt16(0x215D);
                        writer.writeInt8((byte)1);
                    }
                }
                else
                {
                    // Non-XA connections send this one-byte 0x215D parameter without any
                    // condition.
                    writer.writeInt16(5);
                    writer.writeInt16(0x215D);
                    writer.writeInt8((byte)1);
                }
            }

            writer.writeInt16(6);
            writer.writeInt16(0x2141);
            writer.writeInt16(0);

            writer.writeCodePointLength(codePointPosition);

            writer.writePacketLength(packetPosition);

            if((parameterDescriptions == null) || (numParams == 0))
            {
                return;
            }

            // Encrypted connections use DSS type 4 and must close the packet with
            // writeEncryptedPacketLength; unencrypted ones use type 3 and writePacketLength.
            if(comm.encryptData)
            {
                dssType = 4;
            }
            else
            {
                dssType = 3;
            }

            packetPosition = writer.writePacketHeader(dssType, (short)0x00, requestCorrelationToken);

            int dataPosition = writer.writeCodePoint((short)0x2412);

            // The descriptor from writeFDODSC must come before the values from writeFDODTA inside
            // the outer 0x2412 object, and each has its own length-prefixed code point.
            int innerPosition = writer.writeCodePoint((short)0x0010);
            writeFDODSC();
            writer.writeCodePointLength(innerPosition);

            innerPosition = writer.writeCodePoint((short)0x147A);
            writeFDODTA();
            writer.writeCodePointLength(innerPosition);

            writer.writeCodePointLength(dataPosition);

            if(comm.encryptData)
            {
                writer.writeEncryptedPacketLength(packetPosition);
            }
            else
            {
                writer.writePacketLength(packetPosition);
            }

            return;
        }
        catch(Exception exception)
        {
            // Discards the partially buffered request so a failed open leaves no half-built packet
            // in the writer; an error while emptying is ignored so that the original exception is
            // the one thrown.
            try
            {
                writer.empty();
            }
            catch(UtilException x)
            {
            }
            if(exception instanceof UtilException)
            {
                throw comm.exceptions.getException(exception);
            }
            else
            {
                throw (SQLException)exception;
            }
        }
    }

    /**
     * Returns true after consuming a code point it handles; the extended-data case returns false
     * instead, and unknown code points go to the superclass.
     */
    public boolean processCodePoint(int length, int codePoint, BaseWarnings queryWarnings)
        throws SQLException
    {
        try
        {
            BaseColumn baseColumn;

            switch(codePoint)
            {
                case 0x146C:  // extdta
                    // The column description at index 1 always supplies the type for extended
                    // data, whatever the reply holds.
                    baseColumn = (BaseColumn)columnDescriptions.get(1);
                    int dataLength, danLength;
                    dataLength = 0;
                    danLength = 0;

                    // A length of 0x8008 means the reader already holds an extended length;
                    // otherwise the 4-byte header is subtracted, so a length of 256 gives 252 data
                    // bytes.
                    if(length == 0x8008)
                    {
                        dataLength = reader.currentCodePointExtendedLength;
                    }
                    else
                    {
                        dataLength = length - 4;
                    }

                    // From SQLAM level 7 on, one leading byte comes before the data and is not
                    // part of it, so 252 becomes 251.
                    if(comm.SQLAMLevel >= 7)
                    {
                        danLength = reader.readUnsignedInt8();
                        dataLength--;
                    }

                    if((baseColumn.type) == Types.BLOB)
                    {
                        // For a BLOB, a leading byte of 0xFF gives an empty buffer and no bytes
                        // are read; other BLOB data is cached without a transliterator, and every
                        // other type uses the column's transliterator.
                        if(danLength != 0xFF)
                        {
                            lobBuffer = cacheEXTDTA(baseColumn.type, null, dataLength);
                        }
                        else
                        {
                            lobBuffer = new UtilPagedTempBuffer();
                        }

                        return false;
                    }

                    lobBuffer = cacheEXTDTA(baseColumn.type, baseColumn.transliterator, dataLength);
                    return false;

                case 0x2115:
                    reader.readInt8();
                    return true;

                // The byte is always consumed, even when there are no result sets; the value 240
                // sets close-at-commit on the last result set, and any other value sets
                // hold-over-commit.
                case 0x211F:
                    if(resultSetArray != null)
                    {
                        DB2ImplResultSet rs = resultSetArray[numResultSets-1];
                        if(reader.readUnsignedInt8() == 240)
                        {
                            if(rs != null)
                                rs.request.holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
                        }
                        else
                        {
                            if(rs != null)
                                rs.request.holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
                        }
                        break;
                    }
                    reader.readUnsignedInt8();
                    break;

                case 0x241A:  // fdodsc
                    // Parses the descriptor the first time, or every time when the server type is
                    // 9; later descriptors are skipped by their length minus the 4-byte header.
                    if(processColDesc || (comm.serverType == 9))
                    {
                        processFDODSC(length, false);
                        processColDesc = false;
                        break;
                    }
                    reader.readAndDiscardBytes(length-4);
                    break;

                default:
                    return super.processCodePoint(length, codePoint, queryWarnings);
            }
            return true;
        }
        catch(UtilException x)
        {
            throw comm.exceptions.getException(x);
        }
    }
}
