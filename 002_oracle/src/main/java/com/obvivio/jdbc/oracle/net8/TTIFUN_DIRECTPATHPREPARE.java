package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleColumn;
import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

/**
 * Opens a direct-path load (function FUN_DP_PREPARE) on a table for the given columns, in the
 * order their values will be in the stream. The reply holds the cursor id, the stream version the
 * server takes and the column block of a TTIDCB sub-packet, describing the load columns.
 */
public class TTIFUN_DIRECTPATHPREPARE extends TTIFUNDataPacket
{
   private static String footprint = "$Revision:   1.0  $";

   private OracleImplConnection m_connection;
   private String m_schemaName;
   private String m_tableName;
   private OracleColumn[] m_mappedColumns;
   private short m_cursorID;
   private short m_streamVersion = 300;
   private OracleColumn[] m_loadColumns;

   public TTIFUN_DIRECTPATHPREPARE(OracleImplConnection connection)
   {
      TTCCode = OracleNet8Define.TTIFUN;
      FUNCode = OracleNet8Define.FUN_DP_PREPARE;
      m_connection = connection;
   }

   public void setTableName(String schemaName, String tableName)
   {
      m_schemaName = schemaName;
      m_tableName = tableName;
   }

   public void setMappedColumns(OracleColumn[] mappedColumns)
   {
      m_mappedColumns = mappedColumns;
   }

   /**
    * Function data byte, schema and table as CLR (an empty schema is a 0 length), the stream
    * version wanted as B2, the column count as B2 and each column name as CLR.
    */
   public void streamOut(OracleDataConsumer writer)
      throws UtilException
   {
      writer.writeByte((byte) 1);
      writeName(writer, m_schemaName);
      writeName(writer, m_tableName);
      writer.writeB2(m_streamVersion);
      writer.writeB2((short) m_mappedColumns.length);
      for (int i = 0; i < m_mappedColumns.length; i++)
         writeName(writer, m_mappedColumns[i].name);
   }

   private void writeName(OracleDataConsumer writer, String name)
      throws UtilException
   {
      if (name == null)
      {
         writer.writeZero();
         return;
      }
      byte[] bytes = writer.getTransliterator().encode(name);
      writer.writeCLR(bytes, 0, bytes.length);
   }

   public void streamIn(OracleDataProvider reader)
      throws UtilException, SQLException
   {
      m_cursorID = reader.readB2();
      m_streamVersion = reader.readB2();
      TTIDCBDataPacket dcb = new TTIDCBDataPacket(m_connection);
      dcb.streamIn(reader);
      m_loadColumns = dcb.getColumns();
   }

   public short getCursorID()
   {
      return m_cursorID;
   }

   public short getDirectPathStreamVersion()
   {
      return m_streamVersion;
   }

   /**
    * The columns as the server will load them; the requested ones if the reply had none.
    */
   public OracleColumn[] getLoadColumns()
   {
      return m_loadColumns != null ? m_loadColumns : m_mappedColumns;
   }
}
