/*
 * Carries out the protocol exchange. It sends a fixed list of client version bytes and a
 * null-terminated client string. It then parses the server's version byte, description string,
 * charset and flags, and skips a list of charset elements. From a length-prefixed compile-id block
 * it extracts the national charset id. For server version 6 and later it also consumes two more
 * length-prefixed strings to keep the stream aligned.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class TTIPRODataPacket extends TTIDataPacket
{

	private static String footprint = "$Revision:   3.8.1.0  $"; //$NON-NLS-1$

	public TTIPRODataPacket()
	{
		TTCCode = OracleNet8Define.TTIPRO;
	}

	/**
	 * Sent as raw bytes with no length prefix, immediately followed by the string below.
	 */
	private byte proCliVerTTC9[] = {
		            6,5,4,3,2,1,0
	            };
	/* "Java_TTC-8.2.0\0" */
	private byte proCliStrTTC9[] = {0x4a, 0x61, 0x76,
		                               0x61, 0x5f, 0x54,
		                               0x54, 0x43, 0x2d,
		                               0x38, 0x2e, 0x32, '.', '0',
		                               0x00};

	// Values returned from Server in the Response
	public int                proSrvVer;
	public String             proSrvStr;
	public int                srvCharSet;
	public int                srvFlags;
	public int                noCharSetElems;
	public byte[]             charSetElems;

	// Original NCharset value reported by the server.
	public short       originalReportedOraNCharset = 0;

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		consumer.writeBytes(proCliVerTTC9, 0, proCliVerTTC9.length);
		consumer.writeBytes(proCliStrTTC9, 0, proCliStrTTC9.length);
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
		proSrvVer = provider.readByte();
		provider.readByte();                    // unused

		// read the null terminated server description string
		proSrvStr = readNullTerminatedString(provider);

		// Little-endian, unlike the big-endian lengths read later in this method.
		srvCharSet     = provider.readInt16Little();
		srvFlags       = provider.readByte();

		noCharSetElems = provider.readInt16Little();

		// Each element is one byte plus a 4-byte little-endian value, and both are discarded.
		for (int i = 0; i < noCharSetElems; i++)
		{

			provider.readByte();
			provider.readInt32Little();

		}
		// A big-endian 2-byte length; for example, bytes 0x01 and 0x20 give 288, and the 100-byte
		// buffer is only replaced when the length exceeds it.
		int        srvCompLogLen = 256*(provider.readByte() & 0xFF) + (provider.readByte() & 0xFF);
		byte[]     srvcompileid  = bufferFor(new byte[100], srvCompLogLen);

		provider.readBytes(srvcompileid, 0, srvCompLogLen);
		// The national charset id follows the compile time and run time
		// capability strings, whose lengths are at offsets 5 and 6.
		int offsetof_opt_namelen = srvcompileid[5] + srvcompileid[6] + 9;
		// Example: bytes 5 and 6 holding 10 and 12 give offset 31, so the charset comes from bytes
		// 31 and 32; an offset that is negative or lacks room for two bytes raises SQLException.
		if (offsetof_opt_namelen < 0 || offsetof_opt_namelen + 1 >= srvcompileid.length)
		{
			throw new SQLException("Invalid national charset offset in protocol response"); //$NON-NLS-1$
		}
		// Combined big-endian; for example, 0x07 and 0xD0 give 2000.
		originalReportedOraNCharset = (short)
			(((srvcompileid[ offsetof_opt_namelen ] & 0xFF) << 8) +
			(srvcompileid[ offsetof_opt_namelen + 1 ] & 0xFF));

		// Only sent by TTC version 6 and later. Read it to keep the protocol in sync
		if (proSrvVer >= 6)
		{
			// The compile-time and run-time strings are read into the reused buffer only to
			// advance the stream, and their contents are not kept.
			int compileTimeLen = provider.readByte();
			srvcompileid = bufferFor(srvcompileid, compileTimeLen);
			provider.readBytes(srvcompileid, 0, compileTimeLen);
			int runTimeLen = provider.readByte();
			srvcompileid = bufferFor(srvcompileid, runTimeLen);
			provider.readBytes(srvcompileid, 0, runTimeLen);
		}
	}

	/**
	 * Reuses buf when it is long enough and otherwise allocates exactly len bytes; a negative
	 * length becomes a SQLException instead of a failed array allocation.
	 */
	private static byte[] bufferFor(byte[] buf, int len) throws SQLException
	{
		if (len < 0)
		{
			throw new SQLException("Invalid length in protocol response"); //$NON-NLS-1$
		}
		return len <= buf.length ? buf : new byte[len];
	}


	/**
	 * Maps each byte to a char in the range 0 to 255 and stops at the first 0 byte, which is
	 * consumed but not appended.
	 */
	private String readNullTerminatedString(OracleDataProvider provider) throws UtilException, SQLException
	{
		StringBuffer buf = new StringBuffer(40);

		short temp = (short)(provider.readByte() & 0xff);

		while (temp != 0)
		{
			buf.append((char)temp);
			temp = (short)(provider.readByte() & 0xff);
		}
		return buf.toString();
	}
}
