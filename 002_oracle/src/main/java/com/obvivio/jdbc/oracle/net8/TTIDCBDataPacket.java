/*
 * Acts as a TTIFUN sub-packet whose FUN code is the TTIDCB value, and streamOut writes no body.
 * streamIn skips a CLR and a B4 field, then reads a B2 column count. For a positive count, it
 * skips one byte and reads each column through TTIFUN_ODNY.readColumn. It then skips a VCS field
 * and reads the extra fields that depend on the server version.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleColumn;
import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

/**
 * This class represents an Oracle TTC reply sub-packet carrying column descriptions
 */

public class TTIDCBDataPacket extends TTIFUNDataPacket
{
   private static String footprint = "$Revision:   1.6.1.0  $";

   private OracleImplConnection m_connection;
   private OracleColumn[] m_columns;

   public TTIDCBDataPacket(OracleImplConnection connection)
   {
      TTCCode = OracleNet8Define.TTIFUN;
      FUNCode = OracleNet8Define.TTIDCB;

      m_connection = connection;
   }

   /**
    * Read the reply
    */

   public void streamIn(OracleDataProvider reader)
       throws UtilException, SQLException
   {
      reader.skipCLR();
      reader.readB4();

      ColumnsStreamIn(reader);
   }

   public void ColumnsStreamIn(OracleDataProvider reader)
       throws UtilException, SQLException
   {
      // A count of zero or less reads no columns and leaves m_columns as it was, so the array may
      // still be null or may hold an earlier reply's columns.
      short num_columns = reader.readB2();

      if (num_columns > 0)
      {
         m_columns = new OracleColumn[num_columns];
         reader.readByte();

         for (short col = 0; col < num_columns; col++)
         {
            m_columns[col] = TTIFUN_ODNY.readColumn(m_connection, reader);
         }
      }

      reader.skipVCS();

      // Extra fields sent by 10g and later servers
      if (m_connection.oracleServerVersion >= 1000000000L)
      {
         // Two B4 fields are read from 1000000000 up, and two more SB4 fields from 1002000000 up.
         // For example, 1001000000 reads only the two B4 fields.
         reader.readB4();
         reader.readB4();

         if (m_connection.oracleServerVersion >= 1002000000L)
         {
            reader.readSB4();
            reader.readSB4();
         }
      }
   }


   public void streamOut(OracleDataConsumer writer)
       throws UtilException
   {
   }

   /**
    * Return the returning columns
    */
   public OracleColumn[] getColumns()
   {
      // This is null until a reply with a positive column count has been read.
      return m_columns;
   }
}
