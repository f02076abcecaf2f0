/*
 * Frames outgoing sub-packets into data packets and reads the replies. The caller appends one or
 * more sub-packets; the first append sets the data type and writes two zero flag bytes.
 * sendRequest, or sendRequestNoReply, then sends the packet and resets headerStreamed so the next
 * append opens a new packet. On the reply side, receiveReply consumes two flag bytes, running the
 * marker handshake first if a marker packet arrived. getNextTTCCode and getNextTTISubpacket read
 * the reply stream, and when a read fails with SQLState HY008 they run the same handshake and skip
 * the two flag bytes of the packet that follows.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class OracleNet8NSPTDAPacket
{
   private static String footprint = "$Revision:   3.14.1.1  $";

   protected OracleNet8Communication comm;
   public OracleDataProvider reader;
   public OracleDataConsumer writer;
   /**
    * Stays true from the first append until the next send, so the two-byte header is written once
    * per packet.
    */
   private boolean headerStreamed = false;
   protected int NSPTDAflag1;
   protected int NSPTDAflag2;

   public boolean connectionWasAbortedByServer = false;

   public OracleNet8NSPTDAPacket(OracleNet8Communication comm)
   {
      this(comm, false);
   }

   /**
    * When newReader is true, the reader is an unshared one from getNewReader; the writer is always
    * the shared one.
    */
   public OracleNet8NSPTDAPacket(OracleNet8Communication comm, boolean newReader)
   {
      this.comm = comm;
      headerStreamed = false;

      if (newReader)
      {
         reader = this.comm.getNewReader();
      }
      else
      {
         reader = this.comm.getReader();
      }

      writer = this.comm.getWriter();
   }

   public void appendTTISubPacket(TTIDataPacket subPacket)
      throws SQLException
   {
      try
      {
         if (! headerStreamed)
         {
            comm.setNSPTPacketType(OracleNet8Define.NSPTDA);
            writer.writeZeros(2);
            headerStreamed = true;
         }

         writer.writeByte((byte) subPacket.TTCCode);

         // For TTIFUN and TTISES codes, the sub-packet must be a TTIFUNDataPacket, or the cast
         // throws ClassCastException. Its FUN code and a zero byte come before the body.
         if ((subPacket.TTCCode == OracleNet8Define.TTIFUN) ||
             (subPacket.TTCCode == OracleNet8Define.TTISES))
         {
            writer.writeByte((byte) ((TTIFUNDataPacket) subPacket).FUNCode);
            writer.writeZero();   // Sequence Number...not used
         }

         subPacket.streamOut(writer);
      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
   }

   public void sendRequestNoReply()
      throws SQLException
   {
      try
      {
         // A pending cancel is handled by the connection before anything else goes out on the
         // socket.
         if (comm.implConn.cancelPending)
         {
            comm.implConn.socketActivityPostCancel();
         }
         writer.send();

         headerStreamed = false;
      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
   }

   public void sendRequest()
      throws SQLException
   {
      try
      {
         if (comm.implConn.cancelPending)
         {
            comm.implConn.socketActivityPostCancel();
         }
         else
         {
            // bulkLoadCancelled is checked only when no cancel is pending, and it is cleared after
            // the wire has been cleared.
            if (comm.implConn.bulkLoadCancelled)
            {
               comm.implConn.clearWirePostCancel();
               comm.implConn.bulkLoadCancelled = false;
            }
         }

         writer.send();

         // The flag is reset after a successful send and before the receive, so a failure inside
         // receive still lets the next append start a new header.
         headerStreamed = false;

         reader.receive();

      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
   }

   public void receiveReply() throws SQLException
   {
      try
      {
         // The handshake ends by receiving another packet, so the two flag bytes below are read
         // from that packet rather than from the marker.
         if (reader.getNSPacketType() == OracleNet8Define.NSPTMK)
         {
            this.CheckAndProcessMarkerPacket(writer);
         }

         NSPTDAflag1 = reader.readByte();
         NSPTDAflag2 = reader.readByte();
         // A second flag equal to 64 marks the connection as aborted; any other value clears the
         // mark.
         connectionWasAbortedByServer = (NSPTDAflag2 == 64);
      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
   }

   /**
    * processMarkerPacket decides the path. If it returns 0, one reset is sent and packets are read
    * until a marker yields 1. If it returns 1, one reset is sent. Any other result sends nothing.
    * Every path ends by receiving the next packet.
    */
   public void CheckAndProcessMarkerPacket(OracleDataConsumer writer)
      throws SQLException
   {
      try
      {
         // in case the marker packet handshake requires us to also
         // send a reset marker packet
         int markerType = processMarkerPacket();

         if ( markerType == 0)
         {
            this.SendResetMarkerPacket(writer);

            // Read until we get the Reset Marker packet
            while ( markerType != 1)
            {
                reader.receivePacket();
                markerType = this.processMarkerPacket();
            }
         }
         else if ( markerType == 1)
         {
            this.SendResetMarkerPacket(writer);
         }

         // Read the next TTC packet
         reader.receivePacket();
      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
   }

   private void SendResetMarkerPacket(OracleDataConsumer writer)
      throws UtilException
   {
      writer.setNSPTPacketType(OracleNet8Define.NSPTMK);
      // The third byte, 2, is the shape that processMarkerPacket reports as 1.
      writer.writeByte((byte) 1);
      writer.writeByte((byte) 0);
      writer.writeByte((byte) 2);
      writer.send();
   }


   public void SendBreakMarkerPacket()
      throws UtilException
   {
      writer.setNSPTPacketType(OracleNet8Define.NSPTMK);
      writer.writeByte((byte) 1);
      writer.writeByte((byte) 0);
      writer.writeByte((byte) 1);

      writer.send();
   }

   /**
    * Only sets the data type and writes two flag bytes and the FOB code. Nothing is sent, and
    * headerStreamed is not set.
    */
   public void SendFOBPacket()
      throws SQLException
   {
      try
      {
         writer.setNSPTPacketType(OracleNet8Define.NSPTDA);

         // Data Flags
         writer.writeByte((byte)0);
         writer.writeByte((byte)0);
         // subpacket type
         writer.writeByte((byte)OracleNet8Define.TTIFOB);
      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
   }

   /**
    * Reads a first byte and skips a second. When the first byte is 1, a third byte decides the
    * result: bytes 1,0,2 give 1 and bytes 1,0,1 give 0. Any other first byte is returned as it is,
    * as a signed value.
    */
   private int processMarkerPacket()
      throws UtilException, SQLException
   {
      byte marker = reader.readByte();
      reader.readByte();

      if (marker == 1) {
        // We can receive either a break / reset marker type or a standalone
        // reset marker packet here
        if (reader.readByte() == 2)
          marker = 1;
        else
            marker = 0;
      }
      return marker;
   }

   public int getNextTTCCode()
      throws SQLException
   {
      try
      {
         return reader.readByte();
      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
      catch (SQLException sqlex)
      {
         // On HY008 the handshake runs, the next packet's two flag bytes are skipped, and the read
         // is retried recursively. Any other SQLException is rethrown.
         if (sqlex.getSQLState().equalsIgnoreCase("HY008"))
         {
            CheckAndProcessMarkerPacket(writer);

            try
            {
               reader.readByte();   // Data flag
               reader.readByte();

               return getNextTTCCode();
            }
            catch (UtilException utilex)
            {
               throw comm.exceptions.getException(utilex);
            }
         }
         else
         {
            throw sqlex;
         }
      }
   }

   public void getNextTTISubpacket(TTIDataPacket subPacket)
      throws SQLException
   {
      try
      {
         subPacket.streamIn(reader);
      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
      catch (SQLException sqlex)
      {
         // After the handshake this returns without reading the sub-packet again, so the
         // sub-packet keeps whatever streamIn filled in before the failure.
         if (! sqlex.getSQLState().equalsIgnoreCase("HY008"))
         {
            throw sqlex;
         }
         CheckAndProcessMarkerPacket(writer);
         try
         {
            reader.readByte(); // data flag
            reader.readByte();
         }
         catch (UtilException utilex)
         {
            throw comm.exceptions.getException(utilex);
         }
      }
   }


}
