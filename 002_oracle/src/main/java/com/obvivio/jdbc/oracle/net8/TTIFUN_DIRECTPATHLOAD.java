package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleDataBuffer;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

/**
 * Sends one buffer of rows on a prepared direct-path cursor (function FUN_DP_LOAD). The reply's
 * TTIOER carries the number of rows the server loaded.
 */
public class TTIFUN_DIRECTPATHLOAD extends TTIFUNDataPacket
{
   private static String footprint = "$Revision:   1.0  $";

   private short m_cursorID;
   private short m_streamVersion;
   private OracleDataBuffer m_loadBuffer;

   public TTIFUN_DIRECTPATHLOAD()
   {
      TTCCode = OracleNet8Define.TTIFUN;
      FUNCode = OracleNet8Define.FUN_DP_LOAD;
   }

   public void setCursorID(short cursorID)
   {
      m_cursorID = cursorID;
   }

   public void setDirectPathStreamVersion(short streamVersion)
   {
      m_streamVersion = streamVersion;
   }

   public void setLoadBuffer(OracleDataBuffer loadBuffer)
   {
      m_loadBuffer = loadBuffer;
   }

   /**
    * Function data byte, cursor id B2, stream version B2, row count B4, stream length B4, then
    * the stream's bytes.
    */
   public void streamOut(OracleDataConsumer writer)
      throws UtilException
   {
      int length = m_loadBuffer.getDataLength();
      writer.writeByte((byte) 1);
      writer.writeB2(m_cursorID);
      writer.writeB2(m_streamVersion);
      writer.writeB4(m_loadBuffer.getRowsInBuffer());
      writer.writeB4(length);
      writer.writeBytes(m_loadBuffer, 0, length);
   }

   /**
    * The reply has no body of its own.
    */
   public void streamIn(OracleDataProvider reader)
      throws UtilException, SQLException
   {
   }
}
