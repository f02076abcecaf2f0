/*
 * Sends a direct-path end function for one cursor. Callers set the action and cursor ID before the
 * packet is appended, and the reply body is a single byte, which is discarded.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class TTIFUN_DIRECTPATHFINISH extends TTIFUNDataPacket
{
   private static String footprint = "$Revision:   1.1.1.0  $";

   public final static byte Abort     = 0x0001; /* Abort */
   public final static byte Finish    = 0x0002; /* Finish */
   public final static byte Savepoint = 0x0004; /* Save point */

   short m_cursorID;
   byte  m_action;

   public TTIFUN_DIRECTPATHFINISH()
   {
      TTCCode = OracleNet8Define.TTIFUN;
      FUNCode = OracleNet8Define.FUN_DP_END;
   }

   public void setAction(byte action)
   {
      m_action = action;
   }

   public void setCursorID(short cursorID)
   {
      m_cursorID = cursorID;
   }

   public void streamOut(OracleDataConsumer writer)
       throws UtilException
   {
      // The body is the byte 1, the action byte, the cursor ID as B2, and then the fixed bytes 0,
      // 0, 0, 1.
      writer.writeByte((byte)1); /* Function Data */
      writer.writeByte(m_action);
      writer.writeB2(m_cursorID);

      // Trailing fixed argument bytes
      writer.writeByte((byte)0);
      writer.writeByte((byte)0);
      writer.writeByte((byte)0);
      writer.writeByte((byte)1);
   }

   public void streamIn(OracleDataProvider reader)
       throws UtilException,SQLException
   {
      // The one reply byte is read so the stream stays aligned; its value is not kept.
      reader.readByte();
   }
}
