/*
 * Holds one connection's socket together with a single shared reader and writer. Packet classes
 * get these through getReader and getWriter, so they all work on the same buffers and packet-type
 * state. setMaxPacketSize passes the new size to both the writer and the reader before it stores
 * the size here. getNewReader is the only way to get a reader that is not shared.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.jdbc.db2base.BaseExceptions;
import com.obvivio.jdbc.db2base.BaseWarnings;
import com.obvivio.db2util.UtilTransliterator;

import java.net.Socket;
import java.sql.SQLException;

public class OracleNet8Communication
{
   private static String footprint = "$Revision:   3.17.1.0  $";

   public Socket         socket;
   public OracleImplConnection implConn;
  
   private OracleDataProvider reader;
   private OracleDataConsumer writer;

   public int            m_maxPacketSize;

   public BaseExceptions  exceptions;
   public UtilTransliterator transliterator;
   public UtilTransliterator transliteratorForNationalCharset;

   BaseWarnings warnings;

   public OracleNet8Communication(Socket socket, OracleImplConnection implConn, int maxPacketSize,
                                  BaseExceptions exceptions, BaseWarnings warnings)
      throws SQLException
   {
      this.exceptions = exceptions;
      this.warnings = warnings;
      this.implConn = implConn;
      this.socket = socket;
      m_maxPacketSize = maxPacketSize;
      writer = new OracleDataConsumer(this);
      // The reader takes the connection's japaneseAsUTF8 setting at this point, as does every
      // reader that getNewReader makes later.
      reader = new OracleDataProvider(this, implConn.japaneseAsUTF8);
   }

   public void setMaxPacketSize(int newMaxPacketSize)
   {
      writer.setMaxPacketSize(newMaxPacketSize);
      reader.setMaxPacketSize(newMaxPacketSize);
      m_maxPacketSize = newMaxPacketSize;
   }    
   
   public OracleDataProvider getReader()
   {
      return reader;
   }
   
   /**
    * Each call builds a new reader and does not keep it, so the shared reader returned by
    * getReader is left as it was.
    */
   public OracleDataProvider getNewReader()
   {
      return new OracleDataProvider(this, implConn.japaneseAsUTF8);
   }

   public OracleDataConsumer getWriter()
   {
      return writer;
   }

   /**
    * The type is held by the shared writer and applies to the bytes written after this call.
    */
   public void setNSPTPacketType(int packetType)
   {
      writer.setNSPTPacketType(packetType);
   }

   public void close()
      throws SQLException
   {
      try
      {
         socket.close();
      }
      catch (Exception ex)
      {
         // Any exception from closing the socket becomes error 7001 with SQLState 08001.
         throw exceptions.getException(7001, "08001");
      }
   }

}
