/*
 * Builds a LOB operation request and reads its reply. The request is a header of presence flags
 * and lengths for the locators, charset, amount, null indicator, opcode and SCN array, followed by
 * the data those flags announce. Callers set the public fields between construction and streamOut.
 * streamIn reads back exactly the items whose fields are set, so the fields must not change
 * between the two calls. The layout depends on implConn.oracleServerVersion: at or above
 * 1000000000 the offsets and amount flag move after the SCN header, and the amount is written
 * last.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class TTIFUN_OLOBOPS extends TTIFUNDataPacket
{

	private static String footprint = "$Revision:   1.8.1.1  $"; //$NON-NLS-1$
	// Public Constants for the LOB OPERATION FUNCODE
	public static final int LOB_GETLEN = 0x01; 
	public static final int LOB_READ = 0x02; 
	public static final int LOB_TRIM = 0x20; 
	public static final int LOB_WRITE = 0x40; 
	public static final int LOB_OPEN = 0x100; // open (for convert to temp)
	public static final int LOB_TMPCREATE = 0x110; // create temp
	public static final int LOB_TMPFREE = 0x111; // free temp
	public static final int LOB_CLOSE = 0x200; // close (a previously opened lob)
	public static final int LOB_GETCHUNKSIZE = 0x4000; // Get chunk size
	public static final int LOB_BFILEEXISTS = 0x8000; // BFile exists

	// State Blackboard Field
	public boolean brequestCharset;
	/**
	 * Defaults to true; it controls both sending the amount and streamIn reading an 8-byte amount
	 * back.
	 */
	public boolean brequestLobamt;
	/**
	 * When true, the header asks for a null indicator and streamIn reads 2 bytes into isNull.
	 */
	public boolean brequestIfnull;

	// Variables for the general header.
	// Used for all types of LOB operations.
	public byte[] SourceLobLocator;
	public byte[] DestinationLobLocator; 
	public long SourceOffset;
	public int DestinationOffset;
	public int DestinationLength;
	public int lobops;
	public boolean lobscnl;

	// Optional Items
	public short CharSet;
	public long LobAmt;
	/**
	 * The header declares the entry count, and each entry is later written as a B4.
	 */
	public int lobscnldata[];

	// Return values
	public short isNull = 0;

	private OracleImplConnection implConn = null;

	/**
	 * Leaves both locators null and the amount requested; the caller fills in the remaining public
	 * fields before streamOut.
	 */
	public TTIFUN_OLOBOPS(int opcode, OracleImplConnection implConn)
	{
		TTCCode = OracleNet8Define.TTIFUN;
		FUNCode = OracleNet8Define.FUN_OLOBOPS;

		SourceLobLocator      = null;
		DestinationLobLocator = null;
		SourceOffset          = 0;
		DestinationOffset     = 0;
		DestinationLength     = 0;

		brequestLobamt        = true;
		brequestIfnull        = false;

		lobops                = opcode;

		CharSet               = 0;
		LobAmt                = 0;
		lobscnldata           = null;

		// Reads start at offset 1
		if (lobops == LOB_READ)
		{
			SourceOffset = 1;
		}
		this.implConn = implConn;
	}

	public TTIFUN_OLOBOPS(int opcode,
		byte[] src, OracleImplConnection _implconn)
	{
		this(opcode, _implconn);
		SourceLobLocator = src;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{

		if (SourceLobLocator != null)
		{
			// A non-null but empty locator writes a false flag and length 0, and later contributes
			// no data bytes.
			consumer.writeBoolean(SourceLobLocator.length > 0);

			// Source Locator length
			consumer.writeB4(SourceLobLocator.length);
		}
		else
		{
			consumer.writeByte((byte)0);

			// Source Locator length
			consumer.writeByte((byte)0);
		}

		// destination locator
		if(DestinationLobLocator != null)
		{
			consumer.writeBoolean(DestinationLobLocator.length > 0);

			// Destination Locator length
			consumer.writeB4(DestinationLobLocator.length);
		}
		else
		{
			// Without a destination locator, a nonzero DestinationLength is still declared as the
			// length behind a 0 flag, yet no destination bytes follow and streamIn reads none.
			if(DestinationLength != 0)
			{
				consumer.writeByte((byte)0);

				// Destination Locator length
				consumer.writeB4(DestinationLength);
			}
			else
			{
				consumer.writeByte((byte)0);

				// Destination Locator length
				consumer.writeByte((byte)0);
			}
		}

		// Offsets.
		if(implConn.oracleServerVersion >= 1000000000L)
		{
			consumer.writeByte((byte)0);
			consumer.writeByte((byte)0);
		}
		else
		{
			consumer.writeB8(SourceOffset);
			consumer.writeB4(DestinationOffset);
		}

		// Charset
		consumer.writeBoolean(CharSet != 0);

		if(brequestLobamt && implConn.oracleServerVersion < 1000000000L)
		{
			consumer.writeByte((byte)1);
		}
		else
		{
			consumer.writeByte((byte)0);
		}

		consumer.writeBoolean(brequestIfnull);
		consumer.writeB4(lobops);

		// SCN (Source Change Number)
		if(lobscnldata == null)
		{
			consumer.writeByte((byte)0);
			consumer.writeByte((byte)0);
		}
		else
		{
			consumer.writeBoolean(lobscnldata.length > 0);
			consumer.writeB4(lobscnldata.length);
		}

		// SourceOffset, DestinationOffset, and Amount
		if(implConn.oracleServerVersion >= 1000000000L)
		{
			// Example: version 1002000000 writes an 8-byte source offset, a 4-byte destination
			// offset and the amount flag, then 6 zero bytes; version 1000000000 omits the zeros.
			consumer.writeB8(SourceOffset);
			consumer.writeB4(DestinationOffset);
			consumer.writeBoolean(brequestLobamt);
			if(implConn.oracleServerVersion >= 1002000000L)
			{
				// only for 10.2 and up
				consumer.writeZeros(6);
			}
		}


		// The data section follows the header flags in the same order, so each item here must
		// match what was declared above.
		if(SourceLobLocator != null)
		{
			consumer.writeBytes(SourceLobLocator, 0, SourceLobLocator.length);
		}

		if(DestinationLobLocator != null)
		{
			consumer.writeBytes(DestinationLobLocator, 0, DestinationLobLocator.length);
		}

		if(CharSet != 0)
		{
			consumer.writeB2(CharSet);
		}

		if(brequestLobamt && implConn.oracleServerVersion < 1000000000L)
		{
			consumer.writeB8(LobAmt);
		}

		// SCN (Source Change Number)
		if(lobscnldata != null)
		{
			for(int i = 0; i < lobscnldata.length; i++)
			{
				consumer.writeB4(lobscnldata[i]);
			}
		}

		// On newer servers the amount is the last field, written after the SCN entries.
		if(brequestLobamt && implConn.oracleServerVersion >= 1000000000L)
		{
			consumer.writeB8(LobAmt);
		}
	}


	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{

		// Reads into the caller's locator arrays in place, taking exactly their current lengths.
		if(SourceLobLocator != null)                     
		{
			provider.readBytes(SourceLobLocator, 0, SourceLobLocator.length);
		}

		if(DestinationLobLocator != null)                          
		{
			provider.readBytes(DestinationLobLocator, 0, DestinationLobLocator.length);
		}

		if(CharSet != 0)                                                  
		{
			CharSet = provider.readB2();
		}

		// Reads the amount whenever it was requested, whatever the server version.
		if(brequestLobamt)                                             
		{
			LobAmt = provider.readB8();
		}

		if(brequestIfnull)
		{
			isNull = provider.readB2();
		}
	}
}
