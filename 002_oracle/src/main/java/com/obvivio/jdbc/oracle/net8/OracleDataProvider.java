package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * Reads incoming packets: the reading twin of OracleDataConsumer. A packet is an 8-byte header
 * (big-endian length, checksum, type, flags, header checksum) and its body. receive and
 * receivePacket load one packet and leave the position right after the header, so a Data
 * packet's two flag bytes are read by the caller. When a read runs past the end of a packet the
 * next one is loaded: a Data packet's flag bytes are then skipped, and a Marker packet means the
 * server broke off the reply, reported as SQLException with SQLState HY008 with the marker
 * packet loaded for OracleNet8NSPTDAPacket's handshake.
 */
public class OracleDataProvider
{
   private static String footprint = "$Revision:   1.0  $";

   private OracleNet8Communication comm;
   private InputStream socketInputStream;

   private byte[] packet;
   private int packetLength;
   private int position;
   private int NSPacketType;
   private int m_maxPacketSize;

   public OracleDataProvider(OracleNet8Communication comm, boolean japaneseAsUTF8)
   {
      this.comm = comm;
      try
      {
         socketInputStream = comm.socket.getInputStream();
      }
      catch (IOException ioe)
      {
      }
      m_maxPacketSize = comm.m_maxPacketSize;
      packet = new byte[m_maxPacketSize];
   }

   /**
    * Only sizes the buffer; a longer packet still gets read into a larger one.
    */
   public void setMaxPacketSize(int maxPacketSize)
   {
      if (maxPacketSize > packet.length)
         packet = new byte[maxPacketSize];
      m_maxPacketSize = maxPacketSize;
   }

   public UtilTransliterator getTransliterator()
   {
      return comm.transliterator;
   }

   public int getNSPacketType()
   {
      return NSPacketType;
   }

   /**
    * Waits for the first packet of a reply.
    */
   public void receive() throws UtilException
   {
      receivePacket();
   }

   public void receivePacket() throws UtilException
   {
      readFully(0, 8);
      packetLength = ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
      NSPacketType = packet[4] & 0xff;
      if (packetLength < 8)
         throw new UtilException(1020);
      if (packetLength > packet.length)
      {
         byte[] larger = new byte[packetLength];
         System.arraycopy(packet, 0, larger, 0, 8);
         packet = larger;
      }
      readFully(8, packetLength - 8);
      position = 8;
   }

   private void readFully(int offset, int length) throws UtilException
   {
      try
      {
         while (length > 0)
         {
            int n = socketInputStream.read(packet, offset, length);
            if (n < 0)
               throw new UtilException(1020);
            offset += n;
            length -= n;
         }
      }
      catch (InterruptedIOException ie)
      {
         throw new UtilException(1018, UtilException.getLocalizedReason(1033, (String) null));
      }
      catch (IOException e)
      {
         throw new UtilException(1018, e.getMessage());
      }
   }

   /**
    * Loads the next packet of the reply once the current one is used up.
    */
   private void ensureData() throws UtilException, SQLException
   {
      while (position >= packetLength)
      {
         receivePacket();
         if (NSPacketType == OracleNet8Define.NSPTMK)
            throw comm.exceptions.getException(6078, "HY008");
         if (NSPacketType == OracleNet8Define.NSPTDA)
            position += 2; // data flags
      }
   }

   public byte readByte() throws UtilException, SQLException
   {
      ensureData();
      return packet[position++];
   }

   private int readUB1() throws UtilException, SQLException
   {
      return readByte() & 0xff;
   }

   public void readBytes(byte[] buffer, int offset, int length) throws UtilException, SQLException
   {
      while (length > 0)
      {
         ensureData();
         int n = Math.min(length, packetLength - position);
         System.arraycopy(packet, position, buffer, offset, n);
         position += n;
         offset += n;
         length -= n;
      }
   }

   public void skipBytes(int length) throws UtilException, SQLException
   {
      while (length > 0)
      {
         ensureData();
         int n = Math.min(length, packetLength - position);
         position += n;
         length -= n;
      }
   }

   public short readInt16BIG() throws UtilException, SQLException
   {
      return (short) ((readUB1() << 8) | readUB1());
   }

   public int readInt16Little() throws UtilException, SQLException
   {
      return readUB1() | (readUB1() << 8);
   }

   public int readInt32Little() throws UtilException, SQLException
   {
      return readUB1() | (readUB1() << 8) | (readUB1() << 16) | (readUB1() << 24);
   }

   /**
    * The variable-length form: a count byte, then that many big-endian bytes; a count with the
    * high bit set marks a negative value (written by the server only).
    */
   private long readVariableLength() throws UtilException, SQLException
   {
      int count = readUB1();
      boolean negative = (count & 0x80) != 0;
      count &= 0x7f;
      long value = 0;
      for (int i = 0; i < count; i++)
         value = (value << 8) | readUB1();
      return negative ? -value : value;
   }

   public short readB2() throws UtilException, SQLException
   {
      return (short) readVariableLength();
   }

   public int readB4() throws UtilException, SQLException
   {
      return (int) readVariableLength();
   }

   public int readSB4() throws UtilException, SQLException
   {
      return (int) readVariableLength();
   }

   public long readB8() throws UtilException, SQLException
   {
      return readVariableLength();
   }

   /**
    * A CLR value: a length byte and the data, or 0xFE and chunks each led by its length up to a 0
    * length. 0 and 0xFF (null) give an empty array. maxLength is what the caller expects at most.
    */
   public byte[] readCLR(int maxLength) throws UtilException, SQLException
   {
      int length = readUB1();
      if (length == 0 || length == 0xff)
         return new byte[0];
      if (length != 0xfe)
      {
         byte[] value = new byte[length];
         readBytes(value, 0, length);
         return value;
      }
      java.io.ByteArrayOutputStream chunks = new java.io.ByteArrayOutputStream();
      byte[] chunk = new byte[255];
      while ((length = readUB1()) != 0)
      {
         readBytes(chunk, 0, length);
         chunks.write(chunk, 0, length);
      }
      return chunks.toByteArray();
   }

   public byte[] readCLR(short maxLength) throws UtilException, SQLException
   {
      return readCLR((int) maxLength);
   }

   public void skipCLR() throws UtilException, SQLException
   {
      readCLR(0);
   }

   /**
    * A VCS value: its length as B4, then the value as CLR when the length is not 0.
    */
   public void skipVCS() throws UtilException, SQLException
   {
      if (readB4() > 0)
         skipCLR();
   }

   /**
    * Reads length bytes as Cp1252 text, the twin of OracleDataConsumer.writeString.
    */
   public String readString(short length) throws UtilException, SQLException
   {
      byte[] bytes = new byte[length < 0 ? 0 : length];
      readBytes(bytes, 0, bytes.length);
      try
      {
         return new String(bytes, "Cp1252");
      }
      catch (UnsupportedEncodingException uee)
      {
         return new String(bytes);
      }
   }
}
