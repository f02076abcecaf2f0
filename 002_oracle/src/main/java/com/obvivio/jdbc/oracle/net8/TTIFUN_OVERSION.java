package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;

import java.sql.SQLException;

// The purpose of this class is to store the following information
//   Oracle Database Version String
//   Oracle Database Version Number

public class TTIFUN_OVERSION extends TTIFUNDataPacket
{

	static private String footprint = "$Revision:   3.4.6.0  $"; //$NON-NLS-1$

	public TTIFUN_OVERSION(boolean _wireCSmatchesOracleCS)
	{
		wireCSmatchesOracleCS = _wireCSmatchesOracleCS;
		TTCCode = OracleNet8Define.TTIFUN;
		FUNCode = OracleNet8Define.FUN_OVERSION;
	}


	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{

		consumer.writeByte((byte)1);                
		consumer.writeB2((short)256);              
		consumer.writeByte((byte)1);                
		consumer.writeByte((byte)1);                
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{

		// The length comes first. When the charsets match, the string is read directly; otherwise
		// it is read as CLR bytes and decoded with the provider's transliterator.
		short RdbmsVersionLength = provider.readB2();

		if (wireCSmatchesOracleCS)
		{
	        RdbmsVersion     = provider.readString(RdbmsVersionLength); 
		}
		else
		{
			UtilTransliterator t = provider.getTransliterator();

			byte[] bytes = provider.readCLR(RdbmsVersionLength);
			RdbmsVersion = t.decode(bytes, 0, bytes.length);
		}

		// The version number follows the string, so the string read must consume exactly its own
		// bytes.
		RetVerNum        = provider.readB4();                                    // Oracle version number
	}


	public String RdbmsVersion;
	public int     RetVerNum;

	private boolean     wireCSmatchesOracleCS; //whether the wire charset matches the Oracle charset

}
