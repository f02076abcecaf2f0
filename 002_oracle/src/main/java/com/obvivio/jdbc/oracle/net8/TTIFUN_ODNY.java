package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleColumn;
import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

/**
 * Describes a table (function ODNY): the request names the table and the columns wanted ("*" for
 * all); the reply is a B2 column count followed by each column as readColumn reads it.
 */
public class TTIFUN_ODNY extends TTIFUNDataPacket
{
   private static String footprint = "$Revision:   1.0  $";

   private OracleImplConnection m_connection;
   private String m_tableName;
   private String m_columnNames;
   private OracleColumn[] m_columns;

   public TTIFUN_ODNY(OracleImplConnection connection)
   {
      TTCCode = OracleNet8Define.TTIFUN;
      FUNCode = OracleNet8Define.FUN_ODNY;
      m_connection = connection;
   }

   public void setTableName(String tableName, String columnNames)
   {
      m_tableName = tableName;
      m_columnNames = columnNames;
   }

   public void streamOut(OracleDataConsumer writer)
      throws UtilException
   {
      writer.writeByte((byte) 1);
      byte[] name = writer.getTransliterator().encode(m_tableName);
      writer.writeCLR(name, 0, name.length);
      name = writer.getTransliterator().encode(m_columnNames);
      writer.writeCLR(name, 0, name.length);
   }

   public void streamIn(OracleDataProvider reader)
      throws UtilException, SQLException
   {
      short count = reader.readB2();
      m_columns = count > 0 ? new OracleColumn[count] : null;
      for (int i = 0; i < count; i++)
         m_columns[i] = readColumn(m_connection, reader);
   }

   /**
    * The table's columns in table order; null when the server returned none.
    */
   public OracleColumn[] getColumns()
   {
      return m_columns;
   }

   /**
    * One column: type B2, maximum length B4, precision B2, scale B2, nullable byte, character
    * set id B2, character set form byte, then the name as CLR.
    */
   public static OracleColumn readColumn(OracleImplConnection connection, OracleDataProvider reader)
      throws UtilException, SQLException
   {
      OracleColumn column = new OracleColumn();
      column.OCINativeType = reader.readB2();
      column.maxLength = reader.readB4();
      column.precision = reader.readB2();
      column.scale = reader.readB2();
      column.nullable = reader.readByte() != 0;
      column.charsetId = reader.readB2();
      column.charsetForm = reader.readByte();
      byte[] name = reader.readCLR(128);
      column.name = reader.getTransliterator().decode(name, 0, name.length);
      column.type = column.OCINativeType;
      return column;
   }
}
