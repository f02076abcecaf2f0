package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.db2base.BaseExceptions;
import com.obvivio.jdbc.db2base.BaseImplConnection;
import com.obvivio.jdbc.db2base.BaseLocalMessages;
import com.obvivio.jdbc.db2base.BaseMessages;
import com.obvivio.jdbc.db2base.BaseWarnings;
import com.obvivio.jdbc.oracle.net8.OracleDataProvider;
import com.obvivio.jdbc.oracle.net8.OracleNet8Communication;
import com.obvivio.jdbc.oracle.net8.OracleNet8Define;
import com.obvivio.jdbc.oracle.net8.OracleNet8NSPTACPacket;
import com.obvivio.jdbc.oracle.net8.OracleNet8NSPTCNPacket;
import com.obvivio.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.obvivio.jdbc.oracle.net8.OracleNet8NSPTRDPacket;
import com.obvivio.jdbc.oracle.net8.OracleNet8NSPTRFPacket;
import com.obvivio.jdbc.oracle.net8.TTIDataPacket;
import com.obvivio.jdbc.oracle.net8.TTIFUN_OLOGOFF;
import com.obvivio.jdbc.oracle.net8.TTIFUN_OOPEN;
import com.obvivio.jdbc.oracle.net8.TTIFUN_OVERSION;
import com.obvivio.jdbc.oracle.net8.TTIOERDataPacket;
import com.obvivio.jdbc.oracle.net8.TTIPRODataPacket;
import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The Net8 connection: opened from the properties host, port, serviceName (and user, which goes
 * into the connect data), it connects (following a Redirect, failing on a Refuse), negotiates
 * the protocol and charsets, asks the server's version and then carries TTC calls through
 * NSPTDAPacket: append the call, sendRequest, receiveReply, then processReply.
 */
public class OracleImplConnection extends BaseImplConnection
{
   private static String footprint = "$Revision:   1.0  $";

   private static final BaseLocalMessages ORACLE_MESSAGES = new BaseLocalMessages(new Object[] {
      7100, "The server refused the connection (user reason %1, system reason %2): %3",
      7101, "The server's reply to the connection request was not understood (packet type %1).",
      7102, "Could not connect to %1:%2: %3",
   });

   public OracleNet8Communication comm;
   public OracleNet8NSPTDAPacket NSPTDAPacket;
   public TTIOERDataPacket gTTIoer;

   public String oracleServerVersionString;
   public long oracleServerVersion;
   public int currentOraCharset;
   public short originalReportedOraNCharset;
   public int byteOrder;
   public int m_maxLOBChunkSize = 32512;
   public boolean japaneseAsUTF8 = false;

   public volatile boolean cancelPending = false;
   public boolean bulkLoadCancelled = false;
   public Object bulkLoadObject;

   private short cursorID = -1;

   public void open(Properties props) throws SQLException
   {
      exceptions = new BaseExceptions(new BaseMessages(ORACLE_MESSAGES), false);
      warnings = new BaseWarnings(exceptions);

      String host = props.getProperty("host", "127.0.0.1");
      int port = Integer.parseInt(props.getProperty("port", "1521"));
      String serviceName = props.getProperty("serviceName", "");
      String user = props.getProperty("user", "");

      // A Redirect names another address; connect again there with the same connect data.
      while (true)
      {
         Socket socket;
         try
         {
            socket = new Socket(host, port);
         }
         catch (IOException e)
         {
            throw exceptions.getException(7102, new String[] {host, String.valueOf(port), e.getMessage()}, "08001");
         }
         comm = new OracleNet8Communication(socket, this, 8192, exceptions, warnings);

         String connString = "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + ")(PORT=" + port
            + "))(CONNECT_DATA=(CID=(PROGRAM=obvivio)(USER=" + user + "))(SERVICE_NAME=" + serviceName + ")))";
         OracleNet8NSPTCNPacket connect = new OracleNet8NSPTCNPacket(comm, connString);
         connect.submitRequest();
         int replyType = connect.getReplyNSPTPacketType();

         if (replyType == OracleNet8Define.NSPTAC)
         {
            OracleNet8NSPTACPacket accept = new OracleNet8NSPTACPacket(comm);
            accept.receiveReply();
            comm.setMaxPacketSize(accept.SDUSize);
            byteOrder = accept.byteOrder;
            break;
         }
         if (replyType == OracleNet8Define.NSPTRD)
         {
            OracleNet8NSPTRDPacket redirect = new OracleNet8NSPTRDPacket(comm);
            redirect.receiveReply();
            comm.close();
            host = addressPart(redirect.conString, "HOST", host);
            port = Integer.parseInt(addressPart(redirect.conString, "PORT", String.valueOf(port)));
            continue;
         }
         if (replyType == OracleNet8Define.NSPTRF)
         {
            OracleNet8NSPTRFPacket refuse = new OracleNet8NSPTRFPacket(comm);
            refuse.receiveReply();
            comm.close();
            String[] args = {String.valueOf(refuse.userReason), String.valueOf(refuse.systemReason),
               refuse.errorString};
            throw exceptions.getException(7100, args, "08004");
         }
         comm.close();
         throw exceptions.getException(7101, new String[] {String.valueOf(replyType)}, "08001");
      }

      NSPTDAPacket = new OracleNet8NSPTDAPacket(comm);
      gTTIoer = new TTIOERDataPacket(this);
      TTIFUN_OVERSION version = new TTIFUN_OVERSION(false);
      try
      {
         negotiate();
         callServer(version);
      }
      catch (SQLException e)
      {
         comm.close();
         throw e;
      }
      oracleServerVersionString = version.RdbmsVersion;
      // The packed number (8 bits major, 4 minor, 8 patch, 4 port, 8 port patch) in the decimal
      // form the packet classes compare with, e.g. 11.2.0.4.0 as 1102000400.
      long v = version.RetVerNum & 0xffffffffL;
      oracleServerVersion = ((v >> 24) & 0xff) * 100000000L + ((v >> 20) & 0xf) * 1000000L
         + ((v >> 12) & 0xff) * 10000L + ((v >> 8) & 0xf) * 100L + (v & 0xff);
   }

