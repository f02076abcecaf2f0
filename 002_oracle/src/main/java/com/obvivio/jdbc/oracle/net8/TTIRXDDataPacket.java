package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.jdbc.oracle.OracleInternalParameter;
import com.obvivio.jdbc.oracle.OracleInternalParameterSet;
import com.obvivio.jdbc.db2base.BaseExceptions;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

/**
 * Row data (TTC code 7) or LOB data (TTC code 14). Out: the input values of its parameters, each
 * through OracleInternalParameter.writeData. In: the output values of its parameters through
 * OracleInternalParameter.readData, or, for LOB data, one CLR value read by readRXDDataInBuffer or
 * readRXDDataWithoutIndicator.
 */
public class TTIRXDDataPacket extends TTIDataPacket
{
	private static String footprint = "$Revision:   1.0  $";

	private OracleImplConnection implConn;
	private OracleInternalParameterSet parameters;

	public TTIRXDDataPacket(OracleImplConnection implConn)
	{
		this(implConn, OracleNet8Define.TTIRXD);
	}

	public TTIRXDDataPacket(OracleImplConnection implConn, int ttcCode)
	{
		TTCCode = ttcCode;
		this.implConn = implConn;
	}

	public void setParameters(OracleInternalParameterSet parameters)
	{
		this.parameters = parameters;
	}

	public OracleInternalParameterSet getParameters()
	{
		return parameters;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		int count = parameters == null ? 0 : parameters.getNumParams();
		for (int i = 0; i < count; i++)
		{
			OracleInternalParameter p = parameters.paramSet[i];
			if ((p.m_direction & OracleInternalParameter.IN) != 0)
				p.writeData(consumer);
		}
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
		int count = parameters == null ? 0 : parameters.getNumParams();
		for (int i = 0; i < count; i++)
		{
			OracleInternalParameter p = parameters.paramSet[i];
			if (p.isActualOutputParam())
				p.readData(1, provider);
		}
	}

	/**
	 * Reads one CLR value into buffer at offset and returns its length.
	 */
	public int readRXDDataInBuffer(byte[] buffer, int offset, OracleDataProvider reader, BaseExceptions exceptions) throws SQLException
	{
		byte[] data = readRXDDataWithoutIndicator(buffer.length - offset, reader, exceptions);
		System.arraycopy(data, 0, buffer, offset, data.length);
		return data.length;
	}

	/**
	 * Reads one CLR value, with no null indicator after it; expected is the most the caller wants.
	 */
	public byte[] readRXDDataWithoutIndicator(int expected, OracleDataProvider reader, BaseExceptions exceptions) throws SQLException
	{
		try
		{
			return reader.readCLR(expected);
		}
		catch (UtilException e)
		{
			throw exceptions.getException(e);
		}
	}
}
