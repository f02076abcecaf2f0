/*
 * Encodes XA start, end, prepare, commit, rollback and recover requests, and decodes the XA reply
 * code points into xaStatus and recoveredXids. Each request method writes one DSS with correlation
 * token 1 into the writer's buffer and does not send it, so the caller must send it and route the
 * replies through processCodePoint. Every request is built under code point 0x1055 as a one-byte
 * operation value under 0x1187; all but recover then add the XID's formatted bytes under 0x1801
 * and a four-byte flag word under 0x1903. Replies must give the XID count before the XIDs, because
 * the count allocates the array the XIDs fill.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.BaseWarnings;
import com.obvivio.jdbcx.db2.DB2Xid;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class DRDASyncRequest extends DRDARequest
{
    private static String footprint = "$Revision:   3.2.8.0  $";
    // so that we can come back with the results
    public DB2Xid[] recoveredXids;
    /**
     * Next free slot in recoveredXids; it is reset to 0 whenever a new count arrives.
     */
    private int currentRecoverPos;
    /**
     * Raw value from the last 0x1904 reply code point; it stays unchanged when a reply carries
     * none.
     */
    public int xaStatus;

    public DRDASyncRequest(DB2ImplConnection connection, DRDACommunication comm, DRDAByteOrderedDataReader byteReader,DRDAByteOrderedDataWriter byteWriter)
    {
        super(connection, comm, byteReader, byteWriter);
    }

    public void start(DB2Xid xid, int xaFlags)
        throws XAException
    {
        try
        {
            int packetPosition = writer.writePacketHeader((short)1, (short)0, 1);

            int codePointPosition = writer.writeCodePoint((short)0x1055);
            // Each length includes the 4-byte length and code point header: 5 for the operation
            // byte, formattedLen+4 for the XID and 8 for the flag word.
            writer.writeInt16(5);
            writer.writeInt16(0x1187);
            // start uses operation value 9; end, prepareToCommit, commit, rollBack and recover use
            // 11, 1, 3, 4 and 12.
            writer.writeInt8((byte)9);

            writer.writeInt16(xid.formattedLen+4);
            writer.writeInt16(0x1801);
            writer.writeBytes(xid.formatted);

            writer.writeInt16(8);
            writer.writeInt16(0x1903);

            // TMJOIN and TMRESUME write the same flag word; TMNOFLAGS and every other flag write
            // zero.
            switch(xaFlags)
            {
                case XAResource.TMNOFLAGS:
                    writer.writeInt32(0x00000000);  // TMNOFLAGS
                    break;

                case XAResource.TMJOIN:
                    writer.writeInt32(0x00200000);
                    break;

                case XAResource.TMRESUME:
                    writer.writeInt32(0x00200000);
                    break;

                default:
                    writer.writeInt32(0x00000000);  // TMNOFLAGS
                    break;
            }

            writer.writeCodePointLength(codePointPosition);

            writer.writePacketLength(packetPosition);
            return;
        }
        catch(Exception x)
        {
            // Any failure, including a null XID, is reported as an XAException that carries only
            // the message and no error code.
            throw new XAException(x.getMessage());
        }
    }

    public void end(DB2Xid xid, int xaFlags)
        throws XAException
    {
        try
        {
            int packetPosition = writer.writePacketHeader((short)1, (short)0, 1);

            int codePointPosition = writer.writeCodePoint((short)0x1055);
            writer.writeInt16(5);
            writer.writeInt16(0x1187);
            writer.writeInt8((byte)11);

            writer.writeInt16(xid.formattedLen+4);
            writer.writeInt16(0x1801);
            writer.writeBytes(xid.formatted);

            writer.writeInt16(8);
            writer.writeInt16(0x1903);

            // TMSUSPEND, TMSUCCESS and every other flag all write the same word, so the flag
            // passed in does not change the request.
            switch(xaFlags)
            {
                case XAResource.TMSUSPEND:
                    writer.writeInt32(0x04000000);  // TM_SUCCESS
                    break;

                case XAResource.TMSUCCESS:
                    writer.writeInt32(0x04000000);
                    break;

                default:
                    writer.writeInt32(0x04000000);  // TM_SUCCESS
                    break;
            }

            writer.writeCodePointLength(codePointPosition);

            writer.writePacketLength(packetPosition);
            return;
        }
        catch(Exception x)
        {
            throw new XAException(x.getMessage());
        }
    }

    public void prepareToCommit(DB2Xid xid)
        throws XAException
    {
        try
        {
            int packetPosition = writer.writePacketHeader((short)1, (short)0, 1);

            int codePointPosition = writer.writeCodePoint((short)0x1055);
            writer.writeInt16(5);
            writer.writeInt16(0x1187);
            writer.writeInt8((byte)1);

            writer.writeInt16(xid.formattedLen+4);
            writer.writeInt16(0x1801);
            writer.writeBytes(xid.formatted);

            writer.writeInt16(8);
            writer.writeInt16(0x1903);
            writer.writeInt32(0x00000000);

            writer.writeCodePointLength(codePointPosition);

            writer.writePacketLength(packetPosition);
            return;
        }
        catch(UtilException x)
        {
            throw new XAException(x.getMessage());
        }
    }

    public void commit(DB2Xid xid, boolean onePhase)
        throws XAException
    {
        try
        {
            int packetPosition = writer.writePacketHeader((short)1, (short)0, 1);

            int codePointPosition = writer.writeCodePoint((short)0x1055);
            writer.writeInt16(5);
            writer.writeInt16(0x1187);
            writer.writeInt8((byte)3);

            writer.writeInt16(xid.formattedLen+4);
            writer.writeInt16(0x1801);
            writer.writeBytes(xid.formatted);

            writer.writeInt16(8);
            writer.writeInt16(0x1903);

            // A one-phase commit writes 0x40000000 as the flag word; a two-phase commit writes
            // zero.
            if(onePhase)
            {
                writer.writeInt32(0X40000000);     // ONE_PHASE
            }
            else
            {
                writer.writeInt32(0x00000000);
            }

            writer.writeCodePointLength(codePointPosition);

            writer.writePacketLength(packetPosition);
            return;
        }
        catch(UtilException x)
        {
            throw new XAException(x.getMessage());
        }
    }

    public void rollBack(DB2Xid xid)
        throws XAException
    {
        try
        {
            int packetPosition = writer.writePacketHeader((short)1, (short)0, 1);

            int codePointPosition = writer.writeCodePoint((short)0x1055);
            writer.writeInt16(5);
            writer.writeInt16(0x1187);
            writer.writeInt8((byte)4);

            writer.writeInt16(xid.formattedLen+4);
            writer.writeInt16(0x1801);
            writer.writeBytes(xid.formatted);

            writer.writeInt16(8);
            writer.writeInt16(0x1903);
            writer.writeInt32(0x00000000);

            writer.writeCodePointLength(codePointPosition);

            writer.writePacketLength(packetPosition);
            return;
        }
        catch(UtilException x)
        {
            throw new XAException(x.getMessage());
        }
    }

    public void recover()
        throws XAException
    {
        try
        {
            int packetPosition = writer.writePacketHeader((short)1, (short)0, 1);
            int codePointPosition = writer.writeCodePoint((short)0x1055);

            writer.writeInt16(5);
            writer.writeInt16(0x1187);
            writer.writeInt8((byte)12);

            // recover sends only the operation byte, with no XID or flag word; the count and XIDs
            // come back through processCodePoint.
            writer.writeCodePointLength(codePointPosition);

            writer.writePacketLength(packetPosition);
            return;
        }
        catch(UtilException x)
        {
            throw new XAException(x.getMessage());
        }
    }

    public boolean processCodePoint(int length, int codePoint, BaseWarnings syncTabWarnings) throws SQLException
    {
        try
        {
            switch(codePoint)
            {
                // These two code points are accepted without reading any bytes.
                case 0x1248:
                case 0x1905:
                    break;

                case 0x1801: // recovered xid
                    // A recovered XID arrives as a format id, then two lengths, then the global
                    // transaction id bytes and the branch qualifier bytes.
                    int formatId = reader.readInt32();
                    int globalTransIdLength = reader.readInt32();
                    int branchQualLength = reader.readInt32();
                    // The XID is rejected before any array is sized if a length lies outside 0 to
                    // the Xid limits, if no count has arrived, or if the array is already full;
                    // with a count of 2, the third XID throws.
                    if((globalTransIdLength < 0) || (globalTransIdLength > Xid.MAXGTRIDSIZE) ||
                       (branchQualLength < 0) || (branchQualLength > Xid.MAXBQUALSIZE) ||
                       (recoveredXids == null) || (currentRecoverPos >= recoveredXids.length))
                    {
                        throw new SQLException("Invalid recovered transaction identifier received from server");
                    }
                    byte[] globalTransId = new byte[globalTransIdLength];
                    byte[] branchQual = new byte[branchQualLength];
                    reader.readBytes(globalTransId, 0, globalTransId.length);
                    reader.readBytes(branchQual, 0, branchQual.length);
                    recoveredXids[currentRecoverPos++] = new DB2Xid(formatId, globalTransId, branchQual);
                    break;

                case 0x1904: //xaRETVAL
                    xaStatus = reader.readInt32();
                    break;

                case 0x1906: // number of recovered xids
                    // The count is read as a signed 16-bit value and a negative count is rejected;
                    // a new count replaces any XIDs collected before it.
                    int recoveredXidCount = reader.readInt16();
                    if(recoveredXidCount < 0)
                    {
                        throw new SQLException("Invalid number of recovered transaction identifiers received from server");
                    }
                    recoveredXids = new DB2Xid[recoveredXidCount];
                    currentRecoverPos = 0;
                    break;

                default:
                    // Code points not handled here go to DRDARequest, and its result is returned
                    // unchanged.
                    return super.processCodePoint(length, codePoint, syncTabWarnings);
            }
            return true;
        }
        catch(UtilException x)
        {
            throw comm.exceptions.getException(x);
        }
    }
}
