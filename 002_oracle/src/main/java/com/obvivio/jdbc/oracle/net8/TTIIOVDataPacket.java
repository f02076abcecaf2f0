/*
 * Reads a reply that assigns a direction to each column and writes nothing when sent. The reply
 * holds a flag byte, a column count built from two B2 values and four ignored B2 values. After
 * those comes one direction byte per column, copied onto the matching parameter of the associated
 * RXD packet when one was given.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleInternalParameter;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class TTIIOVDataPacket extends TTIDataPacket
{

	private static String footprint = "$Revision:   3.7.2.0  $"; //$NON-NLS-1$

	public int Flags;
	public int NumColumns;

	private TTIRXDDataPacket m_associatedRXD = null;

	public TTIIOVDataPacket(TTIRXDDataPacket associatedRXD)
	{
		TTCCode = OracleNet8Define.TTIIOV;
		m_associatedRXD = associatedRXD;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException {
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{				
		Flags = provider.readByte();
		// The count is the low word plus 256 times the high word; for example, 3 and 1 give 259
		// columns.
		NumColumns = provider.readB2() + 256 * provider.readB2();
		provider.readB2();
		provider.readB2();
		provider.readB2();
		provider.readB2();

		//read the IO Vector
		int         i;
		byte        direction;
		OracleInternalParameter[] parameters = null;
		if(m_associatedRXD != null)
		{
			parameters = m_associatedRXD.getParameters().paramSet;
		}
		// The direction bytes are consumed even without an RXD, so the stream stays aligned for
		// whatever is read next; with an RXD, the parameter array needs at least NumColumns
		// entries.
		for(i = 0; i < NumColumns; i++)
		{
			direction = provider.readByte();
			if(parameters != null)
			{
				parameters[i].setActualDirection(direction);
			}
		}

	}
}
