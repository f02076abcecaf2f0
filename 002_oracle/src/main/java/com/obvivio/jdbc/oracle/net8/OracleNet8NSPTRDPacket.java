/*
 * Reads a redirect reply from the shared reader: a big-endian 16-bit length, then that many units
 * of text into conString. submitRequest sends nothing, so the reply must already be in the reader.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class OracleNet8NSPTRDPacket
{
   private static String footprint = "$Revision:   3.1.8.0  $";

   private OracleNet8Communication comm;
   private OracleDataProvider reader;
   private OracleDataConsumer writer;

   public String conString;

   public OracleNet8NSPTRDPacket(OracleNet8Communication comm)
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
         // The length is a signed 16-bit value and is passed on unchanged to readString.
         short len = reader.readInt16BIG();
         conString = reader.readString(len);
      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
   }
}
