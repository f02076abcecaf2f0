/*
 * Builds the request streams for binding a package: a begin-bind command, one statement command
 * per SQL statement with its text and optional parameter descriptors, an end-bind command and a
 * drop-package command; it also reads the reply code points for them. Each command goes through
 * the shared writer in the same way: a packet header, a command code point and length-prefixed
 * fields, and then the code-point and packet lengths are filled in. A package token built in the
 * constructor carries database, collection, package name and section into every command. The
 * server's SQLAM level, OS and type, read from the communication object, decide which optional
 * fields are written.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.BaseParameter;
import com.obvivio.jdbc.db2base.BaseParameters;
import com.obvivio.jdbc.db2base.BaseWarnings;

import java.sql.SQLException;
import java.sql.Types;

/**
 * This class builds requests for binding a package.
 */

public class DRDABindRequest extends DRDARequest {

   private static String footprint = "$Revision:   3.16.3.1  $";

   // Instance variables for bind package messages.

   protected String packageName = null;
   protected String collectionId;
   protected String isolationLevel;
   protected String defaultQualifier;
   protected String packageOwner;
   protected String packageVersion;
   protected int dynamicSections;
   protected boolean replace;

   /**
    * Shared by all write methods; writeBNDSQLSTT changes its section number before each statement
    * is written.
    */
   protected DRDAPkgNamCsn packageConsistencyToken; // package name and consistency token
   /**
    * Set by writeBNDSQLSTT and read by writeSQLSTTVRB, which has no parameter of its own.
    */
   public BaseParameters parameterDescriptions;


/**
 * Constructs a DRDABindRequest object
 */

   public DRDABindRequest(DB2ImplConnection implConn,
                          DRDACommunication comm,
                          DRDAByteOrderedDataReader reader,
                          DRDAByteOrderedDataWriter writer,
                          String pkgID,
                          String collId,
                          String isolevel,
                          String qualifier,
                          String owner,
                          String pkgVers,
                          boolean replace)
   {
      super(implConn, comm, reader, writer);

      this.collectionId = collId;
      this.isolationLevel = isolevel;
      this.defaultQualifier = qualifier;
      this.packageOwner = owner;
      this.packageVersion = pkgVers;
      this.replace = replace;

      // The packageName field is still null here, so the token gets a name only through
      // setPackageName.
      packageConsistencyToken = new DRDAPkgNamCsn(implConn.databaseName, collectionId, packageName, 1, null);

   }


/*
 * Sets the name of this package and the package name of its token.
 *
 *  @param packageName  the name of this package.
 */

   public void setPackageName(String packageName)
   {
      this.packageName = packageName;
      // Both the field and the token are updated, so the name written by every command matches.
      this.packageConsistencyToken.setPackageName(packageName);
   }


/*
 * Sets whether to replace this package if it already exists.
 *
 * @param replace  true if this package should replace any existing package.
 */

   public void setReplace(boolean replace)
   {
      this.replace = replace;
   }


/*
 * Sets the isolation level for this package.
 *
 * @param level  isolation level.
 */

   public void setIsoLvl(String level)
   {
      this.isolationLevel = level;
   }


/**
 * Builds a BGNBND command.
 */

