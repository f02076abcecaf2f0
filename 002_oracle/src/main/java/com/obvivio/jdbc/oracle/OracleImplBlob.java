/*
 * Wraps a binary LOB or BFILE locator and performs reads, writes, trims, length queries and
 * pattern searches on it by exchanging TTI subpackets over the connection's shared NSPTDA packet.
 * Each operation appends a request subpacket, sends it, receives the reply and passes it through
 * processReply into a TTIOERDataPacket; a non-zero return code becomes exception 6001 carrying the
 * server message. Locators returned by the server go through setLocator, which rescans them for a
 * value embedded in the locator so that reads and lengths can skip the server. The length is
 * cached after a server query or a full initial write, and writeData and truncate clear that
 * cache. BFILEs are opened lazily by checkBFILEOpen before reads and searches and closed by close,
 * while writes and truncates on them throw.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.OracleNet8Define;
import com.obvivio.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.obvivio.jdbc.oracle.net8.TTIFUN_OALL8;
import com.obvivio.jdbc.oracle.net8.TTIFUN_OLOBOPS;
import com.obvivio.jdbc.oracle.net8.TTIOERDataPacket;
import com.obvivio.jdbc.oracle.net8.TTIRXDDataPacket;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseExceptions;
import com.obvivio.jdbc.oraclebase.BaseImplBlob;
import com.obvivio.jdbc.db2base.BaseParameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class OracleImplBlob extends BaseImplBlob {

    private static String footprint =
        "$Revision:   3.36.1.2  $";

    /**
     * Locator bytes sent with every LOB request; replaced whenever a reply carries an updated
     * locator, since later requests must use the newest one.
     */
    public byte bloblocator[];
    /**
     * Supplies the connection, its session packet, the exception factory and the statement SQL
     * that the embedded-data check inspects.
     */
    private OracleImplStatement implstmt;  
    /**
     * Set only by the three-argument constructor; it makes truncate and writeData throw and makes
     * find and readData open the file first.
     */
    private boolean IsBFILE = false;
    /**
     * Set by checkBFILEOpen and cleared by close, so close contacts the server only for a file
     * that was actually opened.
     */
    private boolean IsBFILEOpen = false;
    // length last read from or written to the server
    private long cachedCurrentLength = 0;

    // cleared whenever the LOB is written or truncated
    private boolean cachedCurrentLengthIsCorrect = false;

    /**
     * Created on first use by find or writeData and reset on each later call, so both methods
     * reuse the same bind parameter objects.
     */
    private OracleInternalParameterSet paramSet = null;
    /**
     * Zero means the value must be fetched from the server; otherwise it is the number of value
     * bytes stored at the end of the locator.
     */
    private int m_numBytesEmbeddedWithinLocator;
    /**
     * Index of the embedded-value indicator byte; value bytes start right after it, so a 1-based
     * Address of 1 maps to index indicator + 1.
     */
    private int offsetToValueInLocatorIndicator;


    public OracleImplBlob(byte nbloblocator[],
                          OracleImplStatement stmtimpl) {
        super(stmtimpl.comm.exceptions);
        IsBFILE = false;
        cachedCurrentLengthIsCorrect = false;
        IsBFILEOpen = false;        
        // implstmt must be assigned before setLocator, because the embedded-data check reads the
        // statement's SQL through it.
        implstmt = stmtimpl;
        setLocator(nbloblocator);
    }
                       
    public OracleImplBlob(byte nbloblocator[],
                          OracleImplStatement stmtimpl, boolean bflag) {
        super(stmtimpl.comm.exceptions);
        // bflag decides whether the locator is treated as a BFILE, which affects write, truncate,
        // read, find and close.
        IsBFILE = bflag;
        cachedCurrentLengthIsCorrect = false;
        IsBFILEOpen = false;                
        implstmt = stmtimpl;        
        setLocator(nbloblocator);
    }

    /* creating a new temporary BLOB */
    public OracleImplBlob(OracleImplStatement stmtimpl, BaseParameter oparam, byte[] bytevalue) throws SQLException {
        super(stmtimpl.comm.exceptions);
        implstmt = stmtimpl;  
        // The create request is built on a fresh 86-byte buffer with one byte preset; the server
        // returns the real temporary locator in SourceLobLocator.
        OracleNet8NSPTDAPacket sessiontda = implstmt.implConn.NSPTDAPacket;
        bloblocator = new byte[86]; 
        bloblocator[1] = 84;
        TTIFUN_OLOBOPS ttiolobops = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_TMPCREATE, implstmt.implConn);
        ttiolobops.SourceLobLocator=bloblocator;
        ttiolobops.DestinationLength = 10;
        ttiolobops.SourceOffset = 1;
        ttiolobops.DestinationOffset = 113;
        ttiolobops.brequestLobamt = true;
        ttiolobops.LobAmt = 2;
        ttiolobops.brequestIfnull=true;
        ttiolobops.CharSet = 1;
        ttiolobops.lobscnldata = new int[1]; 
        ttiolobops.lobscnldata[0] = 0;
        // Append, send, receive, then processReply fills both the OLOBOPS fields and the error
        // packet; every operation in this class follows this order.
        sessiontda.appendTTISubPacket(ttiolobops);
        sessiontda.sendRequest();
        sessiontda.receiveReply();
        TTIOERDataPacket ttioer = new TTIOERDataPacket(implstmt.implConn);
        implstmt.implConn.processReply(ttiolobops, ttioer);
        // The server's message, SQL state and return code are passed on in exception 6001; the
        // same check follows every exchange below.
        if (ttioer.retCode != 0) {
            String as[] = new String[1];
            as[0] = ttioer.errMsg;
            throw implstmt.comm.exceptions.getException(6001, as, ttioer.getSQLState(), ttioer.retCode);
        }
        // The returned locator must be adopted before writing, because writeData sends the current
        // bloblocator.
        setLocator(ttiolobops.SourceLobLocator);
        InputStream myIS;
        long offset = 1;
        // With no byte array, the value comes from the parameter: a string is converted to bytes
        // through the parameter's transliterator, anything else is read as a binary stream of
        // unspecified length (-1).
        if (bytevalue == null) {
            if (oparam.getType() == BaseData.STRING) {
                String stringvalue = (String) oparam.getObject();
                myIS = new ByteArrayInputStream(BaseParameter.stringToBytes(stringvalue, oparam.transliterator, implstmt.comm.exceptions));
            } else {
                myIS = oparam.getBinaryStream(-1, implstmt.implConn.connection, implstmt.comm.exceptions);
            }
            // The buffer is sized to the connection's maximum LOB chunk, so each writeData call
            // sends at most one chunk; the loop ends when read returns 0 or -1.
            byte mybuf []= new byte[(int) getMaxChunkSize()];
            try {
                int bytesRead;
                while (( bytesRead=myIS.read(mybuf)) > 0 ) {
                    writeData(offset,mybuf,0,bytesRead);
                    // offset is the 1-based LOB position: writing 5000 bytes as 4096 + 904 leaves
                    // offset at 5001, so the cached length offset-1 is 5000.
                    offset += bytesRead;
                }
            } catch (IOException ex) {
                // I/O failures from the parameter stream are rethrown as SQL exceptions.
                throw this.implstmt.comm.exceptions.getException(ex);
            }        
            // The cache is set after the loop because each writeData call clears it; an empty
            // stream leaves a valid cached length of 0.
            cachedCurrentLength = offset-1;
            cachedCurrentLengthIsCorrect = true;
        } else {
            // An empty array writes nothing and leaves the cache invalid, so getLength will ask
            // the server.
            if (bytevalue.length != 0) {
                int nRemaining = bytevalue.length; 
                int nByteOffset = 0; 
                int writelen = (int) getMaxChunkSize (); 
                // Example with 10000 bytes and a 4096-byte chunk: writes of 4096, 4096 and 1808
                // bytes at positions 1, 4097 and 8193, leaving nRemaining at 0 and the length at
                // 10000.
                for (; nRemaining > 0; nRemaining -= writelen) { 
                    writelen = Math.min (writelen, nRemaining); 
                    writeData(offset,bytevalue,nByteOffset,writelen); 
                    offset += writelen;
                    nByteOffset += writelen; 
                } 
                cachedCurrentLength = offset-1;
                cachedCurrentLengthIsCorrect = true;
            }
        }
   }


    /**
     * Operations that receive a locator from the server pass it through here, so the embedded-data
     * fields always describe the current locator.
     */
    private void setLocator(byte nbloblocator[]) {
        bloblocator = nbloblocator;   
        processLocatorForEmbeddedData();
    }

    // Small LOB values may be carried inside the locator itself. When that is
    // the case, m_numBytesEmbeddedWithinLocator holds their size, so reads and
    // the length can be served from the locator without a network round-trip.
    protected void processLocatorForEmbeddedData() {
        // Reset first, so every early return below leaves the count at zero and no value from an
        // earlier locator survives.
        m_numBytesEmbeddedWithinLocator = 0;

        // statements with a FOR UPDATE clause always go to the server
        if (implstmt.getSQL().hasForUpdate()) return;

        // locators this short carry no embedded value
        if (bloblocator.length <= 101) return;

        // position of the two length bytes of the embedded value
        int lengthPosition;
        // Byte 7 selects the layout: for 0x80 the length position depends on byte 92 and the
        // indicator sits two bytes after the length; otherwise fixed positions 94 and 101 are
        // used.
        boolean isTemporary = bloblocator[7] == (byte) 0x80;
        if (isTemporary) {
            byte isOptBfile = bloblocator[92];
            // A byte-92 value of 0x21 ends the check, so such locators never use embedded data.
            if (isOptBfile == 0X21) return;
            if (isOptBfile == 0X00)
                lengthPosition = 93;
            else
                if (isOptBfile == 0X01)
                    lengthPosition = 94;
            else
                lengthPosition = 94;
            offsetToValueInLocatorIndicator = lengthPosition + 2;
        } else {
            lengthPosition = 94;
            offsetToValueInLocatorIndicator = 101;
        }

        if (bloblocator[offsetToValueInLocatorIndicator] != 0X01/* embedded locator value*/) return;             
        // the stored size must match the bytes remaining after the indicator
        int sizeOfEmbeddedData = ((bloblocator[lengthPosition] << 8) + (bloblocator[lengthPosition + 1] & 0xFF));
        if (sizeOfEmbeddedData != (bloblocator.length - offsetToValueInLocatorIndicator - 1)) return;

        m_numBytesEmbeddedWithinLocator = sizeOfEmbeddedData;
    }

    public long getMaxChunkSize() {
        // Taken from the connection; the temporary-BLOB constructor uses it to size each write.
        return this.implstmt.implConn.m_maxLOBChunkSize;
    }
    
    /**
     * The BlobBinaryInputStream for this class closes the Blob when
     * the stream is closed.
     */
    public boolean getCloseImplBlobOnBinaryStreamClose() {
        return true;
    }

    /**
     * Return true if the underlying Blob is actually a bfile
     */
    public boolean CheckIsBFILE() {
        return IsBFILE;
    }

    public boolean supportsSearch() {
        return true;
    }

    /**
     * Runs dbms_lob.instr in an anonymous PL/SQL block on the connection's cursor, always for the
     * first occurrence; start is narrowed to int and the result is the 1-based position or -1 when
     * nothing matches.
     */
    public long find (byte[] pattern, long start) throws SQLException {
        int startOffset = (int) start;
        // only the first 4096 bytes of the pattern are searched for
        int maxSearch = pattern.length > 4096 ?
                4096 : pattern.length;
        // A BFILE must be open on the server before it can be searched.
        if (IsBFILE) {checkBFILEOpen(); }
        OracleNet8NSPTDAPacket sessiontda = implstmt.implConn.NSPTDAPacket;
        TTIFUN_OALL8 ttioall8 = new TTIFUN_OALL8(implstmt.implConn);
        ttioall8.setOptions(1065);
        ttioall8.setCommandText("begin :rslt := dbms_lob.instr(:lctr,:ptrn,:offset,:occ); end;");
        ttioall8.setCursorID(implstmt.implConn.getCursorID());
        // Parameters are taken in placeholder order (result, locator, pattern, offset,
        // occurrence), so paramSet[0] is the result read back below.
        if (paramSet == null)  paramSet = new OracleInternalParameterSet();
        else paramSet.reset();
        // result
        OracleInternalParameter resultParam = paramSet.getAvailableParameter(); 
        // The result is a 16-byte VARNUM declared OUT so the server returns it in the RXD reply.
        resultParam.setInfo(OracleNet8Define.ORA_VARNUM, 0, 0, 16, 0, 0 /*m_maxNumElements*/, implstmt.comm.transliterator);
        resultParam.m_direction = OracleInternalParameter.OUT;
        // locator
        OracleInternalParameter locatorParam = paramSet.getAvailableParameter(); 
        // The locator is bound with its full length, typed as BFILE or BLOB according to IsBFILE.
        if (IsBFILE)
            locatorParam.setInfo(OracleNet8Define.ORA_BFILE, 0, 0, bloblocator.length, 0, 0 /*m_maxNumElements*/, implstmt.comm.transliterator);
        else
            locatorParam.setInfo(OracleNet8Define.ORA_BLOB, 0, 0, bloblocator.length, 0, 0 /*m_maxNumElements*/, implstmt.comm.transliterator);
        locatorParam.m_nativeDataIn = bloblocator;
        locatorParam.m_nativeDataInLength = bloblocator.length;
        locatorParam.m_direction = OracleInternalParameter.IN;
        // pattern to search for, as binary data
        OracleInternalParameter patternParam = paramSet.getAvailableParameter(); 
        patternParam.setInfo(OracleNet8Define.ORA_RAW, 0, 0, maxSearch, 0, 0 /*m_maxNumElements*/, implstmt.comm.transliterator); 
        patternParam.m_nativeDataIn = pattern;
        patternParam.m_nativeDataInLength = maxSearch;
        patternParam.m_direction = OracleInternalParameter.IN;
        // start offset
        OracleInternalParameter startParam = paramSet.getAvailableParameter(); 
        startParam.setInfo(OracleNet8Define.ORA_VARNUM, 0, 0, 16, 0, 0 /*m_maxNumElements*/, implstmt.comm.transliterator);
        // Numbers are bound in VNU form; convertIntToVNU writes into the 22-byte buffer and
        // returns the encoded length used as the bind length.
        byte startOffsetBuffer [ ]= new byte [22];
        int startOffsetLength = OracleVNU.convertIntToVNU(startOffsetBuffer,0, startOffset);
        startParam.m_nativeDataIn = startOffsetBuffer;
        startParam.m_nativeDataInLength = startOffsetLength;
        startParam.m_direction = OracleInternalParameter.IN;
        // occurrence
        OracleInternalParameter occurrenceParam = paramSet.getAvailableParameter(); 
        occurrenceParam.setInfo(OracleNet8Define.ORA_VARNUM, 0, 0, 16, 0, 0 /*m_maxNumElements*/, implstmt.comm.transliterator);
        byte occurrenceBuffer [ ]= new byte [22];
        // always the first occurrence
        int occurrenceLength = OracleVNU.convertIntToVNU(occurrenceBuffer,0, 1);
        occurrenceParam.m_nativeDataIn = occurrenceBuffer;
        occurrenceParam.m_nativeDataInLength = occurrenceLength;
        occurrenceParam.m_direction = OracleInternalParameter.IN;
        ttioall8.setParameters(paramSet);
        sessiontda.appendTTISubPacket(ttioall8);

        // The RXD subpacket carries the bind values right after the OALL8 call in the same
        // request.
        TTIRXDDataPacket  ttirxd = new TTIRXDDataPacket(implstmt.implConn);
        ttirxd.setParameters(paramSet);
        sessiontda.appendTTISubPacket(ttirxd);
        sessiontda.sendRequest();
        sessiontda.receiveReply();
        TTIOERDataPacket ttioer = new TTIOERDataPacket(implstmt.implConn);
        implstmt.implConn.processReply(null, ttioer);
        if (ttioer.retCode != 0) {
            String as[] = new String[1];
            as[0] = ttioer.errMsg;
            throw this.implstmt.comm.exceptions.getException(6001, as, ttioer.getSQLState(), ttioer.retCode);
        }
        // Only after the error check is the RXD reply subpacket read, filling the OUT value of the
        // result parameter.
        sessiontda.getNextTTISubpacket(ttirxd);
        
        OracleInternalParameter first = paramSet.paramSet[0];
        BaseExceptions stmtExceptions = this.implstmt.comm.exceptions;
        long ret = OracleVNU.convertVNUToLong(first.getSingleOutputValue(stmtExceptions), first.getSingleOutputValueLength(stmtExceptions), stmtExceptions);
        // dbms_lob.instr reports no match as 0, mapped here to -1.
        if (ret == 0)
        {
            ret = -1;
        }
        return ret;
    }

    /**
     * Answers from the embedded size first, then from the cache, and only then asks the server; an
     * embedded value of zero bytes falls through to the later checks.
     */
    public long getLength() throws SQLException {        
        // if we have the data embedded we can know the size fast
        if (m_numBytesEmbeddedWithinLocator > 0) return m_numBytesEmbeddedWithinLocator;  
        if (cachedCurrentLengthIsCorrect) return cachedCurrentLength;              
        OracleNet8NSPTDAPacket sessiontda = implstmt.implConn.NSPTDAPacket;
        TTIFUN_OLOBOPS ttiolobops = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_GETLEN, bloblocator, implstmt.implConn);
        sessiontda.appendTTISubPacket(ttiolobops);
        sessiontda.sendRequest();
        sessiontda.receiveReply();
        TTIOERDataPacket ttioer = new TTIOERDataPacket(implstmt.implConn);
        implstmt.implConn.processReply(ttiolobops, ttioer);
        if (ttioer.retCode != 0) {
            String as[];
            as = new String[1];
            as[0] = ttioer.errMsg;
            throw implstmt.comm.exceptions.getException(6001, as, ttioer.getSQLState(), ttioer.retCode);
        }
        // The server's answer arrives in LobAmt and stays cached until a write or truncate clears
        // it.
        cachedCurrentLength=ttiolobops.LobAmt;
        cachedCurrentLengthIsCorrect = true;
        return cachedCurrentLength;
    }

    public void close() throws SQLException {
        // only an open BFILE needs to be closed on the server
        if (!IsBFILE || !IsBFILEOpen) return;
        // Holds the connection object's monitor while the close exchange runs.
        synchronized (implstmt.implConn.connection) {
            OracleNet8NSPTDAPacket sessiontda = this.implstmt.implConn.NSPTDAPacket;
            TTIFUN_OLOBOPS ttiolobops = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_CLOSE, bloblocator, this.implstmt.implConn);
            sessiontda.appendTTISubPacket(ttiolobops);                
            sessiontda.sendRequest();
            sessiontda.receiveReply();
            TTIOERDataPacket ttioer = new TTIOERDataPacket(implstmt.implConn);
            implstmt.implConn.processReply(ttiolobops, ttioer);
            if (ttioer.retCode != 0) {
                String as[];
                as = new String[1];
                as[0] = ttioer.errMsg;
                throw implstmt.comm.exceptions.getException(6001, as, ttioer.getSQLState(), ttioer.retCode);
            }            
            // The reply carries an updated locator that later requests must use.
            setLocator(ttiolobops.SourceLobLocator);
            IsBFILEOpen = false;
        }
    }

    /**
     * Address is the 1-based LOB position; returns the number of bytes placed in buffer, which is
     * 0 when the reply carries no data subpacket.
     */
    public int readData(byte[] buffer, int bOffset, long Address, int length) throws SQLException {
        // data embedded in the locator is copied directly
        if (m_numBytesEmbeddedWithinLocator > 0) {
            // Embedded data needs no server call, and length bytes are copied as requested.
            System.arraycopy(bloblocator, (int) (offsetToValueInLocatorIndicator + Address), buffer, bOffset, length);
            return length;
        }
        
        TTIRXDDataPacket receivingdata = null;
        TTIFUN_OLOBOPS ttiolobops = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_READ, this.implstmt.implConn);
        int i = 0;        
        // Opening may replace bloblocator, which is why the locator is attached to the request
        // only after this call.
        if (IsBFILE) { checkBFILEOpen(); }  // this will update the locator
        OracleNet8NSPTDAPacket sessiontda = this.implstmt.implConn.NSPTDAPacket;        
        ttiolobops.SourceLobLocator = bloblocator;
        ttiolobops.brequestLobamt = true;
        ttiolobops.LobAmt = length;
        ttiolobops.SourceOffset = Address;
        sessiontda.appendTTISubPacket(ttiolobops);              
        sessiontda.sendRequest();
        sessiontda.receiveReply();
        TTIOERDataPacket ttioer = new TTIOERDataPacket(implstmt.implConn);
        int ttiCode = implstmt.implConn.processReply(ttiolobops, ttioer);
        if (ttioer.retCode != 0) {
            String as[] = new String[1];
            as[0] = ttioer.errMsg;
            throw implstmt.comm.exceptions.getException(6001, as, ttioer.getSQLState(), ttioer.retCode);
        }
        // 14: the reply carries the data
        if (ttiCode == OracleNet8Define.TTILOBD) {
            receivingdata = new TTIRXDDataPacket(implstmt.implConn);
            sessiontda.getNextTTISubpacket(receivingdata);
            // Data bytes are copied straight from the reply stream into the caller's buffer
            // starting at bOffset.
            i = receivingdata.readRXDDataInBuffer(buffer, bOffset, sessiontda.reader, exceptions);
        }
        // processReply runs a second time to handle what follows the data in the reply, and its
        // return code is checked again.
        implstmt.implConn.processReply(ttiolobops, ttioer);
        if (ttioer.retCode != 0) {
            String as[] = new String[1];
            as[0] = ttioer.errMsg;
            throw implstmt.comm.exceptions.getException(6001, as, ttioer.getSQLState(), ttioer.retCode);
        }            
        
        return i;
    }

