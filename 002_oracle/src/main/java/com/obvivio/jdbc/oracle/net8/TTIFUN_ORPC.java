/*
 * Sends a FUN_ORPC request whose body is a fixed sequence of B4 and single-byte constants,
 * independent of any instance state. It then reads a 2-byte count from the reply, followed by that
 * many 4-byte values, which are discarded.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class TTIFUN_ORPC extends TTIFUNDataPacket
{

	private static String footprint = "$Revision:   1.2.6.0  $"; //$NON-NLS-1$

	public TTIFUN_ORPC()
	{
		TTCCode = OracleNet8Define.TTIFUN;
		FUNCode = OracleNet8Define.FUN_ORPC;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException {
		// Each field's width (B4 versus single byte) and position define the layout the receiver
		// parses, so reordering or resizing any one of them shifts every field after it.
		consumer.writeB4(0);                      
		consumer.writeB4(3);                      
		consumer.writeByte((byte)1);                      
		consumer.writeB4(3);                                  
		consumer.writeByte((byte)0);                      
		consumer.writeB4(0);                      
		consumer.writeByte((byte)0);                      
		consumer.writeB4(0);                      
		consumer.writeByte((byte)1);                      
		consumer.writeB4(3);                                  
		consumer.writeByte((byte)1);                      
		consumer.writeByte((byte)0);                      
		consumer.writeB4(0);                          
		consumer.writeByte((byte)0);                      
		consumer.writeByte((byte)0);                      
		consumer.writeB4(0);                      
		consumer.writeByte((byte)0);                      
		consumer.writeB4(7);                      
		consumer.writeB4(0);                      
		consumer.writeB4(0);                      
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException {
		// A count of zero or less skips the loop, so nothing further is read.
		short nproid = provider.readB2();

		// skip the returned values
		for(int i = 0; i < nproid; i++)
		{
			provider.readB4();
		}
	}

}