   public void writeBGNBND() throws UtilException {
      int packetPosition = writer.writePacketHeader((short) 1, (short) 0x0000, 1);
      // The returned position is later passed to writeCodePointLength, so every field of this
      // command must be written between the two calls; packetPosition pairs with writePacketLength
      // in the same way.
      int codePointPosition = writer.writeCodePoint((short) 8194);
      // Field length 22 is the 2-byte length, the 2-byte code point and the 18-byte database name
      // padded with 0x40.
      writer.writeInt16(22);
      writer.writeInt16(8464);
      writer.writeFixedLengthEncodedString(implConn.databaseName,
                                           comm.defaultCCSIDTransliterator,
                                           18,
                                           (byte)0x40);  // pad to 18 bytes
      writer.writePKGNAMCT(packageConsistencyToken);


      // The version field is sent only when the SQLAM level is at least 6 and the server OS is 3.
      if (comm.SQLAMLevel >= 6 && comm.serverOS == 3) {
         int str_pos;
         str_pos = writer.writeCodePoint((short) 4420);
         writer.writeString(packageVersion);
         writer.writeCodePointLength(str_pos);


         // A replacing bind writes the version a second time, under a different code point.
         if (replace) {
            str_pos = writer.writeCodePoint((short) 8493);
            writer.writeString(packageVersion);
            writer.writeCodePointLength(str_pos);
         }

      }


      // Each group of three shorts is one 6-byte field: length 6, code point and a 2-byte value.
      writer.writeInt16(6);
      writer.writeInt16(8475);
      writer.writeInt16(9244);

      writer.writeInt16(6);
      writer.writeInt16(8477);
      writer.writeInt16(9250);

      writer.writeInt16(6);
      writer.writeInt16(8496);
      writer.writeInt16(9274);

      // Skipped when the server OS is 8 or the server type is 9.
      if ((comm.serverOS != 8) &&
          (comm.serverType != 9)) {
         writer.writeInt16(6);
         writer.writeInt16(8454);
         writer.writeInt16(31);
      }

      // Omitted when the qualifier is null; otherwise it uses the same 22-byte padded layout as
      // the database name.
      if (defaultQualifier != null) {
        writer.writeInt16(22);
        writer.writeInt16(8488);
        writer.writeFixedLengthEncodedString(defaultQualifier,
                                             comm.defaultCCSIDTransliterator,
                                             18,
                                             (byte)0x40);        //pad to 18
      }

      writer.writeInt16(6);
      writer.writeInt16(8495);
      writer.writeInt16(1);

      writer.writeInt16(6);
      writer.writeInt16(8478);
      writer.writeInt16(9253);
      int iso;

      // map the isolation level letter to its DRDA value
      if (isolationLevel.equalsIgnoreCase("U")) {
         // Matching ignores case, so "c" and "C" both give 9282.
         iso = 9281;
      } else if (isolationLevel.equalsIgnoreCase("C")) {
         iso = 9282;
      } else if (isolationLevel.equalsIgnoreCase("R")) {
         iso = 9283;
      } else if (isolationLevel.equalsIgnoreCase("S")) {
         iso = 9284;
      } else if (isolationLevel.equalsIgnoreCase("N")) {
         iso = 9285;
      } else {
        // Any other level aborts the command with UtilException 7072, which carries the given
        // value.
        String[] args = new String[1];
        args[0] = isolationLevel;
        throw new UtilException(7072, args);
      }

      writer.writeInt16(6);
      writer.writeInt16(8484);
      writer.writeInt16(iso);

      writer.writeInt16(6);
      writer.writeInt16(8476);
      // The replace flag chooses between the two values of this 6-byte field.
      if (replace) {
        writer.writeInt16(9247);
      } else {
        writer.writeInt16(9248);
      }

      // The owner field is variable-length and is omitted when the owner is null.
      if (packageOwner != null) {
        int str_pos = writer.writeCodePoint((short) 8497);
        writer.writeString(packageOwner);
        writer.writeCodePointLength(str_pos);
      }

      writer.writeInt16(6);
      writer.writeInt16(8498);
      writer.writeInt16(9239);

      writer.writeInt16(6);
      writer.writeInt16(8482);
      writer.writeInt16(9257);

      writer.writeInt16(6);
      writer.writeInt16(8483);
      writer.writeInt16(9262);

      // A 5-byte field: 2-byte length, code point and a one-byte value, sent only at SQLAM level 7
      // or above to servers whose OS is not 3.
      if (comm.SQLAMLevel >= 7 && comm.serverOS != 3) {
         writer.writeInt16(5);
         writer.writeInt16(8551);
         writer.writeInt8(243);
      }

      // The code point is closed before the packet, because the packet encloses it.
      writer.writeCodePointLength(codePointPosition);
      writer.writePacketLength(packetPosition);
   }


/**
 * Builds a BNDSQLSTT command followed by the SQL statement and,
 * if present, the parameter descriptions.
 */