/* Truncates the end of the Blob. */
    public void truncate(long length) throws SQLException {
        // BFILEs are read-only here, so trimming raises error 7008 with state S1000.
        if (IsBFILE) { throw implstmt.comm.exceptions.getException(7008, "S1000");} 
        OracleNet8NSPTDAPacket sessiontda = this.implstmt.implConn.NSPTDAPacket;
        TTIFUN_OLOBOPS ttiolobops = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_TRIM, bloblocator, this.implstmt.implConn);
        ttiolobops.brequestLobamt = true;
        // For a trim, LobAmt carries the new length rather than a byte count to transfer.
        ttiolobops.LobAmt = length;
        sessiontda.appendTTISubPacket(ttiolobops);              
        sessiontda.sendRequest();
        sessiontda.receiveReply();
        TTIOERDataPacket ttioer = new TTIOERDataPacket(implstmt.implConn);
        implstmt.implConn.processReply(ttiolobops, ttioer);
        if (ttioer.retCode != 0) {
            String as[] = new String[1];
            as[0] = ttioer.errMsg;
            throw implstmt.comm.exceptions.getException(6001, as, ttioer.getSQLState(), ttioer.retCode);
        }            
        setLocator(ttiolobops.SourceLobLocator);
        // The cache is cleared instead of set to length, so the next getLength asks the server.
        cachedCurrentLengthIsCorrect = false;
    }

    /**
     * Sends a LOB_WRITE at the 1-based Address followed by the bytes, and returns the amount left
     * in LobAmt after the reply is processed.
     */
    public int writeData(long Address, byte[] data, int offset, int numBytesToInsertFromOffset ) throws SQLException {
        if (IsBFILE) { throw implstmt.comm.exceptions.getException(7008, "S1000");} 
        OracleNet8NSPTDAPacket sessiontda = this.implstmt.implConn.NSPTDAPacket;
        TTIFUN_OLOBOPS ttiolobops = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_WRITE, bloblocator, this.implstmt.implConn);
        ttiolobops.SourceLobLocator = bloblocator;
        ttiolobops.SourceOffset = Address;
        ttiolobops.brequestLobamt = true;
        ttiolobops.LobAmt = numBytesToInsertFromOffset;
        sessiontda.appendTTISubPacket(ttiolobops);
        // the bytes themselves follow in an RXD packet

        if (paramSet == null)  paramSet = new OracleInternalParameterSet();
        else paramSet.reset();        
        // A single RAW parameter describes the slice of data starting at offset and spanning
        // numBytesToInsertFromOffset bytes.
        OracleInternalParameter pEmpty = paramSet.getAvailableParameter(); 
        pEmpty.setInfo(OracleNet8Define.ORA_RAW, 0, 0, 0, 0, 0, implstmt.comm.transliterator);
        pEmpty.m_nativeDataIn = data;
        pEmpty.m_nativeDataInOffset = offset;
        pEmpty.m_nativeDataInLength = numBytesToInsertFromOffset;
        pEmpty.m_direction = OracleInternalParameter.IN;

        // The RXD subpacket is marked as LOB data so the bytes follow the write request in the
        // same send.
        TTIRXDDataPacket ttirxd = new TTIRXDDataPacket(implstmt.implConn,OracleNet8Define.TTILOBD);
        ttirxd.setParameters(paramSet);    
        sessiontda.appendTTISubPacket(ttirxd);

        sessiontda.sendRequest();
        sessiontda.receiveReply();
        TTIOERDataPacket ttioer = new TTIOERDataPacket(implstmt.implConn);
        implstmt.implConn.processReply(ttiolobops, ttioer);
        if (ttioer.retCode != 0) {
            String as[];
            as = new String[1];
            as[0] = ttioer.errMsg;
            throw this.implstmt.comm.exceptions.getException(6001, as, ttioer.getSQLState(), ttioer.retCode);
        }
        
        setLocator(ttiolobops.SourceLobLocator);
        // Any write may change the length, so the cache is cleared; callers writing a whole value
        // reset it afterwards.
        cachedCurrentLengthIsCorrect = false;
        
        return (int) ttiolobops.LobAmt;
    }
    
    /**
     * Returns false for a non-BFILE and true otherwise, opening the file on the server only the
     * first time; callers must reread bloblocator afterwards since the reply replaces it.
     */
    private boolean checkBFILEOpen() throws SQLException {
        if (!IsBFILE) return false;
        if (IsBFILEOpen) return true;
        OracleNet8NSPTDAPacket sessiontda = this.implstmt.implConn.NSPTDAPacket;
        TTIFUN_OLOBOPS ttiolobops = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_OPEN, bloblocator, this.implstmt.implConn);
        ttiolobops.brequestLobamt = true;
        ttiolobops.LobAmt = 11;
        sessiontda.appendTTISubPacket(ttiolobops);           

        sessiontda.sendRequest();
        sessiontda.receiveReply();
        TTIOERDataPacket ttioer = new TTIOERDataPacket(implstmt.implConn);
        implstmt.implConn.processReply(ttiolobops, ttioer);
        if (ttioer.retCode != 0) {
            String as[] = new String[1];
            as[0] = ttioer.errMsg;
            throw implstmt.comm.exceptions.getException(6001, as, ttioer.getSQLState(), ttioer.retCode);
        }            
        setLocator(ttiolobops.SourceLobLocator);
        IsBFILEOpen = true;
        
        return IsBFILEOpen;
    }
}
