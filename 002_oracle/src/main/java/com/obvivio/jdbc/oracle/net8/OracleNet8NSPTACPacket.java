/*
 * Parses an accept reply from the packet the shared reader holds at the time of the call: seven
 * big-endian 16-bit fields, then two flag bytes, then any trailing data, which it skips.
 * submitRequest sends nothing, so the reply must already have been received by some other
 * exchange.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class OracleNet8NSPTACPacket
{
   private static String footprint = "$Revision:   3.5.1.1  $";

   private OracleNet8Communication comm;
   private OracleDataProvider reader;
   public short version;
   public short options;
   public int   SDUSize;
   public int   TDUSize;
   public int   byteOrder;
   public int   dataLen;
   public int   dataOffset;
   public byte  flags1;
   public byte  flags2;

   public OracleNet8NSPTACPacket(OracleNet8Communication comm)
   {
      this.comm = comm;
      reader = this.comm.getReader();
   }


   public void submitRequest()
      throws SQLException
   {
   }

   public void receiveReply()
      throws SQLException
   {
      try
      {
         version = reader.readInt16BIG();
         options = reader.readInt16BIG();
         // SDUSize and TDUSize are ints, but they are filled from signed 16-bit reads, so any wire
         // value above 32767 is stored as a negative number.
         SDUSize = reader.readInt16BIG();
         TDUSize = reader.readInt16BIG();
         byteOrder = reader.readInt16BIG();
         dataLen = reader.readInt16BIG();
         dataOffset = reader.readInt16BIG();
         flags1 = reader.readByte();
         flags2 = reader.readByte();
         // dataLen is skipped only when it is positive, so zero or a negative length skips
         // nothing.
         if (dataLen > 0)
         {
            reader.skipBytes(dataLen);
         }
      }
      catch (UtilException utilex)
      {
         // Read failures from the reader come back to the caller as an SQLException.
         throw comm.exceptions.getException(utilex);
      }
   }
}