   public void writeBNDSQLSTT(String sql, int sectionNbr, BaseParameters parms) throws UtilException, SQLException {
      // Kept so that writeSQLSTTVRB can read the descriptors when parms is not null.
      parameterDescriptions = parms;    // parameters needed for sqlvrb

      int packetPosition, codePointPosition;
      packetPosition = writer.writePacketHeader((short) 1, (short) 0x0050, 1);
      codePointPosition = writer.writeCodePoint((short) 8196);

      writer.writeInt16(22);
      writer.writeInt16(8464);
      writer.writeFixedLengthEncodedString(implConn.databaseName,
                                           comm.defaultCCSIDTransliterator,
                                           18,
                                           (byte)0x40);  // pad to 18 bytes
      // The section must be set before writePKGNAMCSN so that the token written carries it.
      packageConsistencyToken.setSectionNumber(sectionNbr);
      writer.writePKGNAMCSN(packageConsistencyToken);

        // Length 8 is the 4-byte prefix plus the 4-byte section number.
        writer.writeInt16(8);
        writer.writeInt16(8471);
        writer.writeInt32(sectionNbr);

        if (comm.SQLAMLevel >= 7) {
          writer.writeInt16(6);
          writer.writeInt16(8486);
          writer.writeInt16(9270);
        }


      writer.writeCodePointLength(codePointPosition);
      writer.writePacketLength(packetPosition);


      int execCodePointPosition;
      int execpacketPosition;
      int crroffset;

      crroffset = 0;
      // The chain flag is 3, or 4 when data encryption is on; in that case the packet length is
      // written by writeEncryptedPacketLength.
      int chainFlag = 3;

      if (comm.encryptData) {
        chainFlag = 4;
      }

      // Only the second header argument depends on whether parameter descriptors will follow.
      if (parms != null) {
          execpacketPosition = writer.writePacketHeader((short)chainFlag, (short) 0x0050, 1);
      } else {
          execpacketPosition = writer.writePacketHeader((short)chainFlag, (short) 0x0000, 1);
      }
      execCodePointPosition = writer.writeCodePoint((short) 9236);

      // Above SQLAM level 6 the statement text is preceded by the bytes 255 and 0; at both levels
      // it is written with a 32-bit length.
      if (comm.SQLAMLevel > 6) {
          writer.writeInt8(255);
          writer.writeInt8(0);
          writer.writeEncodedStringWithLength32(sql, comm.SingleByteClientTransliterator);
      } else {
          writer.writeEncodedStringWithLength32(sql, comm.SingleByteClientTransliterator);
      }
      writer.writeCodePointLength(execCodePointPosition);
      if (comm.encryptData) {
          writer.writeEncryptedPacketLength(execpacketPosition);
      }
      else
          writer.writePacketLength(execpacketPosition);

/**
  * Parameter descriptors are sent after the sql statement.
  *
  */

      if (parms != null) {
        // The descriptor packet goes out only when parms is not null, so writeSQLSTTVRB always
        // sees the descriptors stored above.
        execpacketPosition = writer.writePacketHeader((short) 3, (short) 0x0000, 1);
        execCodePointPosition = writer.writeCodePoint((short) 9241);
        writeSQLSTTVRB();
        writer.writeCodePointLength(execCodePointPosition);
        writer.writePacketLength(execpacketPosition);
      }
   }


/**
 * Builds an ENDBND command.
 */

   public void writeENDBND(int option) throws UtilException {
      // The caller's option is sent as a 2-byte value in a 6-byte field after the database name
      // and package token.
      int packetPosition = writer.writePacketHeader((short) 1, (short) 0x0000, 1);
      int codePointPosition  = writer.writeCodePoint((short) 8201);
      writer.writeInt16(22);
      writer.writeInt16(8464);
      writer.writeFixedLengthEncodedString(implConn.databaseName, comm.defaultCCSIDTransliterator, 18, (byte)0x40);  // pad to 18 bytes
      writer.writePKGNAMCT(packageConsistencyToken);
      writer.writeInt16(6);
      writer.writeInt16(8487);
      writer.writeInt16(option);
      writer.writeCodePointLength(codePointPosition);
      writer.writePacketLength(packetPosition);
    }


/*
 * Builds a DRPPKG command.
 */
   public void writeDRPPKG() throws UtilException {
      int packetPosition = writer.writePacketHeader((short) 1, (short) 0x0000, 1);
      int codePointPosition = writer.writeCodePoint((short) 8199);

      int strPos;
      writer.writeInt16(22);
      writer.writeInt16(8464);
      writer.writeFixedLengthEncodedString(implConn.databaseName, comm.defaultCCSIDTransliterator, 18, (byte)0x40);  // pad to 18 bytes

      // Only the package name part of the token is written; unlike in writeBGNBND, the version
      // field here does not depend on the server level or OS.
      writer.writePKGNAM(packageConsistencyToken);

      strPos = writer.writeCodePoint((short) 4420);
      writer.writeString(packageVersion);
      writer.writeCodePointLength(strPos);

      writer.writeCodePointLength(codePointPosition);
      writer.writePacketLength(packetPosition);
   }


