package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.BaseWarnings;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A request that owns an open cursor: it knows the cursor's holdability and asks the server for
 * the next query block (CNTQRY) when ensureBytes runs out of row data.
 */
public class DRDAResultSetRequest extends DRDARequest
{
    private static String footprint = "$Revision:   1.0  $";

    public int holdability;
    public boolean isStoredProcedureRS;

    public DRDAResultSetRequest(DB2ImplConnection implConn,
                                DRDACommunication comm,
                                DRDAByteOrderedDataReader reader,
                                DRDAByteOrderedDataWriter writer,
                                DRDAPkgNamCsn packageConsistencyToken)
    {
        super(implConn, comm, reader, writer);
        this.packageConsistencyToken = packageConsistencyToken;
        holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
        isStoredProcedureRS = false;
    }

    /**
     * Writes CNTQRY for this cursor; the caller sends it (ensureBytes calls submitRequest).
     */
    public void continueQuery(BaseWarnings warnings)
        throws SQLException
    {
        try
        {
            continuingQuery = true;
            int packetPosition = writer.writePacketHeader((short)1, (short)0, 1);
            int codePointPosition = writer.writeCodePoint((short)0x2006);
            if (isStoredProcedure)
                writer.writeSP_PKGNAMCSN(packageConsistencyToken);
            else
                writer.writePKGNAMCSN(packageConsistencyToken);
            // QRYBLKSZ: the same block size the query was opened with.
            writer.writeInt16(8);
            writer.writeInt16(0x2114);
            writer.writeInt32(comm.SQLAMLevel < 7 ? 32767 : implConn.queryBlockSize);
            if (comm.SQLAMLevel >= 7 && packageConsistencyToken.queryInstanceId != null)
            {
                writer.writeInt16(packageConsistencyToken.queryInstanceId.length + 4);
                writer.writeInt16(0x215B);
                writer.writeBytes(packageConsistencyToken.queryInstanceId);
            }
            writer.writeCodePointLength(codePointPosition);
            writer.writePacketLength(packetPosition);
        }
        catch (UtilException e)
        {
            try
            {
                writer.empty();
            }
            catch (UtilException e1)
            {
            }
            throw comm.exceptions.getException(e);
        }
    }
}
