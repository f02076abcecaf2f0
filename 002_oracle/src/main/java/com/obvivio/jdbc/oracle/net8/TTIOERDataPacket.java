package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

/**
 * The error sub-packet (TTC code 4) that ends each reply: the cursor id as B2, the current row
 * number as B4, the return code as B4 (0 when the call succeeded) and the message text as CLR.
 */
public class TTIOERDataPacket extends TTIDataPacket
{
   private static String footprint = "$Revision:   1.0  $";

   private OracleImplConnection implConn;
   private short cursorID;
   public int curRowNumber;
   public int retCode;
   public String errMsg;

   public TTIOERDataPacket(OracleImplConnection implConn)
   {
      TTCCode = OracleNet8Define.TTIOER;
      this.implConn = implConn;
   }

   public void streamOut(OracleDataConsumer writer) throws UtilException
   {
   }

   public void streamIn(OracleDataProvider reader) throws UtilException, SQLException
   {
      cursorID = reader.readB2();
      curRowNumber = reader.readB4();
      retCode = reader.readB4();
      byte[] text = reader.readCLR(4000);
      if (text.length == 0)
         errMsg = null;
      else if (reader.getTransliterator() == null)
         errMsg = new String(text, java.nio.charset.StandardCharsets.UTF_8);
      else
         errMsg = reader.getTransliterator().decode(text, 0, text.length);
   }

   public short getCursorID()
   {
      return cursorID;
   }

   /**
    * The SQLState for the server's error number.
    */
   public String getSQLState()
   {
      switch (retCode)
      {
         case 0:
            return "00000";
         case 1:
            return "23000";
         case 942:
            return "42S02";
         case 1013:
            return "HY008";
         case 1403:
            return "02000";
         default:
            return retCode >= 24756 && retCode <= 24780 ? "XA000" : "HY000";
      }
   }
}
