/*
 * Sends the FUN_OROLLBACK function code with no body, and reads nothing back from the reply.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

public class TTIFUN_OROLLBACK extends TTIFUNDataPacket
{

	private static String footprint = "$Revision:   3.1.8.0  $"; //$NON-NLS-1$

	public TTIFUN_OROLLBACK()
	{
		TTCCode = OracleNet8Define.TTIFUN;
		FUNCode = OracleNet8Define.FUN_OROLLBACK;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException {}
	public void streamIn(OracleDataProvider provider) throws UtilException {}
}
