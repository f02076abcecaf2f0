package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.BaseWarnings;

import java.sql.SQLException;

/**
 * This class builds and submits cancel requests.
 */
public class DRDACancelRequest extends DRDALoginRequest {
  private static String footprint = "$Revision:   3.5.3.1  $";

  /**
   * Constructs a DRDACancelRequest object
   */
  public DRDACancelRequest(DB2ImplConnection implConn, 
	DRDACommunication comm, DRDAByteOrderedDataReader reader, 
	DRDAByteOrderedDataWriter writer) throws SQLException {

    super(implConn, comm, reader, writer);
  }

  /**
   * Writes a cancel command. Sends EXCSAT, then INTRDBRQS
   * 
   * @param token  an identifier for this originator.
   */
  public void writeCancelRequest(byte[] token) throws SQLException {
    try {
      // EXCSAT must come before INTRDBRQS in the same buffer.
      writeEXCSAT(true); // first exchange the server attributes
    } catch (Exception e) {
      try {
        // Drops the partly built request so it is never sent. A failure while emptying is ignored
        // so the first error is the one reported.
        writer.empty();
      } catch (UtilException ue) {}

      if (e instanceof UtilException) {
        throw comm.exceptions.getException((UtilException)e);
      }
   	  else {
   	  	// Anything that is not a UtilException is cast and rethrown as SQLException.
   	  	throw (SQLException)e;
      }
    }

    writeINTRDBRQS(token);
  }

  /**
   * Writes an interrupt (INTRDBRQS) request.
   * 
   * @param token  an identifier for the originator.
   */
  public void writeINTRDBRQS(byte[] token) throws SQLException {
    try {
      // Correlation id 2: the EXCSAT written before it in the same buffer has 1.
      int packetPos = writer.writePacketHeader((short) 1,
                 (short)0x0000, 2);

      int codePointPos = writer.writeCodePoint((short) 8195);
      // 4 = 2 length + 2 code point bytes. token must be non-null.
      writer.writeInt16(4 + token.length);
      writer.writeInt16(8451);
      writer.writeBytes(token);
      writer.writeCodePointLength(codePointPos);
      writer.writePacketLength(packetPos);

    } catch (Exception e) {
      try {
        writer.empty();
      } catch (UtilException ue) {}
      
      if (e instanceof UtilException) {
        throw comm.exceptions.getException((UtilException)e);
      }
   	  else {
   	  	throw (SQLException)e;
      }
    }
  }

  /**
   * Sends the buffered request to the server and receives the reply.
   */
  public void submitRequest() throws SQLException {
    try {
      // Runs before send(), so the channel is cleared before the reply to this request arrives.
      clearReplyChannel(); 
      writer.send();
      reader.receive();

    } catch (Exception e) {

      try {
        writer.empty();
      } catch (UtilException ue) {}

      if (e instanceof UtilException) {
        throw comm.exceptions.getException((UtilException)e);
      }
   	  else {
   	  	throw (SQLException)e;
      }
    }
  }

  /**
   * Processes one code point of the reply.
   * 
   * @param cpLength  the length of the code point
   * @param cp  the code point to process
   */
  public boolean processCodePoint(int cpLength, int cp, BaseWarnings warnings) throws SQLException {
    try {
      switch (cp) {

      case 8720:
        exception = comm.exceptions.getException(7090);
        // Only the payload is skipped; cpLength includes the 4-byte header.
        reader.readAndDiscardBytes(cpLength - 4);

        break;

      default:
        return super.processCodePoint(cpLength, cp, warnings);
      }
      return true;
    } catch (UtilException ue) {
      throw comm.exceptions.getException(ue);
    }
  }
}
