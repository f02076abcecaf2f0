package com.obvivio.jdbc.db2.drda;

import com.obvivio.jdbc.db2.DB2ImplClob;
import com.obvivio.jdbc.db2base.BaseColumn;
import com.obvivio.jdbc.db2base.BaseData;

import java.sql.Types;

/**
 * This class holds the column information for common Access RDB.
 */
public class DRDAColumn extends BaseColumn {

   private static String footprint = "$Revision:   3.8.2.0  $";


   public byte[] longDataBuffer;
   public int longDataBuffLen;
   public int fdocaLen;
   public int fdocaScale;   // number of decimal digits
   public boolean isDoubleByteColumn;
   public int fdocaType;
   public BaseData baseDataObj;
   public DB2ImplClob implClobObj;

   public int lobLength;    // original lob length
   public boolean hasExtendedData = false;
   public boolean readExtendedData = false;


/**
 * Constructs default DRDAColumn object
 */
    public DRDAColumn() {
      super();                  // default public column constructor
    }


/**
 * Constructs DRDAColumn object given a column number
 *
 * @param n  the column number
 */
    public DRDAColumn(int n) {
      super(n);                  // explicit public column constructor
    }


/**
 * Allocates an array of bytes for the long data buffer field
 */
    public void setLongDataBuffer() {
      // Allocates only once. An existing buffer is kept, whatever its size.
      if (longDataBuffer != null)
          return;

      // These values match java.sql.Types codes for variable-length character, binary, CLOB, NCLOB
      // and SQLXML. Any other type gets no buffer.
      switch (type) {
        case Types.LONGNVARCHAR:
        case Types.NVARCHAR:
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.LONGVARCHAR:
        case Types.VARCHAR:
        case Types.CLOB:
        case Types.SQLXML:
        case Types.NCLOB:
            // 32767 is the largest signed 16-bit value.
            longDataBuffer = new byte[32767];
            break;
      }
    }
}
