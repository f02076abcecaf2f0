/*
 * Sends a fixed two-byte body (1 then 0) under FUN_OOPEN and stores the 2-byte value read from the
 * reply in cid. cid holds -1 until streamIn has run.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class TTIFUN_OOPEN extends TTIFUNDataPacket
{

	private static String footprint = "$Revision:   3.3.6.0  $"; //$NON-NLS-1$

	public short cid;

	public TTIFUN_OOPEN()
	{
		TTCCode = OracleNet8Define.TTIFUN;
		FUNCode = OracleNet8Define.FUN_OOPEN;

		cid     = -1;
	}



	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		consumer.writeByte((byte)1);
		consumer.writeByte((byte)0);
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
		cid = provider.readB2();
	}
}
