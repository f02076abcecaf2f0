/*
 * Serializes one transaction-control call that carries an XA Xid and optional context bytes, then
 * reads a single 4-byte result back into xaRet. Callers must call setInfo before streamOut,
 * because streamOut dereferences xid. The header declares the context and Xid lengths, and the
 * bytes themselves follow later in the stream. Operation 5 differs from every other operation: it
 * is sent with a 0 expect-reply byte and never carries context.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

import javax.transaction.xa.Xid;

public class TTIFUN_OJTATRAN extends TTIFUNDataPacket
{

	private static String footprint = "$Revision:   1.4.1.0  $"; //$NON-NLS-1$

	private OracleImplConnection	implConn = null;
	private byte					operation;
	private byte[]					context;
	private Xid						xid;
	/**
	 * Stays -1 until streamIn stores the server's 4-byte result.
	 */
	public int						xaRet = -1;
	/**
	 * The default of 60 only survives if setInfo is never called, since setInfo always overwrites
	 * it.
	 */
	private int						timeout = 60;
	private int						flags;


	public TTIFUN_OJTATRAN(OracleImplConnection _implConn)
	{
		TTCCode = OracleNet8Define.TTIFUN;
		FUNCode = OracleNet8Define.FUN_OJTATRAN;
		implConn = _implConn;
	}

	/**
	 * Stores the arguments as given; xid must be non-null before streamOut, which calls its
	 * getters unconditionally.
	 */
	public void setInfo(byte operation, int timeout, int flags, byte[] context, Xid xid)
	{
		this.operation = operation;
		this.timeout   = timeout;
		this.flags     = flags;
		this.context   = context;
		this.xid       = xid;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{

		consumer.writeB2(operation);                                // Operation
		if(operation == 5)
		{
			consumer.writeByte((byte)0);            // Expect Reply       
		}
		else
		{
			consumer.writeByte((byte)1);            // Expect Reply       
		}

		// This condition must stay identical to the one guarding the context bytes further down,
		// or the declared length and the bytes actually sent will disagree.
		if(operation != 5 && context != null)
		{
			consumer.writeB4(context.length);                       // Context length
		}
		else
		{
			consumer.writeB4(0);                       // Context length
		}

		consumer.writeB4(xid.getFormatId());                        // FormatId

		byte    gtrid[] = xid.getGlobalTransactionId();
		byte    bqual[] = xid.getBranchQualifier();

		consumer.writeB4(gtrid.length);                             // Gtrid length
		consumer.writeB4(bqual.length);                             // Bqual length

		consumer.writeByte((byte)1);                                // Flags
		consumer.writeB4(128);                                      // Entry size
		consumer.writeB4(timeout);                                  // Timeout in seconds
		consumer.writeB4(flags);                                    // Flags
		consumer.writeByte((byte)1);                                // Addressable field 2

		if(operation != 5 && context != null)
		{
			consumer.writeBytes(context, 0, context.length);        // Context
		}

		// Only sent to 10.2 and later servers
		if(implConn.oracleServerVersion >= 1002000000L)
		{
			consumer.writeB4(0);
		}

		consumer.writeBytes(gtrid, 0, gtrid.length);                // Global Transaction Id
		consumer.writeBytes(bqual, 0, bqual.length);                // Branch Qualifier

		// Pad the XID up to the entry size
		int offset = 128 - (gtrid.length + bqual.length);
		// Example: a 64-byte gtrid and 16-byte bqual give 128 - 80 = 48 zero bytes, so the Xid
		// block fills the 128-byte entry size declared in the header; a sum of 128 or more writes
		// no padding.
		if(offset > 0)
		{
			consumer.writeZeros(offset);
		}
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
		xaRet = provider.readB4();
	}
}
