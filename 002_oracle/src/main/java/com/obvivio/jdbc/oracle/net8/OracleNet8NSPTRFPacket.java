/*
 * Reads a refuse reply from the shared reader into public fields: two reason bytes, then a
 * big-endian 16-bit length, then an error string of that length. submitRequest sends nothing.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class OracleNet8NSPTRFPacket
{
   private static String footprint = "$Revision:   3.2.6.0  $";

   private OracleNet8Communication comm;
   private OracleDataProvider reader;
   private OracleDataConsumer writer;


   public int userReason;
   public int systemReason;
   public String errorString;

   public OracleNet8NSPTRFPacket(OracleNet8Communication comm)
   {
      this.comm = comm;
      reader = this.comm.getReader();
      writer = this.comm.getWriter();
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
         // readByte returns a signed byte, so a reason above 127 is stored as a negative int, for
         // example 200 is stored as -56.
         userReason = reader.readByte();
         systemReason = reader.readByte();
         short len = reader.readInt16BIG();

         errorString = reader.readString(len);
      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
   }
}