   private static String addressPart(String address, String key, String otherwise)
   {
      int start = address.toUpperCase().indexOf("(" + key + "=");
      if (start < 0)
         return otherwise;
      start += key.length() + 2;
      return address.substring(start, address.indexOf(')', start)).trim();
   }

   /**
    * Protocol negotiation: the server's charset and national charset choose the transliterators
    * both directions use.
    */
   private void negotiate() throws SQLException
   {
      TTIPRODataPacket pro = new TTIPRODataPacket();
      NSPTDAPacket.appendTTISubPacket(pro);
      NSPTDAPacket.sendRequest();
      NSPTDAPacket.receiveReply();
      int code = NSPTDAPacket.getNextTTCCode();
      if (code != OracleNet8Define.TTIPRO)
         throw exceptions.getException(7001, new String[] {"TTC code " + code}, "08001");
      NSPTDAPacket.getNextTTISubpacket(pro);

      currentOraCharset = pro.srvCharSet;
      originalReportedOraNCharset = pro.originalReportedOraNCharset;
      comm.transliterator = transliteratorFor(currentOraCharset);
      comm.transliteratorForNationalCharset = transliteratorFor(originalReportedOraNCharset);
      comm.getWriter().setTransliterator(comm.transliterator);
      comm.getWriter().setTransliteratorForNationalCharacterSet(comm.transliteratorForNationalCharset);
   }

   private UtilTransliterator transliteratorFor(int oraCharset) throws SQLException
   {
      String codePage;
      switch (oraCharset)
      {
         case 1:   // US7ASCII
         case 31:  // WE8ISO8859P1
            codePage = "819";
            break;
         case 178: // WE8MSWIN1252
            codePage = "1252";
            break;
         case 871: // UTF8
         case 873: // AL32UTF8
            codePage = "1208";
            break;
         default:
            throw exceptions.getException(7010, new String[] {"charset " + oraCharset}, "08001");
      }
      try
      {
         return UtilTransliterator.GetNewTransliterator(codePage);
      }
      catch (UtilException e)
      {
         throw exceptions.getException(e);
      }
   }

   /**
    * One round trip of a call: sends it, reads the reply, and throws the server's error.
    */
   public void callServer(TTIDataPacket call) throws SQLException
   {
      NSPTDAPacket.appendTTISubPacket(call);
      NSPTDAPacket.sendRequest();
      NSPTDAPacket.receiveReply();
      gTTIoer.retCode = 0;
      processReply(call, gTTIoer);
      if (gTTIoer.retCode != 0)
         throw exceptions.getException(6001, new String[] {gTTIoer.errMsg}, gTTIoer.getSQLState(), gTTIoer.retCode);
   }