   /**
    * Returns true once a code point is consumed; code points not listed are passed to the
    * superclass, and a UtilException is turned into an SQLException.
    */
   public boolean processCodePoint (int cpLength, int codePoint, BaseWarnings warnings) throws SQLException {
      try
      {
         switch (codePoint)
         {
         case 47:
         case 53:
            // cpLength includes the 4-byte length and code-point prefix, so only the remaining
            // bytes are skipped.
            reader.readAndDiscardBytes(cpLength - 4);
            return true;

         case 8710:
            // The exception is only recorded here and processing continues; nothing is thrown at
            // this point.
            exception = comm.exceptions.getException(7041);
            return true;

         // Accepted without reading any bytes.
         case 8712:
         case 8728:
            return true;

         case 8713:
            exception = comm.exceptions.getException(7039);
            return true;

         default:
            return super.processCodePoint(cpLength, codePoint, warnings);
         }
      }
      catch(UtilException ue)
      {
         throw comm.exceptions.getException(ue);
      }
   }

   /**
    * Writes the parameter count, then one entry per parameter. Each entry has two zero shorts, a
    * length (44, or 0 for Types.OTHER), the DB2 type, a CCSID, the parameter's string value or a
    * zero short, and a zero int.
    */
   private void writeSQLSTTVRB() throws UtilException {
        try
        {
        	int i;
        	int parmLength;
        	// Servers whose OS is neither 3 nor 8 get these fields little-endian.
        	if( (comm.serverOS != 3) && (comm.serverOS != 8) )
            	writer.setToLittleEndian();
        	parmLength = parameterDescriptions.count();
        	writer.writeInt16(parmLength);

        	for (i = 0; i < parameterDescriptions.count(); ++i) {
				// Parameters are fetched by 1-based index, so loop index 0 maps to parameter 1.
				BaseParameter parm = parameterDescriptions.get(i + 1, 1);
				writer.writeInt16(0);
				writer.writeInt16(0);
				// The length is 8 bytes from SQLAM level 6 onwards and 4 bytes before that.
				if (comm.SQLAMLevel >= 6) {
					if (parm.sqlType == Types.OTHER) {
						writer.writeInt64(0L);
					} else {
						writer.writeInt64(44L);
					}
				} else {
					if (parm.sqlType == Types.OTHER) {
						writer.writeInt32(0);
					} else {
						writer.writeInt32(44);
					}
				}
				writer.writeInt16(drdaUtil.JdbcToDB2Type(parm.sqlType, false));

				if (parm.sqlType == Types.OTHER) {
					writer.writeInt16(0);
				} else {
					writer.writeInt16(comm.clientSBCS);
				}
				String stdname = parm.getString(-1, comm.exceptions);
				if (stdname != null) {
					// The string is always written big-endian, after which the server's byte order
					// is restored.
					writer.setToBigEndian();
					writer.writeEncodedStringWithLength32(
						stdname,
						comm.SingleByteClientTransliterator);
					if( (comm.serverOS != 3) && (comm.serverOS != 8) )
						writer.setToLittleEndian();
				} else {
					writer.writeInt16(0);
				}
				writer.writeInt32(0);

				// From SQLAM level 7 each entry ends with the byte 255.
				if (comm.SQLAMLevel >= 7) {
					writer.writeInt8(255);
				}
        	}
        	// Switches back to big-endian so that the packet lengths and later commands use the
        	// default order.
        	writer.setToBigEndian();
        }
        catch (java.sql.SQLException jse)
        {
          // A failure to read a parameter value is reported as UtilException 6024.
          throw new UtilException(6024);
        }
   }

}
