/*
 * Ends a unit of work on the server. submitRequest clears the reply channel, writes and sends one
 * end-of-work command and then receives the reply itself. commitXA and rollBackXA only queue an
 * XA-style commit or rollback, and the caller must send it. Replies come back through
 * processCodePoint, which passes the 0x2115 byte to the connection's endUnitOfWork and sends
 * unknown code points to DRDARequest.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.BaseWarnings;

import java.sql.SQLException;

public class DRDATransactionRequest extends DRDARequest
{
    private static String footprint = "$Revision:   3.9.3.0  $";

    public DRDATransactionRequest(DB2ImplConnection implConn,
                                  DRDACommunication comm,
                                  DRDAByteOrderedDataReader reader,
                                  DRDAByteOrderedDataWriter writer)
    {
        super(implConn, comm, reader, writer);
    }

    public void submitRequest(int endUnitOfWorkType)
        throws SQLException
    {
        try
        {
            clearReplyChannel();

            int packetPosition = writer.writePacketHeader((short)1, (short)0, 1);
            int codePointPosition;

            // Type 1 selects code point 0x200e; every other value, including 0, selects 0x200f.
            if(endUnitOfWorkType == 1){
                codePointPosition = writer.writeCodePoint((short)0x200e);
            }else{
                codePointPosition = writer.writeCodePoint((short)0x200f);
            }

            writer.writeCodePointLength(codePointPosition);

            writer.writePacketLength(packetPosition);
            writer.send();

            reader.receive();
        }
        catch(Exception x)
        {
            // The buffered request is discarded on any failure, and an error while emptying is
            // ignored so that the original exception is the one thrown.
            try
            {
                writer.empty();
            }
            catch(UtilException ue)
            {
            }
            if(x instanceof UtilException)
            {
                throw comm.exceptions.getException(x);
            }
            else
            {
                throw (SQLException)x;
            }
        }
    }

    public void commitXA()
        throws SQLException
    {
        try
        {
            int packetPosition = writer.writePacketHeader((short)1, (short)0, 1);

            int codePointPosition = writer.writeCodePoint((short)0x1055);
            writer.writeInt16(5);
            writer.writeInt16(0x1187);
            writer.writeInt8((byte)3);

            // The 0x1801 parameter holds the integer -1 instead of a formatted XID, 8 bytes with
            // its header, and commitXA and rollBackXA both use 0x10000000 as the flag word.
            writer.writeInt16(8);
            writer.writeInt16(0x1801);
            writer.writeInt32(-1);

            writer.writeInt16(8);
            writer.writeInt16(0x1903);
            writer.writeInt32(0x10000000);

            writer.writeCodePointLength(codePointPosition);

            writer.writePacketLength(packetPosition);
            return;
        }
        catch(UtilException x)
        {
            throw comm.exceptions.getException(x);
        }
    }

    public void rollBackXA()
        throws SQLException
    {
        try
        {
            int packetPosition = writer.writePacketHeader((short)1, (short)0, 1);

            int codePointPosition = writer.writeCodePoint((short)0x1055);
            writer.writeInt16(5);
            writer.writeInt16(0x1187);
            // The operation value 4 here, against 3 in commitXA, is the only difference between
            // the two requests.
            writer.writeInt8((byte)4);

            writer.writeInt16(8);
            writer.writeInt16(0x1801);
            writer.writeInt32(-1);

            writer.writeInt16(8);
            writer.writeInt16(0x1903);
            writer.writeInt32(0x10000000);

            writer.writeCodePointLength(codePointPosition);

            writer.writePacketLength(packetPosition);
            return;
        }
        catch(UtilException x)
        {
            throw comm.exceptions.getException(x);
        }
    }

    public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings)
        throws SQLException
    {
        try
        {
            switch(codePoint)
            {
                case 0x2115:
                    // The single byte that follows is passed to the connection's endUnitOfWork;
                    // the 0x220C code point below is accepted without reading anything.
                    implConn.endUnitOfWork(reader.readInt8());
                    return true;

                case 0x220C:
                    return true;

                default:
                    return super.processCodePoint(length, codePoint, warnings);
            }
        }
        catch(UtilException x)
        {
            throw comm.exceptions.getException(x);
        }
    }
}