   /**
    * Reads the reply's TTC sub-packets: the call's own data (TTIRPA, 8) into call, the error
    * packet (TTIOER, 4) into oer. Returns the code it stopped at: 4 after the error packet, or
    * any other code (e.g. 14 LOB data, 7 row data) left for the caller to read.
    */
   public int processReply(TTIDataPacket call, TTIOERDataPacket oer) throws SQLException
   {
      while (true)
      {
         int code = NSPTDAPacket.getNextTTCCode();
         if (code == OracleNet8Define.TTIRPA)
         {
            if (call != null)
               NSPTDAPacket.getNextTTISubpacket(call);
            continue;
         }
         if (code == OracleNet8Define.TTIOER)
         {
            NSPTDAPacket.getNextTTISubpacket(oer);
            // ORA-01013: the server ended this call on our break; the cancel is done.
            if (oer.retCode == 1013)
               cancelPending = false;
         }
         return code;
      }
   }

   /**
    * The connection's cursor, opened through OOPEN on first use.
    */
   public short getCursorID() throws SQLException
   {
      if (cursorID < 0)
      {
         TTIFUN_OOPEN open = new TTIFUN_OOPEN();
         callServer(open);
         cursorID = open.cid;
      }
      return cursorID;
   }

   /**
    * Cancels the running call: sends a break marker. The server answers with the break/reset
    * marker handshake and ends the call with ORA-01013; if no call was running, it answers with a
    * reset marker, read before the next request goes out (socketActivityPostCancel).
    */
   public void cancel() throws SQLException
   {
      cancelPending = true;
      try
      {
         NSPTDAPacket.SendBreakMarkerPacket();
      }
      catch (UtilException e)
      {
         throw exceptions.getException(e);
      }
   }

   public void socketActivityPostCancel() throws SQLException
   {
      clearWirePostCancel();
      cancelPending = false;
   }

   /**
    * Reads what is left on the wire after a break whose reply was not read: the rest of an old
    * reply, then the server's markers. A break marker (the server broke a running call) is
    * answered with a reset marker written straight to the socket, as a request may be waiting in
    * the writer; after the server's reset marker that call's error packet follows. A break that
    * came when no call was running is answered with a reset marker alone.
    */
   public void clearWirePostCancel() throws SQLException
   {
      try
      {
         OracleDataProvider reader = NSPTDAPacket.reader;
         boolean callBroken = false;
         while (true)
         {
            reader.receivePacket();
            if (reader.getNSPacketType() != OracleNet8Define.NSPTMK || reader.readByte() != 1)
               continue;
            reader.readByte();
            if (reader.readByte() == 1)
            {
               callBroken = true;
               comm.socket.getOutputStream().write(new byte[] {0, 11, 0, 0, OracleNet8Define.NSPTMK, 0, 0, 0, 1, 0, 2});
               continue;
            }
            if (callBroken)
               reader.receivePacket();
            return;
         }
      }
      catch (UtilException e)
      {
         throw exceptions.getException(e);
      }
      catch (IOException e)
      {
         throw exceptions.getException(7005, "08S01");
      }
   }

   public void close() throws SQLException
   {
      if (comm == null)
         return;
      try
      {
         callServer(new TTIFUN_OLOGOFF());
      }
      finally
      {
         comm.close();
         comm = null;
      }
   }

   // direct path
   /**
    * Describes a table through ODNY; null when the server does not know the table (ORA-00942).
    */
   public OracleColumn[] getColumnDescriptionsForTable(String tableName, String columns) throws SQLException
   {
      com.obvivio.jdbc.oracle.net8.TTIFUN_ODNY describe = new com.obvivio.jdbc.oracle.net8.TTIFUN_ODNY(this);
      describe.setTableName(tableName, columns);
      try
      {
         callServer(describe);
      }
      catch (SQLException e)
      {
         if (e.getErrorCode() == 942)
            return null;
         throw e;
      }
      return describe.getColumns();
   }

   // direct path
   public static boolean containsLongsOrLOBs(OracleColumn[] columns)
   {
      for (int i = 0; i < columns.length; i++)
      {
         int type = columns[i].OCINativeType;
         if (type == OracleNet8Define.ORA_LONG || type == OracleNet8Define.ORA_LONG_RAW
            || type == OracleNet8Define.ORA_CLOB || type == OracleNet8Define.ORA_BLOB)
            return true;
      }
      return false;
   }

   // direct path
   /** A parameter-batch load kept open (auto-commit off) until the transaction ends. */
   public OracleImplDDBulkLoad savedBulkLoad;

   // direct path
   public void saveBulkLoadObject(OracleImplDDBulkLoad bulkLoad)
   {
      savedBulkLoad = bulkLoad;
   }
}
