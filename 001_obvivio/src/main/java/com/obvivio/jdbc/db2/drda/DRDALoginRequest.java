/*
 * Runs the login exchange of a DRDA connection: it builds the EXCSAT, ACCSEC, SECCHK and ACCRDB
 * requests through the shared writer, and stores the server's reply items in comm and implConn.
 * setSecurityMechanism supplies the mechanism number that submitRequest reads. That number decides
 * whether ACCSEC gets its own round trip and which credential items SECCHK carries. Reply data
 * feeds forward: manager levels, CCSIDs, the Kerberos principal and the server's security token,
 * captured by processCodePoint, are used by the requests written afterwards. UtilExceptions from
 * the byte-level helpers become SQLExceptions, which are either thrown or kept in the inherited
 * exception field.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilSecurityContext;
import com.obvivio.db2util.UtilSecurityContextCreator;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.DB2LocalMessages;
import com.obvivio.jdbc.db2base.BaseWarnings;

import java.sql.SQLException;
import java.util.Calendar;

public class DRDALoginRequest extends DRDARequest
{
	private static String footprint =
		"$Revision:   3.44.2.2  $";
		
    // When set, EXCSAT announces SQLAM level 6 instead of the negotiated level
    public boolean workAroundv8Bug = false;
 
    /**
     * When true, EXCSAT also lists manager 7169 at level 7. The server's level for 7169 lands in
     * comm.XAMGRLevel, and a level of 0 there fails an XA connection with error 7115.
     */
    public boolean useTXNMGR = false;
    
    /**
     * Mechanism number chosen by setSecurityMechanism. submitRequest picks its round trips from
     * it, writeACCSEC and writeSECCHK pick their items from it, and processCodePoint compares it
     * with the SECMEC the server returns.
     */
    private short securityMechanism;
    /**
     * Set just before error 7108 is thrown when the server's SECMEC differs from
     * securityMechanism, and cleared when it matches.
     */
    public boolean secMecNotSupported;
    /**
     * Read only by writeSECCHK: it is sent in clear for mechanism 5 and DES-encrypted for
     * mechanism 10. It stays null unless setNewPassword was called.
     */
    private String newPassword;
    /**
     * Payload of the latest SECTKN (4572) from the server. It seeds the DES init vector for
     * mechanisms 9, 10 and 13, and it is the input when the next Kerberos token is computed.
     */
    private byte[] serverSecToken;
    private byte[] secToken;
    /**
     * Created in submitRequest only for Kerberos connections. writeSECCHK dereferences it for
     * those connections, so it has to exist before SECCHK is written.
     */
    UtilSecurityContext securityContext;
    
    // principal name sent by the server, used for Kerberos when none is configured
    private String kerberosSecurityPrincipal;
    
    public DRDALoginRequest(DB2ImplConnection implConn, DRDACommunication comm,
                            DRDAByteOrderedDataReader reader,
                            DRDAByteOrderedDataWriter writer)
        throws SQLException
    {
        super(implConn, comm, reader, writer);
    }

	/**
	 * Maps the configured mechanism and encryption names, compared case-insensitively, to a
	 * mechanism number and sets comm.encryptData. secMecEnCrypt is dereferenced first, so it must
	 * not be null; secMec may be null and then counts as ClearText. Example:
	 * "EncryptedUIDPassword" without an encryption name gives 9, and the same name with
	 * "DBEncryption" gives 13.
	 */
	public void setSecurityMechanism(String secMec, String secMecEnCrypt) 
                       throws SQLException
    {
    	if (secMecEnCrypt.equalsIgnoreCase("DBEncryption") ||
    		secMecEnCrypt.equalsIgnoreCase("requestDBEncryption")) 
    		{
	    		// With data encryption only the clear or encrypted user/password choices are
	    		// accepted, and they all collapse to 13. Any other name, including NewPassword and
	    		// Client, raises error 7126.
	    		if(secMec==null||
	    			secMec.equalsIgnoreCase("ClearText")||
	    			secMec.equalsIgnoreCase("None")||
	    			secMec.equalsIgnoreCase("EncryptedPassword")||
	    			secMec.equalsIgnoreCase("EncryptedUIDPassword")
	    		  )
	    		{
	    			securityMechanism = 13;
	    		}
	    		else throw comm.exceptions.getException(7126);
    		} 
    	else
    	{
		    	// Names that match no branch fall through to 11 on a Kerberos connection and to 3
		    	// otherwise, the same number ClearText gets.
		    	if (secMec ==null ||
		    		secMec.equalsIgnoreCase("ClearText") ||
		    		secMec.equalsIgnoreCase("None"))
			        securityMechanism = 3;
			    else if (secMec.equalsIgnoreCase("EncryptedPassword"))
			        securityMechanism = 7;
			    else if (secMec.equalsIgnoreCase("EncryptedUIDPassword"))
			        securityMechanism = 9;
			    else if (secMec.equalsIgnoreCase("NewPassword"))
			        securityMechanism = 5;
			    else if (secMec.equalsIgnoreCase("Client")) {
			        securityMechanism = 4;
			        // Client mode replaces the connection user with the JVM's user.name property,
			        // and that user is the one SECCHK and PRDDTA later send.
			        implConn.user = System.getProperty("user.name");            
			    } 		      
			    else if (implConn.isKerberosConnection)
			        securityMechanism = 11;
			    else
			        securityMechanism = 3;
    	}
    	// The encryption test is repeated so that comm.encryptData goes back to false whenever
    	// neither encryption name is given, even if an earlier call set it.
    	if (secMecEnCrypt.equalsIgnoreCase("DBEncryption") ||
        	secMecEnCrypt.equalsIgnoreCase("requestDBEncryption")) 
        		comm.encryptData = true;
        else comm.encryptData = false;

    }

    public void setNewPassword(String s)
    {
        newPassword = s;
    }

	/**
	 * Runs the whole login. EXCSAT goes out alone and its reply is processed first, so the
	 * server's levels and names are in comm before anything else is written. Mechanisms that need
	 * a key exchange then get a separate ACCSEC round trip. All others only buffer ACCSEC, so
	 * ACCSEC, SECCHK and ACCRDB leave together in the final send.
	 */
	public void submitRequest()
                 throws SQLException
    {
        try
        {
            clearReplyChannel();
            writer.empty();
            writeEXCSAT(false);
            writer.send();
            reader.receive();

            // The EXCSAT reply is consumed here, with implConn.warnings as the warning sink. Its
            // MGRLVLLS levels replace the CMNTCPIPLevel and SQLAMLevel values that EXCSAT itself
            // sent.
            processReply(implConn.warnings);

            //***********STEP2********************
            switch (securityMechanism)
            {
                    // Mechanisms 7, 9 and 10 to 14 need data from the server before SECCHK can be
                    // built, so ACCSEC is sent and answered on its own. The crypto object is
                    // created first because writeACCSEC puts its connection key into ACCSEC for
                    // each of these numbers except 11.
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        {
                            comm.drdaCrypto = new DRDACrypto(comm);
                            writeACCSEC(false);
                            writer.send();
                            reader.receive();
                            // In this reply the SECTKN is saved in serverSecToken and handed to
                            // drdaCrypto, and the SECMEC is checked against the requested number.
                            processReply(implConn.warnings);
		                    try 
		                    {
		                        // For Kerberos the service principal comes from the connection;
		                        // failing that, from the principal the server returned under 7170
		                        // in a reply already processed. With neither, error 7120 is
		                        // thrown. The chosen name is written back to
		                        // implConn.servicePrincipalName.
		                        if (implConn.isKerberosConnection) {
		                            if (implConn.servicePrincipalName == null||
		                                implConn.servicePrincipalName.equalsIgnoreCase(""))
		                            {
		                                // fall back to the principal name sent by the server
		                                if (kerberosSecurityPrincipal == null)
		                                   throw comm.exceptions.getException(7120);
		                                else implConn.servicePrincipalName = kerberosSecurityPrincipal;
		                            }
		                            // A UtilException from creating the context is thrown at once
		                            // as an SQLException, not stored like the outer failures.
		                            securityContext = UtilSecurityContextCreator.createType4SecurityContext(implConn.servicePrincipalName);
		                        }
		                    } catch (UtilException ue)  
	                        { throw implConn.exceptions.getException(ue); }
                            break;                        
                        }
                // Other numbers, including 3, 4, 5 and an unset 0, only append ACCSEC with header
                // argument 64. It is then sent together with SECCHK and ACCRDB below.
                default:
                    writeACCSEC(true);
           }

            //***********STEP3********************
            writeSECCHK((short)3);

            //***********STEP4********************
            writeACCRDB();

            //***********STEP5********************

            writer.send();
            reader.receive();

        }
        catch (UtilException ue)
        {
            // Reason 1002 is reported as error 7113 and any other reason goes through the generic
            // mapping. Either way the SQLException is kept in exception rather than thrown;
            // SQLExceptions from the steps above still propagate.
            if (ue.getReason() == 1002)
                exception = comm.exceptions.getException(7113);
            else
                exception = comm.exceptions.getException(ue);
        }
    }

    /**
     * Builds EXCSAT from the external name, the manager/level pairs, the class name, the client
     * name and the release level. secAuth only changes the second header argument from 0 to 64,
     * and submitRequest passes false. Each item follows one pattern: writeCodePoint returns a
     * marker, the content is written, then writeCodePointLength with that marker closes the item.
     * Inner items close before outer ones, and writePacketLength closes the packet last.
     */
    protected void writeEXCSAT(boolean secAuth) 
	  throws UtilException
	{
	    int excsatParam;
        if (secAuth) 
        {
            excsatParam = writer.writePacketHeader
                    ((short) 1, // message type
                    (short) 64,
                    1);   // correlation id
        }
        else {
            excsatParam = writer.writePacketHeader
                    ((short) 1, // message type
                    (short) 0,
                    1);   // correlation id
        }
        final int EXCSAT = writer.writeCodePoint((short) 4161);

		final int EXTNAM = writer.writeCodePoint((short) 4446);
        writer.writeString(comm.ExternalName);
        writer.writeCodePointLength(EXTNAM);
        // MGRLVLLS is a flat list of 16-bit manager and level pairs, 4 bytes each;
        // processCodePoint case 5124 reads the reply in the same layout.
        final int MGRLVLLS = writer.writeCodePoint((short) 5124);

        writer.writeInt16(5123);
        writer.writeInt16(0x0007);
        writer.writeInt16(5236);
        // Sent from comm; once the reply is processed, these fields hold whatever levels the
        // server returned for 5236 and 9223.
        writer.writeInt16(comm.CMNTCPIPLevel);
        writer.writeInt16(9223);
        if (workAroundv8Bug){
            writer.writeInt16(6);
        }
        else {
            writer.writeInt16(comm.SQLAMLevel);
        }
        writer.writeInt16(9231);
        writer.writeInt16(0x0007); 
        writer.writeInt16(5184);
        writer.writeInt16(0x0007);  
        
        if (useTXNMGR) {          
          writer.writeInt16(7169);
          writer.writeInt16(0x0007); 
        }
        
        writer.writeCodePointLength(MGRLVLLS);

		final int SRVCLSNM = writer.writeCodePoint((short) 4423);
        writer.writeString(comm.ProductReleaseLevel);
        writer.writeCodePointLength(SRVCLSNM);

        final int SRVNAM = writer.writeCodePoint((short) 4461);
        writer.writeString(comm.ClientName);
        writer.writeCodePointLength(SRVNAM);
        
        // release level reported to the server, overridable by "enable_<level>"
        String serverRelResolution=null,rel;
        // Example: a value of "enable_ABC" sends ABC. Any value without that prefix, or no value
        // at all, sends comm.ProductReleaseLevel.
        rel = implConn.connectProps.get("serverReleaseLevel");
        if (rel!=null) {
           if (rel.startsWith("enable_")) 
                 serverRelResolution = rel.substring("enable_".length());
           else serverRelResolution = comm.ProductReleaseLevel;
        }
        else serverRelResolution = comm.ProductReleaseLevel;
        
        final int SRVRLSLV = writer.writeCodePoint((short) 4442);
        writer.writeString(serverRelResolution);
        writer.writeCodePointLength(SRVRLSLV);
                
        // The outer EXCSAT item is closed only after its five inner items, so its length covers
        // them all.
        writer.writeCodePointLength(EXCSAT);

        writer.writePacketLength(excsatParam);
	}

    /**
     * Writes ACCSEC with the mechanism, the database name and, for the encrypting mechanisms, the
     * client's connection key. submitRequest passes true, giving header argument 64, when SECCHK
     * and ACCRDB are appended before the send. It passes false, giving 0, when ACCSEC is sent
     * alone.
     */
    private void writeACCSEC(boolean sendTargetName)
        throws UtilException
    {
	    int accsecParam;
        if (sendTargetName){
          accsecParam = writer.writePacketHeader
                ((short) 1, // message type
                (short) 64,
                2);
        }
        else {
          accsecParam = writer.writePacketHeader
                ((short) 1, // message type
                (short) 0,
                2);
        }

        // The fixed lengths include the 4-byte length and code-point header. SECMEC is 4 + 2 = 6
        // and RDBNAM is 4 + 18 = 22, with the database name written as 18 bytes filled with 0x40.
        final int ACCSEC = writer.writeCodePoint((short) 4205);

        // SECMEC
        writer.writeInt16(6);
        writer.writeInt16(4514);
        writer.writeInt16(securityMechanism);
        // RDBNAM
        writer.writeInt16(22);
        writer.writeInt16(8464);  
        writer.writeFixedLengthEncodedString(implConn.databaseName,
            comm.defaultCCSIDTransliterator, 18, (byte) 0x40);   
            
        // For the listed numbers comm.drdaCrypto must already exist. submitRequest creates it
        // before calling with false and never takes the true path for these numbers. Mechanism 11
        // and the clear mechanisms send no key.
        switch (securityMechanism) {
                    case 7 : 
                    case 9 : 
                    case 10 : 
                    case 12 : 
                    case 13 : 
                    case 14 : 
                       int secTknParam= writer.writeCodePoint((short) 4572);
                       writer.writeBytes( comm.drdaCrypto.getConnectionKey() );
                       writer.writeCodePointLength(secTknParam);
                       break;
                    default:
                       break;
            }
       
        writer.writeCodePointLength(ACCSEC);
        writer.writePacketLength(accsecParam);
    }

    /**
     * Writes SECCHK with the database name, the mechanism and the credentials that mechanism
     * needs; for Kerberos it then writes a second object holding the token. correlationId appears
     * only in the Kerberos header, and the other header carries 3. submitRequest passes 3 and
     * continueNFlowSecAuth passes 1.
     */
    private void writeSECCHK(short correlationId) 
                      throws UtilException, 
                             SQLException
    {
	int secchkParam;
	// Kerberos uses header argument 80 instead of 64, and its SECTKN object is written into the
	// same buffer right after SECCHK.
	if (implConn.isKerberosConnection) {
	    secchkParam = writer.writePacketHeader
                ((short) 1, // message type
		(short) 80,
		correlationId);   // correlation id
	} else 
	    secchkParam = writer.writePacketHeader
                ((short) 1, // message type
		(short) 64,
		3); 

	final int SECCHK = writer.writeCodePoint((short) 4206);  
        // RDBNAM
        writer.writeInt16(22);
        writer.writeInt16(8464);
        writer.writeFixedLengthEncodedString(implConn.databaseName,
            comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        // SECMEC
        writer.writeInt16(6);
        writer.writeInt16(4514);
        writer.writeInt16(securityMechanism);

	// User ID
        if (securityMechanism == 5 || securityMechanism == 4
                || securityMechanism == 7 || securityMechanism == 3) {
	        // The user ID goes in clear for mechanisms 3, 4, 5 and 7; for 7 only the password is
	        // encrypted further down.
	        int userCodePoint = writer.writeCodePoint((short) 4512);
	        // The uppercasing changes implConn.user itself. ACCRDB's PRDDTA and the mechanism-7
	        // init vector both see the uppercased name.
	        if (!comm.isUDBCompatible())
                implConn.user = implConn.user.toUpperCase();
	        writer.writeSensitiveString(implConn.user);
			writer.writeCodePointLength(userCodePoint);
        }
       
	// Password
        if (securityMechanism == 5 || securityMechanism == 3) {
	        // The clear password goes only with 3 and 5; mechanism 4 sends a user and no password.
	        int passwordCodePoint = writer.writeCodePoint((short) 4513);
	        writer.writeSensitiveString(implConn.password);
	        writer.writeCodePointLength(passwordCodePoint);
        }

        if (securityMechanism == 5)
        {
            final int NEWPW = writer.writeCodePoint((short) 4574);
            writer.writeSensitiveString( newPassword );
            writer.writeCodePointLength(NEWPW);
        }

        // Encrypted User ID and password
        if (securityMechanism == 10
                || securityMechanism == 9
                || securityMechanism == 7
                || securityMechanism == 13)
        {
            // The DES key comes from drdaCrypto's shared session key. It must be derived before
            // the init vector and before any DES_Encrypt call below. This block relies on
            // submitRequest's ACCSEC round trip having created drdaCrypto.
            comm.drdaCrypto.deriveDESKey
                    ( comm.drdaCrypto.getSharedSessionKey() );

         	// Mechanism 7 derives the init vector from the user ID encoded in the default CCSID;
         	// 9, 10 and 13 use the server's SECTKN bytes.
         	if (securityMechanism == 7)
	    	    comm.drdaCrypto.deriveDESInitVector
                         ( comm.defaultCCSIDTransliterator.encode(implConn.user));
            
	    	else
                    comm.drdaCrypto.deriveDESInitVector( serverSecToken );

	    	// Mechanism 7 already sent the user in clear, so only 9, 10 and 13 add an encrypted
	    	// user. All encrypted values reuse code point 4572 and are told apart by order: user,
	    	// password, then the new password for 10.
	    	if (securityMechanism != 7) {
	           int euserCodePoint = writer.writeCodePoint((short) 4572);
               writer.writeBytes( comm.drdaCrypto.DES_Encrypt( implConn.user,
                                                    comm.defaultCCSIDTransliterator ) );
	           writer.writeCodePointLength(euserCodePoint);
       	    	}

            	int epwdCodePoint = writer.writeCodePoint((short) 4572);
            writer.writeBytes( comm.drdaCrypto.DES_Encrypt( implConn.password,
                                                comm.defaultCCSIDTransliterator ) );
            writer.writeCodePointLength( epwdCodePoint);

            if (securityMechanism == 10)
            {
                int newpwdCodePoint = writer.writeCodePoint((short) 4572);
                writer.writeBytes( comm.drdaCrypto.DES_Encrypt( newPassword,
                                                    comm.defaultCCSIDTransliterator ) );
                writer.writeCodePointLength(newpwdCodePoint);
            }
        }
         
	// SECCHK and its packet are closed before the Kerberos object starts, since that object has
	// its own header and length.
	writer.writeCodePointLength(SECCHK);
        writer.writePacketLength(secchkParam);

	// Kerberos security token
	if (implConn.isKerberosConnection) {	
          // Message type 3 differs from the type 1 used in every other header in this class. The
          // token is computed from the most recent serverSecToken and kept in secToken.
          int sectknParam = writer.writePacketHeader
                ((short) 3, // message type
                (short) 64,
                3);
	  
	  final int SECTKN = writer.writeCodePoint((short) 4572);
	  secToken = securityContext.getSecurityToken(serverSecToken);
	  writer.writeBytes(secToken);
	  writer.writeCodePointLength(SECTKN);      
          writer.writePacketLength(sectknParam);
        }
    }

    /**
     * Builds ACCRDB from the access manager class, the correlation token, the database name, the
     * product data, the product ID, the type definition name, the CCSID overrides and three
     * further fixed items. Each fixed-size item starts with its total length, which includes the
     * 4-byte header.
     */
    private void writeACCRDB() 
         throws UtilException, 
                SQLException
    {
	final int accrdbParam = writer.writePacketHeader
            ((short) 1, // message type
            (short) 0,
            4);   // correlation id

	final int ACCRDB = writer.writeCodePoint((short) 8193);

	// RDB access manager class
	writer.writeInt16(0x0006);
	// Length 6 is the 4-byte header plus one 16-bit value: 8463 is the code point and 9223 the
	// value, the same number EXCSAT lists as a manager.
	writer.writeInt16(8463);
	writer.writeInt16(9223);

	// CRRTKN
	final int CRRTKN = writer.writeCodePoint((short) 8501);
	// Writes straight into the open CRRTKN item, whose length is closed right after.
	writeCorrelationToken();
	writer.writeCodePointLength(CRRTKN);

	// RDBNAM
	writer.writeInt16(22);
	writer.writeInt16(8464);
	writer.writeFixedLengthEncodedString(implConn.databaseName,
	    comm.defaultCCSIDTransliterator, 18, (byte) 0x40);

	// PRDDTA: product data, user id padded to 8 characters, release level and client name
	String productData = comm.ProductData;
	// The user is cut or space-padded to exactly 8 characters. For example, "bob" becomes "bob"
	// plus 5 spaces, and the 9-character "appuser1x" becomes "appuser1".
	if (implConn.user.length() > 7)
	    productData = productData.concat(implConn.user.substring(0, 8));
	else {
	    productData = productData.concat(implConn.user);
	    for (int i = 0; i < 8 - implConn.user.length(); i++)
	        productData = productData.concat(" ");
	}
	productData = productData.concat(comm.ProductReleaseLevel + comm.ClientName
	    + "                            ");
	// The item length is the data plus 5: 4 header bytes and the one-byte character count written
	// by writeInt8. For example, 40 characters give 45.
	writer.writeInt16(productData.length() + 5);
	writer.writeInt16(8452);
	writer.writeInt8(productData.length());
	writer.writeString(productData);

	// PRDID
	writer.writeInt16(12);
	writer.writeInt16(4398);
	// PRDID has a fixed length of 12, that is 4 header bytes plus 8 characters. So
	// clientProgramID, which must not be null, is used only when it is exactly 8 characters long;
	// otherwise comm.ProductReleaseLevel is sent.
	if (implConn.clientProgramID.length() == 8)
	    writer.writeString(implConn.clientProgramID);
	else
	    writer.writeString(comm.ProductReleaseLevel);

	// TYPDEFNAM
	writer.writeInt16(13);
	// 13 is the 4-byte header plus the 9 characters of QTDSQLASC.
	writer.writeInt16(47);
	writer.writeString("QTDSQLASC");

	// TYPDEFOVR with the client CCSIDs
	writer.writeInt16(22);
	// 22 is the 4-byte header plus three 6-byte entries, each a length, a CCSID type and a CCSID;
	// processCodePoint case 53 reads the server's overrides in the same layout.
	writer.writeInt16(53);
	writer.writeInt16(6);
	writer.writeInt16(4508);
	writer.writeInt16(comm.clientSBCS);
	writer.writeInt16(6);
	writer.writeInt16(4509);
	writer.writeInt16(comm.clientDBCS);
	writer.writeInt16(6);
	writer.writeInt16(4510);
	writer.writeInt16(comm.clientMBCS);

	// Three more fixed items follow: a one-byte value (5 = 4 + 1) and two 16-bit values (6 = 4 + 2
	// each).
	writer.writeInt16(5);
	writer.writeInt16(8474);
	writer.writeInt8(241);
	writer.writeInt16(6);
	writer.writeInt16(8481);
	writer.writeInt16(9276);
	writer.writeInt16(6);
	writer.writeInt16(8480);
	writer.writeInt16(9254);

	writer.writeCodePointLength(ACCRDB);
	writer.writePacketLength(accrdbParam);
    }

	/**
	 * Handles one reply item, where length includes the 4-byte header, so payload reads use length
	 * - 4. true means the item was handled. false is returned only for a failed security check
	 * after exception has been set. Unknown code points go to the superclass, and UtilException is
	 * rethrown as an SQLException.
	 */
	public boolean processCodePoint(int length,int codePoint,BaseWarnings warnings)
        throws SQLException
    {
    	try
    	{
	        switch (codePoint)
	        {
	            case 47: // TYPDEFNAM
	            {
	                comm.ServerTypDefname = reader.readString(length-4);
	                return true;
	            }
	            case 53: // TYPDEFOVR
	            {
	                // Each entry is 6 bytes: a skipped 2-byte length, then the CCSID type and the
	                // CCSID. Length 22 leaves 18 bytes and three passes. As a do-while, the loop
	                // reads one entry even if the payload is shorter.
	                int overrideLength = 0;
	                do {
	                    reader.readAndDiscardBytes(2);
	                    short ccsidType = reader.readInt16();
	                    short ccsid = reader.readInt16();
	                    overrideLength += 6;
	                    switch (ccsidType)
	                    {
	                        case 4508:
	                            comm.sbcs = ccsid;
	                            break;
	                        case 4509:
	                            comm.dbcs = ccsid;
	                            // A DBCS override also marks the database as Unicode.
	                            comm.isUnicodeDB = true;
	                            break;
	                        case 4510:
	                            comm.mbcs = ccsid;
	                            break;
	                        case 6419:
	                            comm.serverXmlCCSID = ccsid;
	                            break;
	                        default:
	                            break;
	                    }
	                } while (overrideLength < length-4);
	                // comm rebuilds its server-side transliteration only after all overrides are
	                // stored.
	                comm.setServerSideTransliteration();
	                return true;
	            }
				case 4398: // PRDID
				{
					comm.ServerProductID = reader.readString(length-4);
	                //Server version&release should be integer
	                StringBuffer serverVersion = new StringBuffer();
	                StringBuffer serverRelease = new StringBuffer();
	                int productIDLength = comm.ServerProductID.length();
	                if (productIDLength > 3 && comm.ServerProductID.charAt(3) != '0')
	                    serverVersion.append(comm.ServerProductID.charAt(3));
	                if (productIDLength > 4 && comm.ServerProductID.charAt(4) != '0')
	                    serverVersion.append(comm.ServerProductID.charAt(4));
	                if (productIDLength > 6 && comm.ServerProductID.charAt(6) != '0')
	                    serverRelease.append(comm.ServerProductID.charAt(6));
	                // everything after the release digits is the patch level
			if (comm.ServerProductID.length() >= 8 )
			       comm.databasePatchVersion = comm.ServerProductID.substring(7);
	                // A missing digit defaults to '0', so Integer.valueOf always gets at least one
	                // character.
	                if (serverRelease.length() == 0) serverRelease.append('0');
	                if (serverVersion.length() == 0) serverVersion.append('0');

	                comm.serverMajorVersion = Integer.valueOf(serverVersion.toString());
	                comm.serverMinorVersion = Integer.valueOf(serverRelease.toString());

	                return true;
				}
	            case 4423: // SRVCLSNM
                {
	                comm.ServerClassName = reader.readString(length-4);
	                return true;
                }
	            case 4442: // SRVRLSLV
	            {
	                comm.ServerReleaseLevel = reader.readString(length-4);
	                return true;
	            }
	            case 4446: // EXTNAM
	            {
	                comm.ServerExternalName = reader.readString(length-4);
	                return true;
	            }
	            case 4461: // SRVNAM
                {
	                comm.ServerName = reader.readString(length-4);
	                return true;
                }
	            case 4512:
	            case 8485:
	            case 8501:
	            case 9294:
	                // The payloads of these four items are skipped unread.
	                reader.readAndDiscardBytes(length-4);
	                return true;
	            case 4514: // SECMEC
			// The server's SECMEC must equal the requested number; any other value fails the login
			// with error 7108 and SQLState 08000.
			if (securityMechanism != reader.readInt16()) {
			    secMecNotSupported = true;
			    throw comm.exceptions.getException(7108, "08000");
			} else {
			    secMecNotSupported = false;
			}
			return true;
				case 4516: // security check code
				{
					// A zero check code means success and nothing more is read. A nonzero code
					// discards the rest of the item, length - 5 for the header plus the code byte,
					// before the message is built.
					byte secCheckCode = reader.readInt8();
				    if (secCheckCode != 0x00)
					{
						reader.readAndDiscardBytes(length-5);
		                String [] args = new String[2];
		                // args[0] is the uppercased database name and args[1] the localized reason
		                // for the check code. Codes without a case, such as 12 or 13, leave
		                // args[1] null.
		                args[0] = implConn.databaseName.toUpperCase();
						
			switch (secCheckCode)
	                {
	                	case 1:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7016,null);
							break;
						case 2:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7017,null);
							break;
						case 3:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7018,null);
							break;
						case 4:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7019,null);
							break;
						case 5:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7020,null);
							break;
						case 6:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7021,null);
							break;
						case 7:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7022,null);
							break;
						case 8:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7023,null);
							break;
						case 9:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7024,null);
							break;
						case 10:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7025,null);
							break;
						case 11:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7026,null);
							break;
						case 14:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7027,null);
							break;
						case 15:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7028,null);
							break;
						case 16:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7029,null);
							break;
						case 18:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7030,null);
							break;
				        case 19:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7031,null);
							break;
				        case 20:
							args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7032,null);
							break;

				// server asks for a further security token
				        case 25:
				        // Code 25 leads to another SECCHK round trip instead of an error, and its
				        // result is returned directly, bypassing the severity handling below.
				        return continueNFlowSecAuth(args);
					default:
					break;
	                }

                // severityCode is an inherited field. 4 turns the failure into warning 7037. Any
                // other nonzero value stores error 7037 with SQLState 28000 and vendor code -1403
                // and returns false. 0 falls through to true.
                if (severityCode == 4)
		                {
                        warnings.add(7037, args);
                        return true;
                        }
                        else if (severityCode != 0)
                        {
                                exception = comm.exceptions.getException( 7037 , args,
                              "28000", -1403);
           			return false;
                        }
                                }
					return true; 
							}
			case 4572: // SECTKN
			    // Saved for SECCHK, where it becomes the DES init vector or the Kerberos token
			    // input. If the crypto object exists, it also gets these bytes as the server's
			    // public key.
			    serverSecToken = new byte[length-4];
			    reader.readBytes(serverSecToken, 0, length -4);
			    if(comm.drdaCrypto != null) {
				comm.drdaCrypto.serverPubKeyBytes = serverSecToken;
			    }
			    return true;
			case 4584: {
			   // address and port used for cancel requests
			   byte addr[]=new byte[length-4];
			   reader.readBytes(addr,0,length-4);
	                   // The layout depends on the CMNTCPIPLevel taken from MGRLVLLS. Below 8 it
	                   // is a 4-byte address plus a 2-byte port; otherwise 16 address bytes plus a
	                   // 2-byte port. A payload shorter than that is read and then ignored.
	                   if (comm.CMNTCPIPLevel<8) {
			       if (addr.length < 6)
			           return true;
			       // Each byte is masked with 0xff so values above 127 print unsigned in the
			       // dotted form.
			       comm.implConn.cancelHost = 
			       new StringBuffer().append(String.valueOf(addr[0]&0xff))
	     				.append(".").append(String.valueOf(addr[1]&0xff))
            				.append(".").append(String.valueOf(addr[2]&0xff)).
            				append(".").append(String.valueOf(addr[3]&0xff)).
	              			toString();
			       // The port is big-endian: bytes 0x1F and 0x90 give 31 * 256 + 144 = 8080.
			       comm.implConn.cancelPort=Integer.toString(((addr[4]&0xff)<<8)+
				    (addr[5]&0xff));
			       return true;
			   }
			   if (addr.length < 18)
			       return true;
                           // The 16 bytes are written as eight colon-separated groups of two hex
                           // bytes each.
                           comm.implConn.cancelHost=new StringBuffer().append(comm.drdaUtil.byteToHex(addr[0]))
				     .append(comm.drdaUtil.byteToHex(addr[1])).append(":").append(
							  comm.drdaUtil.byteToHex(addr[2])).append(comm.drdaUtil.byteToHex (addr[3])).
				     			append(":").append(comm.drdaUtil.byteToHex(addr[4])).append(comm.drdaUtil.byteToHex(addr[5])).append(":").append(
							     	     comm.drdaUtil.byteToHex(addr[6])).append(comm.drdaUtil.byteToHex(addr[7]
							     )).append(":").append(comm.drdaUtil.byteToHex(addr[8])).append(comm.drdaUtil.byteToHex(addr[9])).
				     			append(":").append(comm.drdaUtil.byteToHex(addr[10])).append(comm.drdaUtil.byteToHex(addr[11])).append(":").append(
							     comm.drdaUtil.byteToHex(addr[12])
				     ).append(
				     	comm.drdaUtil.byteToHex(addr[13])).append(":").append(comm.drdaUtil.byteToHex(addr[14])).append(comm.drdaUtil.byteToHex(addr[15]))
				     .toString();
	                    
			   comm.implConn.cancelPort=Integer.toString(((addr[16]&0xff)<<8)+
				(addr[17]&0xff));
			   return true;

			} 
				// Item 4585 is skipped and only adds warning 7112 to the connection.
				case 4585:
	                reader.readAndDiscardBytes(length - 4);
					comm.implConn.warnings.add(7112);
					return true;
	            // These items are accepted without anything being read in this method.
	            case 4633:
	            case 5187:
	            case 5292:
	            case 8705:
					return true;
	            case 5124: // MGRLVLLS
	            {
	                // Each pair is 4 bytes, so a payload of 20 (length 24) yields five pairs. Case
	                // 4584 depends on the CMNTCPIPLevel stored here.
	                int managerLength = 0;
	                do {
	                    short manager = reader.readInt16();
	                    short level = reader.readInt16();
	                    managerLength += 4;
	                    switch (manager)
	                    {
	                        case 5123: //DDM
	                            comm.DDMAgentLevel = level;
	                            break;
	                        case 5184:
	                            comm.SECMGRLevel = level;
	                            break;
	                        case 5236:
	                            comm.CMNTCPIPLevel = level;
	                            break;
	                        case 5312:
	                            comm.SYNCPTMGRLevel = level;
	                            break;
	                        case 5313:
	                            comm.RSYNCMGRLevel = level;
	                            break;
	                        case 7169:
	                            comm.XAMGRLevel = level;
	                            // An XA connection fails with error 7115 if the server reports
	                            // level 0 for manager 7169.
	                            if (implConn.isXAImplConn && level == 0)
	                                throw comm.exceptions.getException(7115);
	                            break;
	                        case 9223:
	                            comm.SQLAMLevel = level;
	                            break;
	                        case 9231:
	                            comm.RDBLevel = level;
	                            break;
	                        default:
	                            break;
	                    }
	                } while (managerLength < length-4);
	                return true;
	            }
			case 6418: {
			   // cancel port followed by the host name
			   byte buf[]=new byte[2];
			   byte adress[]=new byte[length-6];
                	   // The first 2 payload bytes are the big-endian cancel port. A nested item
                	   // follows; its length minus its 4-byte header gives the host name length,
                	   // and its 2-byte code point is skipped.
                	   reader.readBytes(buf, 0, 2);
                           comm.implConn.cancelPort = 
                         	Integer.toString(((buf[0] & 0xff) << 8) + (buf[1] & 0xff));
			   int hostLength = reader.readInt16() - 4;
			   reader.readAndDiscardBytes(2);
			   comm.implConn.cancelHost = reader.readString(hostLength);
 			   return true;                      
			}
			case 7170:
			    kerberosSecurityPrincipal = reader.readString(length - 4);
			    return true;
			case 8451:
			    // The cancel token bytes are stored on implConn as received.
			    implConn.cancelToken = new byte[length-4];
			    reader.readBytes(implConn.cancelToken, 0, length - 4);
			    return true;

	            default:
	                return super.processCodePoint(length,
	                                               codePoint, warnings);
	           }
			}catch(UtilException e) {
					// Read failures become SQLExceptions through the connection's exception
					// mapping.
					throw comm.exceptions.getException(e);
				}
	}

    /**
     * Writes the CRRTKN content as one string in the default CCSID: the client address, a dot and
     * four characters derived from the local socket port. Six bytes of the current local time
     * follow.
     */
    private void writeCorrelationToken()
        throws UtilException, SQLException
    {
       
		String correlationToken; 

              String clientAddress = comm.ClientAddress;

                 String clientIPAddressToHex =  new StringBuffer().append(clientAddress).append(".").toString();
               
              //Prepare the client address hex and client ports
                 int localPort = (comm.getSocket()).getLocalPort();
                 String clientAddressPortAsHex = Integer.toHexString(localPort);
                 // The port's hex form is left-padded with zeros to four digits, so 443, which is
                 // "1bb", becomes "01bb". Ports up to 65535 have at most four hex digits.
                 int fillerForClientAddressPort = 4 - clientAddressPortAsHex.length();
                 
                 if(fillerForClientAddressPort > 0){
                   for(int i=0; i < fillerForClientAddressPort ; i++){
                     clientAddressPortAsHex = (new StringBuffer().append("0").append(clientAddressPortAsHex)).toString();
                     }
                 } 
				 else if (clientAddressPortAsHex.length() > 4){
                     clientAddressPortAsHex = clientAddressPortAsHex.substring(0,4);
                 }
				 
     		 // a leading decimal digit of the port is replaced by a letter G-P
     		 if (localPort < 0xa000)
					{
					   // For ports below 0xa000 the first hex digit is 0 to 9 and is replaced by
					   // the letter at that index. 443 / 0x1000 = 0, so "01bb" becomes "G1bb";
					   // 5000 is "1388" and becomes "H388". Ports from 0xa000 up keep their
					   // leading a to f.
					   char []ext = {'G','H','I','J','K','L','M','N','O','P'};
					   char [] chk = clientAddressPortAsHex.toCharArray();
					   chk[0] =ext[(localPort/0x1000)];
					   clientAddressPortAsHex = new String(chk);
					   
					}
                    // Uppercasing also turns the hex letters a to f into capitals, so port 443
                    // ends the token in "G1BB".
                    correlationToken  = new StringBuffer().append(clientIPAddressToHex).append(
                                      clientAddressPortAsHex.toUpperCase()).toString();
              //Correlation Token is written in the default CCSID
                 writer.writeEncodedString( correlationToken, comm.defaultCCSIDTransliterator);
                //Date and time 
                 Calendar calendar = Calendar.getInstance();
                 // Hour, minute and second are each written as a big-endian 16-bit value; 14:05:09
                 // gives bytes 00 0E 00 05 00 09.
                 short hours = (short)calendar.get(Calendar.HOUR_OF_DAY);
                 short minutes = (short)calendar.get(Calendar.MINUTE);
                 short seconds = (short)calendar.get(Calendar.SECOND);

                 byte b [] = new byte[6];
                 b[0] = (byte)((hours >>> 8) & 0x0ff);
                 b[1] = (byte)((hours >>> 0) & 0x0ff);
                 b[2] = (byte)((minutes >>> 8) & 0x0ff);
                 b[3] = (byte)((minutes >>> 0) & 0x0ff);
                 b[4] = (byte)((seconds >>> 8) & 0x0ff);
                 b[5] = (byte)((seconds >>> 0) & 0x0ff);
                 
                 writer.writeBytes(b);
    }


    /**
     * Handles check code 25 in the middle of reply processing. It expects the next reply item to
     * be a SECTKN and stores it as case 4572 does, then sends a new SECCHK with correlation id 1
     * and receives its answer. Any other item puts the message for 7016 in args[1], stores error
     * 7037 and returns false.
     */
    boolean continueNFlowSecAuth(String args[]) // returns true if okay
    throws SQLException, UtilException
    {
	int codePoint = reader.readCodePoint();
        // currentCodePointLength includes the 4-byte header, so length is the size of the token
        // alone.
        int length = reader.currentCodePointLength - 4;
        if (codePoint!=4572) {
            //unexpected reply: report a security check failure
	    args[1] = ((DB2LocalMessages)comm.exceptions.getMessages().getImplLocalMessages()).getString(7016,null);
	    exception=comm.exceptions.getException(7037,args,"28000",-1403);
	    return false;
        }
        serverSecToken = new byte[length];
	reader.readBytes(serverSecToken, 0, length);
	if(comm.drdaCrypto != null) 
	    comm.drdaCrypto.serverPubKeyBytes = serverSecToken;
	// The reply buffers are reset and the new SECCHK is built on an empty writer. For Kerberos it
	// carries a token computed from the SECTKN just read.
	clearReplyChannel();
	writer.empty();
	writeSECCHK((short) 1);
	writer.send();
	reader.receive();
	return true;
    }
} 

/* vim: set et ts=4 sw=4: */
