package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.jdbc.oracle.OracleInternalParameter;
import com.obvivio.jdbc.oracle.OracleInternalParameterSet;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

/**
 * Parse, bind and execute in one call. Written as: options (B4), cursor id (B4), the command text
 * (B4 byte length, then CLR in the connection's charset), the number of binds (B4), and for each
 * bind its type (B2), direction (byte), maximum length (B4), charset id (B2) and charset form
 * (byte). The bind values follow in an RXD sub-packet.
 */
public class TTIFUN_OALL8 extends TTIFUNDataPacket
{
	private static String footprint = "$Revision:   1.0  $";

	private OracleImplConnection implConn;
	private int options;
	private int cursorID;
	private String commandText;
	private OracleInternalParameterSet parameters;

	public TTIFUN_OALL8(OracleImplConnection implConn)
	{
		TTCCode = OracleNet8Define.TTIFUN;
		FUNCode = OracleNet8Define.FUN_OALL8;
		this.implConn = implConn;
	}

	public void setOptions(int options)
	{
		this.options = options;
	}

	public void setCursorID(int cursorID)
	{
		this.cursorID = cursorID;
	}

	public void setCommandText(String commandText)
	{
		this.commandText = commandText;
	}

	public void setParameters(OracleInternalParameterSet parameters)
	{
		this.parameters = parameters;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		consumer.writeB4(options);
		consumer.writeB4(cursorID);
		byte[] text = consumer.getTransliterator().encode(commandText);
		consumer.writeB4(text.length);
		consumer.writeCLR(text, 0, text.length);
		int count = parameters == null ? 0 : parameters.getNumParams();
		consumer.writeB4(count);
		for (int i = 0; i < count; i++)
		{
			OracleInternalParameter p = parameters.paramSet[i];
			consumer.writeB2((short) p.m_nativeBindType);
			consumer.writeByte((byte) p.m_direction);
			consumer.writeB4(p.m_maxlen);
			consumer.writeB2((short) p.m_charSetId);
			consumer.writeByte((byte) p.m_charSetForm);
		}
	}

	/**
	 * The reply's function data: nothing beyond the error packet the connection reads.
	 */
	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
	}
}
