/*
 * Sends a session identifier and serial number, each parsed from a string at construction,
 * followed by a constant 1, as three B4 values under TTISES and FUN_USE_SESS. The reply carries
 * nothing that this class reads.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class TTIFUN_OSES extends TTIFUNDataPacket
{

	static private String footprint = "$Revision:   1.0.4.0  $"; //$NON-NLS-1$

	public int sessionId = 0;
	public int serialNum = 0;

	public TTIFUN_OSES(String sessionIdStr, String serialNumStr)
	{
		TTCCode = OracleNet8Define.TTISES;
		FUNCode = OracleNet8Define.FUN_USE_SESS;
		// Integer.parseInt throws NumberFormatException for null or non-numeric input, so
		// construction fails before any packet exists.
		sessionId = Integer.parseInt(sessionIdStr);
		serialNum = Integer.parseInt(serialNumStr);
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException {
		consumer.writeB4(sessionId);      // session identifier
		consumer.writeB4(serialNum);      // session serial number
		consumer.writeB4(1);                
	}

	public void streamIn(OracleDataProvider provider)
	throws UtilException, SQLException
	{
		// do nothing
	}

}
