/*
 * Base type for sub-packets. appendTTISubPacket writes TTCCode before calling streamOut, and
 * streamIn reads a reply body.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public abstract class TTIDataPacket
{
   private static String footprint = "$Revision:   3.14.7.0  $";

   public int TTCCode;

   public abstract void streamOut(OracleDataConsumer writer)
      throws UtilException, SQLException;

   public abstract void streamIn(OracleDataProvider reader)
      throws UtilException, SQLException;
}
