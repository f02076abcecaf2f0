/*
 * Builds a connect request on the shared writer, sends it, and reads the reply into the shared
 * reader. The SDU size comes from the communication's max packet size when the object is
 * constructed, TDU is fixed at 32767, and the ANO flag defaults to 4; setANOFlag can change that
 * flag before submitRequest is called. The reply type can then be read with
 * getReplyNSPTPacketType, and receiveReply does no parsing.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class OracleNet8NSPTCNPacket
{
   private static String footprint = "$Revision:   3.7.1.0  $";

   OracleNet8Communication comm;
   String                  OraConnString;
   OracleDataProvider      reader;
   OracleDataConsumer      writer;
   int                     SDUSize;
   int                     TDUSize;
   int                     ANOFlag;
   /**
    * When this is true, submitRequest writes a fixed alternative header that carries no SDU, TDU
    * or ANO values, and it always places the connect string in that same packet, whatever the
    * string's length.
    */
   public boolean          useKerberosAuthentication = false;

   public OracleNet8NSPTCNPacket(OracleNet8Communication comm, String connString)
   {
      this.comm = comm;
      OraConnString = connString;
      // The size is copied only once, here, so a later setMaxPacketSize call on the communication
      // does not change the value this packet sends.
      SDUSize = this.comm.m_maxPacketSize;
      TDUSize = 32767;
      ANOFlag = 4;
      reader = this.comm.getReader();
      writer = this.comm.getWriter();
   }

   /**
    * The header stores this value as a byte in two places, so only its low 8 bits are sent.
    */
   public void setANOFlag(int newValue)
   {
      ANOFlag = newValue;
   }

   public void submitRequest() throws SQLException
   {
      try
      {
         // The packet type must be set before any bytes are written, because the writer frames the
         // next send with it.
         comm.setNSPTPacketType(OracleNet8Define.NSPTCN);

         if (useKerberosAuthentication)
         {
            writer.writeByte((byte) 1);
            writer.writeByte((byte) 57); // '9'

            writer.writeByte((byte) 1);
            writer.writeByte((byte) 44);
            writer.writeByte((byte) 0);
            writer.writeByte((byte) 0);
            writer.writeByte((byte) 15);
            writer.writeByte((byte) -10);
            writer.writeByte((byte) 127);
            writer.writeByte((byte) -1);
            writer.writeByte((byte) -58);
            writer.writeByte((byte) 14);
            writer.writeByte((byte) 0);
            writer.writeByte((byte) 0);
            writer.writeByte((byte) 1);
            writer.writeByte((byte) 0);
            // This length is a count of characters from String.length(), so it equals a byte count
            // only when each character is written as one byte.
            writer.writeBigEndianInt16(OraConnString.length());
            writer.writeByte((byte) 0);
            writer.writeByte((byte) 58);
            writer.writeByte((byte) 0);

            writer.writeByte((byte) 0);
            writer.writeByte((byte) 2);
            writer.writeByte((byte) 0);
            writer.writeByte((byte) 97); // 'a'
            writer.writeByte((byte) 97); // 'a'
            writer.writeZeros(24);
            writer.writeString(OraConnString);
         }
         else
         {
            int connStringLen = OraConnString.length();

            writer.writeByte((byte) 1); // Version
            writer.writeByte((byte) 52);
            writer.writeByte((byte) 1); // Version compatible
            writer.writeByte((byte) 44); // ',' - Service Options
            writer.writeByte((byte) 0); // Service Options continued
            writer.writeByte((byte) 0);
            // Both sizes are written as big-endian 16-bit values, so only their low 16 bits are
            // sent.
            writer.writeBigEndianInt16(SDUSize); // SDU SIZE
            writer.writeBigEndianInt16(TDUSize); // TDU SIZE

            // Protocol characteristics
            writer.writeByte((byte) 79);
            writer.writeByte((byte) -104);

            writer.writeBigEndianInt16(0);

            writer.writeByte((byte) 0);
            writer.writeByte((byte) 1);
            // The length written here is the connect string's character count, which is the same
            // value that decides below whether the string goes inline.
            writer.writeBigEndianInt16(connStringLen); // Length of
            // connect_data
            writer.writeByte((byte) 0); // Offset of connect_data
            writer.writeByte((byte) 34); // '"'
            writer.writeBigEndianInt32(0);
            // The ANO flag is written twice in a row, each time cast to a byte.
            writer.writeByte((byte) ANOFlag);
            writer.writeByte((byte) ANOFlag);

            // Long connect strings go in a separate data packet
            if (connStringLen <= 229)
            {
               // A string of up to 229 characters follows the header in this same packet. For
               // example, a 200-character string stays here, while a 230-character string takes
               // the else branch.
               writer.writeString(OraConnString);
            }
            else
            {

               // Do the first "send"

               writer.send();

               // The header has already gone out as a connect packet of its own, so the long
               // string follows in a separate data packet that starts fresh on the writer.
               writer.setNSPTPacketType(OracleNet8Define.NSPTDA);
               writer.signalStartOfPacket(false);
               writer.writeString(OraConnString);
            }
         }

         // This sends whatever packet currently holds the string: the connect packet when the
         // string went inline, or the data packet otherwise.
         writer.send();

         // The reply goes into the shared reader, which is where getReplyNSPTPacketType reads its
         // type from.
         reader.receive();
      }
      catch (UtilException utilex)
      {
         throw comm.exceptions.getException(utilex);
      }
   }

   /**
    * The value reflects the most recent packet the shared reader received, so a call made after
    * another exchange would report that exchange's type instead.
    */
   public int getReplyNSPTPacketType() throws SQLException
   {
      return reader.getNSPacketType();
   }

   public void receiveReply() throws SQLException
   {
      // No further processing, the packet header that was checked is
      // sufficient
   }
}
