/*
 * Implements a character large object as a byte locator plus requests on the statement's
 * connection: each operation appends a LOB request subpacket to the connection's NSPTDAPacket,
 * sends it, processes the reply and raises any server error as an SQLException. Every new locator
 * passes through setLocator, which picks one of four byte encodings from the locator's flag bytes
 * and the server version, and may decode character data carried inside the locator so that length
 * and reads are answered locally. Reads decode server bytes to chars with processDataBytes, and
 * mywriteData encodes chars the matching way for writes. A second constructor creates a temporary
 * LOB on the server and fills it from a bind parameter or a given string. A cached length avoids
 * repeated length requests and is cleared by writes and truncation.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.OracleNet8Define;
import com.obvivio.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.obvivio.jdbc.oracle.net8.TTIFUN_OALL8;
import com.obvivio.jdbc.oracle.net8.TTIFUN_OLOBOPS;
import com.obvivio.jdbc.oracle.net8.TTIOERDataPacket;
import com.obvivio.jdbc.oracle.net8.TTIRXDDataPacket;
import com.obvivio.jdbc.oraclebase.BaseImplClob;
import com.obvivio.jdbc.db2base.BaseParameter;
import com.obvivio.oracleutil.UtilDataConversions;
import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class OracleImplClob extends BaseImplClob {
    private static String footprint=	  "$Revision:   3.65.1.3  $";
    /**
     * Index of the locator byte whose top bit selects one of the fixed-width or tagged encodings
     * instead of ENCODING_CHARSET; chooseEncoding masks it with ~0x7f.
     */
    static final int MULTI_CHAR_BYTE = 6;
    /**
     * Index of the locator byte whose 0x40 bit marks little-endian data on newer servers;
     * processLocatorForEmbeddedData also compares the whole byte with MULTI_CHAR_INDICATOR to
     * choose the long locator layout.
     */
    static final int ENDIAN_BYTE = 7;
    static final byte MULTI_CHAR_INDICATOR = (byte)0x80;
    static final byte LITTLE_ENDIAN_INDICATOR = (byte)0x40;
    /**
     * Values of m_encodingType, chosen by chooseEncoding and switched on by both processDataBytes
     * and mywriteData, so the two switches must stay in step.
     */
    static final int ENCODING_LITTLEENDIANUNICODE = 0;
    static final int ENCODING_BIGENDIANUNICODE = 1;
    static final int ENCODING_INTARRAY = 2;
    static final int ENCODING_CHARSET = 3;
    /**
     * Decoder used by processDataBytes for ENCODING_CHARSET when the charset id is neither 2000
     * nor 31; chosen by matching the charset id against the connection's current and national
     * charsets.
     */
    UtilTransliterator m_transliteratorForCharsetEncoding;
    private int m_encodingType;
    /**
     * Count of chars decoded from data embedded in the locator; when above zero, getLength and
     * readData answer from m_charsEmbeddedWithinLocator without a round trip.
     */
    private int m_numCharsEmbeddedWithinLocator;
    private char[] m_charsEmbeddedWithinLocator;
    /**
     * Current server locator, sent with every request and replaced through setLocator whenever a
     * create, trim or write reply returns one.
     */
    public byte[] cloblocator;
    public int ClobcharSetForm = 0;
    /**
     * Server charset id of the CLOB data, read from locator bytes 32 and 33 or passed to the
     * temporary-LOB constructor.
     */
    public int ClobcharSet = 0;
    /**
     * Length in chars, valid only while cachedCurrentLengthIsCorrect is true; writes and truncate
     * clear the flag because they change the length.
     */
    private long cachedCurrentLength=0;
    private boolean cachedCurrentLengthIsCorrect=false;
    private OracleImplStatement implstmt;
    /**
     * Created on first use and reset before each use, shared by find and mywriteData; reuse works
     * because each call completes its round trip before returning.
     */
    private OracleInternalParameterSet paramSet=null;
   
    public OracleImplClob(byte[] clobloc, OracleImplStatement implStmt) throws SQLException {
    	super(implStmt.comm.exceptions);    	
    	implstmt=implStmt;
    	cachedCurrentLengthIsCorrect=false;
    	// Charset id is the big-endian 16-bit value at bytes 32 and 33, e.g. 0x07 and 0xD0 give
    	// 2000; it is set before setLocator because the embedded-data decoding depends on it.
    	ClobcharSet = ((clobloc[32] & 0xff) << 8) + (clobloc[33] & 0xff);
    	setLocator(clobloc);
    }

    /**
     * Decodes character data the server embedded at the end of the locator when every layout check
     * below passes; each check after the reset that returns early leaves the count at zero so
     * reads go to the server.
     */
    protected void processLocatorForEmbeddedData() throws SQLException {
	// For charset encoding the decoder is chosen first; a charset id matching neither connection
	// charset falls back to the connection decoder and returns before the embedded fields are
	// reset.
	if (m_encodingType == ENCODING_CHARSET) {
	    // For ENCODING_CHARSET, decode the bytes to UTF16
	    if (ClobcharSet == implstmt.implConn.currentOraCharset) {
            m_transliteratorForCharsetEncoding = implstmt.implConn.comm.transliterator;
	    } else if (ClobcharSet == implstmt.implConn.originalReportedOraNCharset) {
            m_transliteratorForCharsetEncoding = implstmt.implConn.comm.transliteratorForNationalCharset;
	    } else {
            m_transliteratorForCharsetEncoding =implstmt.implConn.comm.transliterator;
		return;
	    }
	}
	// Cleared before the checks so any check below that returns leaves no chars from a previous
	// locator.
	m_numCharsEmbeddedWithinLocator = 0;
	m_charsEmbeddedWithinLocator = null;
	// Locators fetched by a statement whose SQL has FOR UPDATE are always read from the server.
	if (implstmt.getSQL().hasForUpdate()) {
	    return;
	}
        // Locators of 101 bytes or fewer are too short to hold the marker byte and data of either
        // layout.
        if( cloblocator.length <= 101 ) return;
	boolean longDS = (cloblocator[ENDIAN_BYTE] == MULTI_CHAR_INDICATOR);
	// lengthOffset: two-byte length of the embedded data; dataOffset: marker byte preceding the data
	int lengthOffset;
	int dataOffset;
	// Long layout: byte 92 decides; 0x21 means no embedded data, 0x00 puts the length at 93 and
	// the marker at 95, any other value puts them at 94 and 96. The short layout has length at 94
	// and marker at 101.
	if (longDS) {
	    byte csetById = cloblocator[92];
	    if (csetById == ((byte)0x21)) {
		return;
	    }
	    lengthOffset = (csetById == (byte)0x00) ? 93 : 94;
	    dataOffset = lengthOffset + 2;
	} else {
	    lengthOffset = 94;
	    dataOffset = 101;
	}
	// Embedded data is present only when the marker byte is 0x01.
	if (cloblocator[dataOffset] != 0x01) {
	    return;
	}
	int length = (cloblocator[lengthOffset] << 8) + (cloblocator[lengthOffset+1] & 0xff);
	int maxCharLength = length;
	// The length must cover exactly the bytes after the marker; e.g. a 120-byte short-layout
	// locator needs length 120 - 101 - 1 = 18.
	if (length != cloblocator.length - dataOffset - 1) {
	    return;
	}
	// The buffer holds one char per data byte and processDataBytes returns how many it filled,
	// e.g. 18 big-endian UCS2 bytes yield 9.
	m_charsEmbeddedWithinLocator = new char[ maxCharLength ];
	m_numCharsEmbeddedWithinLocator = processDataBytes(m_charsEmbeddedWithinLocator, 0, cloblocator, dataOffset+1, length);
    }
    /**
     * With MULTI_CHAR_BYTE's top bit set, the two listed server versions follow the connection
     * byte order (256 giving little-endian), other versions below 1000000000 use the tagged
     * int-array form, and later ones read the 0x40 bit of ENDIAN_BYTE; without that top bit the
     * data is in the CLOB's charset.
     */
    private int chooseEncoding() {
	if ((cloblocator[MULTI_CHAR_BYTE] & ~0x7f) == MULTI_CHAR_INDICATOR){
	    if (implstmt.implConn.oracleServerVersion == 801070000L || implstmt.implConn.oracleServerVersion == 801060000L) {
		return implstmt.implConn.byteOrder == 256 ? ENCODING_LITTLEENDIANUNICODE : ENCODING_BIGENDIANUNICODE;
	    }
	    if (implstmt.implConn.oracleServerVersion < 1000000000L) {
		return ENCODING_INTARRAY;
	    }
	    // Use the ENDIAN_BYTE to determine endian setting
	    return ((cloblocator[ENDIAN_BYTE] & LITTLE_ENDIAN_INDICATOR) == LITTLE_ENDIAN_INDICATOR) ?
		ENCODING_LITTLEENDIANUNICODE : ENCODING_BIGENDIANUNICODE;
	}
	return ENCODING_CHARSET;
    }

    /**
     * Order matters: the locator is stored before chooseEncoding reads its flag bytes, and the
     * encoding is set before the embedded data is decoded with it.
     */
    private void setLocator(byte[] clobloc) throws SQLException {
	cloblocator = clobloc;
	m_encodingType = chooseEncoding();
	processLocatorForEmbeddedData();
    }

    /**
     * Decodes nByteToRead bytes from buffer at byteOffset into readbuffer at readbufferposition
     * and returns the char count; zero or negative byte counts return 0 without touching either
     * array, which lets readData pass a null buffer when no data came back.
     */
    private int processDataBytes(char[] readbuffer, int readbufferposition, byte[] buffer, int byteOffset, int nByteToRead) throws SQLException {
	int totalCharsDecoded = 0;
	if (nByteToRead > 0) {
	    switch (m_encodingType) {
	    case ENCODING_LITTLEENDIANUNICODE:
		UtilDataConversions.LittleEndianByteArrayToUCS2CharArray(buffer , byteOffset, readbuffer, readbufferposition, nByteToRead);
		totalCharsDecoded = nByteToRead/2;
		break;
	    case ENCODING_BIGENDIANUNICODE:
		UtilDataConversions.ByteArrayToUCS2CharArray(buffer , byteOffset, readbuffer, readbufferposition, nByteToRead);
		totalCharsDecoded = nByteToRead/2;
		break;
	    case ENCODING_INTARRAY:
		// Tagged form: each char starts with a tag byte, 0 for a NUL char, 1 for a one-byte value,
		// 2 for a big-endian two-byte value; e.g. 02 00 41 01 42 decodes to 'A' and 'B' with
		// counter 2. Any other tag is consumed with no char written.
		int bytePosition = byteOffset;
		int bytePositionEnd = bytePosition+nByteToRead;
		int counter = 0;
		while (bytePosition < bytePositionEnd) {
		    switch (buffer[bytePosition++]) {
		    case 0:
			readbuffer[readbufferposition+counter++] = (char)(0);
			break;
		    case 1:
			readbuffer[readbufferposition+counter++] = (char)(buffer[bytePosition++] & 255);
			break;
		    case 2:
			// A tag 2 too close to the end reads past the array, and that is turned into an
			// SQLException.
			try{
			readbuffer[readbufferposition+counter++] = (char)(((buffer[bytePosition++] & 255) << 8) | (buffer[bytePosition++] & 255));
			}catch(ArrayIndexOutOfBoundsException e){
			    throw implstmt.comm.exceptions.getException(e);
			}
			break;
		    }
		}
		totalCharsDecoded = counter;
		break;
	    case ENCODING_CHARSET:
		// Charset 2000 is decoded as big-endian UCS2, two bytes per char; charset 31 one byte per
		// char; any other goes through the chosen transliterator, which reports its own char
		// count.
		if (ClobcharSet == 2000) {
		    // UTF16
		    UtilDataConversions.ByteArrayToUCS2CharArray(buffer , byteOffset, readbuffer, readbufferposition, nByteToRead);
		    totalCharsDecoded = nByteToRead/2;
		} else if (ClobcharSet == 31) {
		    UtilDataConversions.AsciiByteArrayToUCS2CharArray(buffer , byteOffset, readbuffer, readbufferposition, nByteToRead);
		    totalCharsDecoded = nByteToRead;
		} else {
		    try {
			totalCharsDecoded = m_transliteratorForCharsetEncoding.decode(buffer , byteOffset, nByteToRead, readbuffer, readbufferposition);
		    } catch(Exception e) {
			throw implstmt.comm.exceptions.getException(e);
		    }
		}
		break;
	    }
	}
	return totalCharsDecoded;
    }

    /**
     * Creates a temporary CLOB on the server in the given charset, adopts the returned locator,
     * then fills it from the parameter's value when theCharCopyLoc is null or from theCharCopyLoc
     * otherwise; an empty theCharCopyLoc leaves the LOB empty and the length uncached.
     */
    public OracleImplClob(OracleImplStatement implstmt, BaseParameter parameter,
            int theClobcharSet, boolean useVersion7CreateTempLOB,
            String theCharCopyLoc, byte[] theByteCopyLoc) throws SQLException {
    	super(implstmt.comm.exceptions);
    	this.implstmt=implstmt;
        OracleNet8NSPTDAPacket TNSPacket = this.implstmt.implConn.NSPTDAPacket;
        
        ClobcharSet = theClobcharSet;
        // A blank 86-byte locator with only byte 1 set is sent; the reply supplies the real
        // locator in SourceLobLocator.
        cloblocator = new byte[86];
        cloblocator[1] = 0x54;

        TTIFUN_OLOBOPS temp_otioln = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_TMPCREATE, this.implstmt.implConn);

        temp_otioln.SourceLobLocator = cloblocator;
        // The flag only changes the source offset sent with the create request, 2 instead of 1.
        if (useVersion7CreateTempLOB) {
          temp_otioln.SourceOffset = 2L;
        } else {
          temp_otioln.SourceOffset = 1L;
        }
        temp_otioln.DestinationOffset = 112;
        temp_otioln.DestinationLength = 10;
        temp_otioln.brequestLobamt = true;
        temp_otioln.LobAmt = 10L;
        temp_otioln.brequestIfnull = true;
        temp_otioln.CharSet = (short)ClobcharSet;
        temp_otioln.lobscnldata = new int[1];
        temp_otioln.lobscnldata[0] = 0;

        TNSPacket.appendTTISubPacket(temp_otioln);
        TNSPacket.sendRequest();
        TNSPacket.receiveReply();

        TTIOERDataPacket myTTIOERDataPacket = new TTIOERDataPacket(this.implstmt.implConn);
        this.implstmt.implConn.processReply(temp_otioln, myTTIOERDataPacket);
        // A server error aborts construction with error 6001 carrying the server message, SQL
        // state and code, the pattern every request in this class follows.
        if (myTTIOERDataPacket.retCode != 0) {
        	String[] substrings={myTTIOERDataPacket.errMsg};
        	throw implstmt.comm.exceptions.getException(
                6001,substrings, 
                myTTIOERDataPacket.getSQLState(), 
                myTTIOERDataPacket.retCode);
        }
        // The reply's locator is parsed now so the writes below use its encoding.
        setLocator(temp_otioln.SourceLobLocator);
        
        // LOB positions are 1-based; this is the char position for the next chunk.
        long startPositionForNextAppend=1L;
        
        if (theCharCopyLoc == null) {
          int dataType = parameter.getType();
          Reader aReader;
          // The listed type codes are read as a character stream; any other type is fetched as a
          // String and wrapped in a reader.
          if ((dataType == 18) || (dataType == 10) || (dataType == 15) || (dataType == 2) || (dataType == 14) || (dataType == 17) || (dataType == 20))
          {
            aReader = 
              parameter.getCharacterStreamReader(-1, implstmt.implConn.connection, this.implstmt.comm.exceptions);
          }
          else {
            String temp = 
            		parameter.getString(-1, implstmt.comm.exceptions);
            aReader = new StringReader(temp);
          }

          // Chunks are sized by the connection's maximum LOB chunk size; e.g. 10000 chars with a
          // 4096 chunk, if each read fills the buffer, are written at positions 1, 4097 and 8193
          // as 4096, 4096 and 1808 chars.
          char[] buffer = new char[(int)getMaxChunkSize()];
          int numRead = 0;
          try {
            while ((numRead = aReader.read(buffer)) > 0)
            {
              mywriteData(startPositionForNextAppend, buffer, 0, numRead, null);
              startPositionForNextAppend += numRead;
            }
          } catch (IOException e) {
        	  throw implstmt.comm.exceptions.getException(e);
          }
          // Set after the loop because each mywriteData call clears the flag;
          // startPositionForNextAppend - 1 is the chars written, 10000 in the example.
          this.cachedCurrentLengthIsCorrect = true;
          this.cachedCurrentLength= startPositionForNextAppend -1;
        }
        else if (theCharCopyLoc.length() != 0) {
          // The whole string goes in one write; theByteCopyLoc, when given, is sent instead of
          // encoding the chars, but only under charset encoding with a charset other than 2000.
          char[] buffer = theCharCopyLoc.toCharArray();
          mywriteData(startPositionForNextAppend, buffer, 0, buffer.length, theByteCopyLoc);
          startPositionForNextAppend += buffer.length;
          cachedCurrentLength=startPositionForNextAppend-1;
          cachedCurrentLengthIsCorrect=true;
        }
    }
    
    /**
     * Also sizes the copy buffer in the temporary-LOB constructor, cast to int there.
     */
    public long getMaxChunkSize() {
      return implstmt.implConn.m_maxLOBChunkSize;
    }

    /**
     * Searching is done on the server by find.
     */
    public boolean supportsSearch() {
      return true;
    }

    /**
     * Searches on the server with dbms_lob.instr for the first occurrence of pattern at or after
     * startingLocation, which is cast to int, and returns its 1-based position or -1.
     */
    public long find(String pattern, long startingLocation) throws SQLException {
      int offset = (int)startingLocation;
      byte[] patternBytes;
      try
      {
        // The pattern is encoded as big-endian UTF-16 for charset 2000, otherwise with the
        // connection writer's transliterator; an unsupported encoding becomes error 1009.
        if (ClobcharSet == 2000)
        {
          patternBytes = pattern.getBytes("UTF-16BE");
        }
        else
        {
          patternBytes = implstmt.implConn.NSPTDAPacket.writer.getTransliterator().encode(pattern);
        }
      } catch (UnsupportedEncodingException uee) {
    	  throw implstmt.comm.exceptions.getException(new UtilException(1009));
      }
      catch (UtilException e)
      {
    	  throw implstmt.comm.exceptions.getException(e);
      }

      OracleNet8NSPTDAPacket TNSPacket = implstmt.implConn.NSPTDAPacket;
      TTIFUN_OALL8 clobfunction = new TTIFUN_OALL8(implstmt.implConn);

      clobfunction.setOptions(1065);
      // Bind order must match the placeholders: the result first, then locator, pattern, offset
      // and occurrence, as added below.
      clobfunction.setCommandText("begin :rslt := dbms_lob.instr(:lctr,:ptrn,:offset,:occ); end;");
      clobfunction.setCursorID(implstmt.implConn.getCursorID());

      if (paramSet == null) {
    	  paramSet = new OracleInternalParameterSet();
      } else {
    	  paramSet.reset();
      }


      // Slot 0 receives the numeric result read back after the reply.
      OracleInternalParameter oa8param = paramSet.getAvailableParameter();
      oa8param.setInfo(OracleNet8Define.ORA_VARNUM, 0, 0, 16, 0, 0, implstmt.comm.transliterator);
      oa8param.m_direction = OracleInternalParameter.OUT;

      OracleInternalParameter currentParam = paramSet.getAvailableParameter();
      currentParam.setInfo(OracleNet8Define.ORA_CLOB, 0, 0, this.cloblocator.length, 0, 0, implstmt.comm.transliterator);
      currentParam.m_nativeDataIn = cloblocator;
      currentParam.m_nativeDataInLength = this.cloblocator.length;
      currentParam.m_direction = OracleInternalParameter.IN;

      // Only the first 4096 pattern bytes are sent.
      int patternLength = patternBytes.length > 4096 ? 4096 : patternBytes.length;
      currentParam = paramSet.getAvailableParameter();
      currentParam.setInfo(OracleNet8Define.ORA_VARCHAR, 0, 0, patternLength, 0, 0, implstmt.comm.transliterator);
      currentParam.m_nativeDataIn = patternBytes;
      currentParam.m_nativeDataInLength = patternLength;
      currentParam.m_direction = OracleInternalParameter.IN;

      currentParam = paramSet.getAvailableParameter();
      currentParam.setInfo(OracleNet8Define.ORA_VARNUM, 0, 0, 16, 0, 0, implstmt.comm.transliterator);

      // OracleVNU.convertIntToVNU writes the offset into a 22-byte buffer and returns how many
      // bytes it used, which becomes the bind length.
      byte[] tooffset = new byte[22];
      int length = OracleVNU.convertIntToVNU(tooffset, 0, offset);
      currentParam.m_nativeDataIn = tooffset;
      currentParam.m_nativeDataInLength = length;
      currentParam.m_direction = OracleInternalParameter.IN;

      currentParam = paramSet.getAvailableParameter();
      currentParam.setInfo(OracleNet8Define.ORA_VARNUM, 0, 0, 16, 0, 0, implstmt.comm.transliterator);

      byte[] occur = new byte[22];
      // Occurrence 1 asks for the first match.
      length = OracleVNU.convertIntToVNU(occur, 0, 1);
      currentParam.m_nativeDataIn = occur;
      currentParam.m_nativeDataInLength = length;
      currentParam.m_direction = OracleInternalParameter.IN;

      clobfunction.setParameters(paramSet);

      TNSPacket.appendTTISubPacket(clobfunction);
      // The bind values travel in a data subpacket appended after the call in the same request.
      TTIRXDDataPacket rxd0data = new TTIRXDDataPacket(implstmt.implConn);
      rxd0data.setParameters(paramSet);

      TNSPacket.appendTTISubPacket(rxd0data);

      TNSPacket.sendRequest();
      TNSPacket.receiveReply();
      TTIOERDataPacket myTTIOERDataPacket = new TTIOERDataPacket(implstmt.implConn);

      implstmt.implConn.processReply(null, myTTIOERDataPacket);

      if (myTTIOERDataPacket.retCode != 0) {
    	  String[] substrings={myTTIOERDataPacket.errMsg};
          throw implstmt.comm.exceptions.getException(
              6001,substrings, 
              myTTIOERDataPacket.getSQLState(), 
              myTTIOERDataPacket.retCode);
      }
      // Reads the data subpacket that fills the result slot in paramSet.
      TNSPacket.getNextTTISubpacket(rxd0data);
      OracleInternalParameter retValueParam = paramSet.paramSet[0];

      long value = OracleVNU.convertVNUToLong(
          retValueParam.getSingleOutputValue(implstmt.comm.exceptions),
          retValueParam.getSingleOutputValueLength(implstmt.comm.exceptions),
          implstmt.comm.exceptions);
      // dbms_lob.instr returns 0 when the pattern is absent, mapped to -1 here.
      if (value == 0) {
        value = -1L;
      }
      return value;
    }

    /**
     * Embedded chars take precedence, then the cache; only otherwise does a length request go to
     * the server, whose answer arrives in LobAmt and stays cached until the next write or
     * truncate.
     */
    public long getLength() throws SQLException {
      if (this.m_numCharsEmbeddedWithinLocator > 0) {
        return this.m_numCharsEmbeddedWithinLocator;
      }
      if (this.cachedCurrentLengthIsCorrect) {
        return this.cachedCurrentLength;
      }
      OracleNet8NSPTDAPacket TNSPacket = implstmt.implConn.NSPTDAPacket;

      TTIFUN_OLOBOPS temp_otioln = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_GETLEN, this.cloblocator, this.implstmt.implConn);
      TNSPacket.appendTTISubPacket(temp_otioln);

      TNSPacket.sendRequest();
      TNSPacket.receiveReply();

      TTIOERDataPacket myTTIOERDataPacket = new TTIOERDataPacket(implstmt.implConn);
      this.implstmt.implConn.processReply(temp_otioln, myTTIOERDataPacket);
      if (myTTIOERDataPacket.retCode != 0) {
    	  String[] substrings={myTTIOERDataPacket.errMsg};
          throw implstmt.comm.exceptions.getException(
              6001,substrings, 
              myTTIOERDataPacket.getSQLState(), 
              myTTIOERDataPacket.retCode);
      }
      this.cachedCurrentLength = temp_otioln.LobAmt;
      this.cachedCurrentLengthIsCorrect = true;

      return this.cachedCurrentLength;
    }

    /**
     * Does nothing; the locator and cached length stay as they were.
     */
    public void close()
      throws SQLException
    {
    }

    /**
     * Reads up to lengthToReadInUCS2CodeUnit chars from the 1-based offsetInLocator into theBuffer
     * at bufferOffset and returns the chars decoded.
     */
    public int readData(char[] theBuffer, int bufferOffset, long offsetInLocator, int lengthToReadInUCS2CodeUnit)
    throws SQLException {
      if (this.m_numCharsEmbeddedWithinLocator > 0) {
    	// Embedded data is copied locally, offset 1 mapping to index 0, and the requested length
    	// is returned as given.
    	System.arraycopy(this.m_charsEmbeddedWithinLocator, ((int)offsetInLocator) - 1, theBuffer, bufferOffset, lengthToReadInUCS2CodeUnit);
        return lengthToReadInUCS2CodeUnit;
      }

      byte[] buffer = null;
      int nByteToRead = 0;
      OracleNet8NSPTDAPacket TNSPacket = implstmt.implConn.NSPTDAPacket;

      TTIFUN_OLOBOPS temp_otioln = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_READ, this.cloblocator, this.implstmt.implConn);
      temp_otioln.SourceLobLocator = cloblocator;
      temp_otioln.brequestLobamt = true;
      // The read amount is given in chars, not bytes.
      temp_otioln.LobAmt = lengthToReadInUCS2CodeUnit;
      temp_otioln.SourceOffset = offsetInLocator;

      TNSPacket.appendTTISubPacket(temp_otioln);

      TNSPacket.sendRequest();
      TNSPacket.receiveReply();

      TTIOERDataPacket myTTIOERDataPacket = new TTIOERDataPacket(implstmt.implConn);
      // Reads the error packet when one comes first, so its error is raised below.
      int op = this.implstmt.implConn.processReply(temp_otioln, myTTIOERDataPacket);
      if (myTTIOERDataPacket.retCode != 0) {
    	  String[] substrings={myTTIOERDataPacket.errMsg};
          throw implstmt.comm.exceptions.getException(
              6001,substrings, 
              myTTIOERDataPacket.getSQLState(), 
              myTTIOERDataPacket.retCode);
      }
      // Only a LOB data reply carries bytes; otherwise buffer stays null and nByteToRead 0, so
      // processDataBytes returns 0.
      if (op == OracleNet8Define.TTILOBD) {
        TTIRXDDataPacket myTTIRXDDataPacket = new TTIRXDDataPacket(implstmt.implConn);
        TNSPacket.getNextTTISubpacket(myTTIRXDDataPacket);
        buffer = myTTIRXDDataPacket.readRXDDataWithoutIndicator(lengthToReadInUCS2CodeUnit, TNSPacket.reader, exceptions);          
        nByteToRead = buffer.length;
      }

      // A second pass consumes the rest of the reply after the data, which may carry an error
      // raised next.
      this.implstmt.implConn.processReply(temp_otioln, myTTIOERDataPacket);
      if (myTTIOERDataPacket.retCode != 0) {
    	  String[] substrings={myTTIOERDataPacket.errMsg};
          throw implstmt.comm.exceptions.getException(
              6001,substrings, 
              myTTIOERDataPacket.getSQLState(), 
              myTTIOERDataPacket.retCode);
      }
      return processDataBytes(theBuffer, bufferOffset, buffer, 0, nByteToRead);
    }

    /**
     * Trims the server LOB to length chars, re-parses the locator from the reply and drops the
     * cached length.
     */
    public void truncate(long length) throws SQLException {
      OracleNet8NSPTDAPacket TNSPacket = implstmt.implConn.NSPTDAPacket;

      TTIFUN_OLOBOPS temp_otioln = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_TRIM, this.cloblocator, this.implstmt.implConn);
      temp_otioln.brequestLobamt = true;
      temp_otioln.LobAmt = length;

      TNSPacket.appendTTISubPacket(temp_otioln);

      TNSPacket.sendRequest();
      TNSPacket.receiveReply();

      TTIOERDataPacket myTTIOERDataPacket = new TTIOERDataPacket(this.implstmt.implConn);
      this.implstmt.implConn.processReply(temp_otioln, myTTIOERDataPacket);
      if (myTTIOERDataPacket.retCode != 0) {
    	  String[] substrings={myTTIOERDataPacket.errMsg};
          throw implstmt.comm.exceptions.getException(
              6001,substrings, 
              myTTIOERDataPacket.getSQLState(), 
              myTTIOERDataPacket.retCode);
      }
      // Re-parsing refreshes the encoding and any embedded chars from the locator in the reply.
      setLocator(temp_otioln.SourceLobLocator);

      this.cachedCurrentLengthIsCorrect = false;
    }

	// Encodes the characters according to the locator's encoding and sends them
	// in a single OLOBOPS write request followed by an RXD data packet.
	public int mywriteData(long offset, char[] buffer,int byteOffset, int numChars, byte[] utf8bytes) throws SQLException {
		  // byteOffset is the index of the first char in buffer; the chars become clobbytes by the
		  // reverse of processDataBytes's decoding.
		  byte[] clobbytes = null;
		  switch (this.m_encodingType) {
		  case ENCODING_LITTLEENDIANUNICODE:
			  clobbytes = UtilDataConversions.UCS2CharArrayToLittleEndianByteArray(buffer, byteOffset, numChars);
			  break;
		  case ENCODING_BIGENDIANUNICODE:
			  clobbytes = UtilDataConversions.UCS2CharArrayToByteArray(buffer, byteOffset, numChars);
			  break;
		  case ENCODING_INTARRAY:
			  // Tagged form always uses tag 2 with a big-endian two-byte value, three bytes per
			  // char; e.g. 'A' becomes 02 00 41.
			  int counter = 0;
			  clobbytes = new byte[numChars*3];
			  for (int i=0;i<numChars;i++,byteOffset++,counter+=3) {
				  clobbytes[counter]=(byte)0x02;
				  clobbytes[counter+1]=(byte)((buffer[byteOffset]>>8) & 0x00FF);
				  clobbytes[counter+2]=(byte)(buffer[byteOffset] & 0x00FF);
			  }
			  break;
		  case ENCODING_CHARSET:
			  if (ClobcharSet == 2000) {
				  clobbytes = UtilDataConversions.UCS2CharArrayToByteArray(buffer, byteOffset, numChars);
			  } else {
				  // Pre-encoded utf8bytes, when given, are sent unchanged and the chars in buffer
				  // are ignored, so the caller must pass bytes matching them.
				  if (utf8bytes == null) {
					  UtilTransliterator transliterator = implstmt.implConn.comm.getReader().getTransliterator();
					  try {
						  clobbytes = transliterator.encode(buffer, byteOffset, numChars);
					  } catch (UtilException e) {
						  throw implstmt.comm.exceptions.getException(e);
					  }
				  } else {
					  clobbytes=utf8bytes;
				  }
			  }
			  break;
		  }

		  OracleNet8NSPTDAPacket TNSPacket = implstmt.implConn.NSPTDAPacket;

		  TTIFUN_OLOBOPS temp_otioln = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_WRITE, this.cloblocator, this.implstmt.implConn);
		  temp_otioln.SourceLobLocator = this.cloblocator;
		  temp_otioln.brequestLobamt = true;
		  // LobAmt is the char count and SourceOffset the 1-based char position to write at.
		  temp_otioln.LobAmt = numChars;
		  temp_otioln.SourceOffset = offset;

		  TNSPacket.appendTTISubPacket(temp_otioln);

		  if (paramSet == null) {
			  paramSet = new OracleInternalParameterSet();
		  } else {
			  paramSet.reset();
		  }

		  // A single raw parameter carries the encoded bytes in the LOB data subpacket that
		  // follows the write call.
		  OracleInternalParameter currentParam = paramSet.getAvailableParameter();
		  currentParam.setInfo(OracleNet8Define.ORA_RAW, 0, 0, 0, 0, 0, implstmt.comm.transliterator);
		  currentParam.m_nativeDataIn = clobbytes;
		  currentParam.m_nativeDataInLength = clobbytes.length;
		  currentParam.m_direction = OracleInternalParameter.IN;

		  TTIRXDDataPacket packetRXD0 = new TTIRXDDataPacket(implstmt.implConn, OracleNet8Define.TTILOBD);

		  packetRXD0.setParameters(paramSet);
		  TNSPacket.appendTTISubPacket(packetRXD0);

		  TNSPacket.sendRequest();
		  TNSPacket.receiveReply();

		  TTIOERDataPacket myTTIOERDataPacket = new TTIOERDataPacket(implstmt.implConn);
		  implstmt.implConn.processReply(temp_otioln, myTTIOERDataPacket);
		  if (myTTIOERDataPacket.retCode != 0) {
	      	  String[] substrings={myTTIOERDataPacket.errMsg};
	          throw implstmt.comm.exceptions.getException(
	              6001,substrings, 
	              myTTIOERDataPacket.getSQLState(), 
	              myTTIOERDataPacket.retCode);
	      }
		  // The reply's locator replaces the current one, and the cached length is dropped since
		  // the write may extend the LOB.
		  setLocator(temp_otioln.SourceLobLocator);
		  this.cachedCurrentLengthIsCorrect = false;

		  // Returns LobAmt as left after the reply is processed, which starts as numChars.
		  return (int) temp_otioln.LobAmt;
		}

	/**
	 * Public write path; passes null so the chars are always encoded here.
	 */
	public int writeData(long offset, char[] buffer,int byteOffset, int numChars) throws SQLException {
	  return mywriteData(offset, buffer, byteOffset, numChars, null);
	}

}
