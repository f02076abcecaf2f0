/*
 * Adds FUNCode, which appendTTISubPacket writes after TTCCode for TTIFUN and TTISES packets; here
 * streamOut may throw only UtilException.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public abstract class TTIFUNDataPacket extends TTIDataPacket
{
   private static String footprint = "$Revision:   3.2.6.0  $";

   public int FUNCode;

   public abstract void streamOut(OracleDataConsumer writer)
      throws UtilException;

   public abstract void streamIn(OracleDataProvider reader)
      throws UtilException, SQLException;
}
