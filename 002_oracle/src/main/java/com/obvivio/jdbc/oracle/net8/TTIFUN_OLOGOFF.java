/*
 * Sends the FUN_OLOGOFF function code with an empty body, and reads nothing from the reply.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

public class TTIFUN_OLOGOFF extends TTIFUNDataPacket
{

	private static String footprint = "$Revision:   3.1.8.0  $"; //$NON-NLS-1$

	public TTIFUN_OLOGOFF()
	{
		TTCCode = OracleNet8Define.TTIFUN;
		FUNCode = OracleNet8Define.FUN_OLOGOFF;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException{}

	public void streamIn(OracleDataProvider provider) throws UtilException {}
}
