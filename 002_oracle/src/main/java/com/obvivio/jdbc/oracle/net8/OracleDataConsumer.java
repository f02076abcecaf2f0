/*
 * Frames outgoing Net8 request data into packets and writes them to the connection's socket.
 * Callers set a packet type, append values through the write methods, and finish the request with
 * send(). All writes append to one packet array behind a header. When a write would overflow it,
 * the current packet is completed, written out and restarted as a continuation packet, so one
 * request can span several packets. Integer values use a length-prefixed big-endian form, and long
 * byte data uses a chunked form of length-prefixed pieces of at most 64 bytes.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleDataBuffer;
import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class OracleDataConsumer {
	private static String footprint = "$Revision:   1.19.1.1  $";

	private OracleNet8Communication comm;

	/**
	 * Taken from the communication object's socket once in the constructor; mysend writes every
	 * completed packet to it.
	 */
	private OutputStream socketOutputStream;

	public UtilTransliterator transliterator;

	public UtilTransliterator transliteratorForNationalCharset;

	/**
	 * Current packet: header bytes followed by payload, sized to the maximum packet size.
	 */
	private byte[] primaryPacketData;

	private int m_maxPacketSize;

	private static final boolean ISFIRSTPACKET = true;

	private static final boolean ISNOTFIRSTPACKET = false;

	private static final boolean LASTPACKETOFREQUEST = true;

	private static final boolean MOREPACKETSTOCOME = false;

	/**
	 * Fill count of primaryPacketData, header included; it is the next write position and the
	 * length put into the header. mysend resets it to 0 and signalStartOfPacket sets it past the
	 * new header.
	 */
	private int numBytesInPrimaryPacketBuffer;

	/**
	 * Defaults to 0 until setNSPTPacketType is called, so the first header built by the
	 * constructor carries type 0.
	 */
	private int NSPacketType;

	/**
	 * Reusable scratch buffers for the length-prefixed integer writers: entry n holds n+1 bytes
	 * with byte 0 fixed at n, the count of value bytes that follow. Entry 0 is never allocated,
	 * because zero is written as a single 0 byte instead.
	 */
	private byte[][] VariableLengthIntArrays;

	/**
	 * Copies the transliterators and packet size from the communication object and opens the first
	 * packet. A failure to get the socket stream is turned into a SQLException by the
	 * communication object's exception helper.
	 */
	public OracleDataConsumer(OracleNet8Communication comm) throws SQLException {
		this.comm = comm;
		transliterator = this.comm.transliterator;
		transliteratorForNationalCharset = this.comm.transliteratorForNationalCharset;
		try {
			socketOutputStream = this.comm.socket.getOutputStream();
		} catch (IOException ioe) {
			throw comm.exceptions.getException(new UtilException(1018, ioe.getMessage()));
		}
		m_maxPacketSize = this.comm.m_maxPacketSize;
		// The buffer must exist before signalStartOfPacket writes header bytes into it.
		primaryPacketData = new byte[m_maxPacketSize];
		numBytesInPrimaryPacketBuffer = 0;
		signalStartOfPacket(ISFIRSTPACKET);
		VariableLengthIntArrays = new byte[9][];
		VariableLengthIntArrays[1] = new byte[2];
		VariableLengthIntArrays[1][0] = 1;
		VariableLengthIntArrays[2] = new byte[3];
		VariableLengthIntArrays[2][0] = 2;
		VariableLengthIntArrays[3] = new byte[4];
		VariableLengthIntArrays[3][0] = 3;
		VariableLengthIntArrays[4] = new byte[5];
		VariableLengthIntArrays[4][0] = 4;
		VariableLengthIntArrays[5] = new byte[6];
		VariableLengthIntArrays[5][0] = 5;
		VariableLengthIntArrays[6] = new byte[7];
		VariableLengthIntArrays[6][0] = 6;
		VariableLengthIntArrays[7] = new byte[8];
		VariableLengthIntArrays[7][0] = 7;
		VariableLengthIntArrays[8] = new byte[9];
		VariableLengthIntArrays[8][0] = 8;
	}

	/**
	 * Replaces the packet array only when the size changes; whatever the old array held, header
	 * included, is not copied over.
	 */
	public void setMaxPacketSize(int maxPacketSize) {
		if (maxPacketSize != m_maxPacketSize) {
			m_maxPacketSize = maxPacketSize;
			primaryPacketData = new byte[m_maxPacketSize];
		}
	}

	/**
	 * Builds the header for a new packet at the start of the array and sets the fill count just
	 * past it: 10 bytes for a continued data packet, 8 otherwise.
	 */
	protected void signalStartOfPacket(boolean isfirstpacket) {
		// Bytes 0 and 1 hold the packet length, which signalEndOfPacket fills in.

		primaryPacketData[2] = 0x00;
		primaryPacketData[3] = 0x00;
		primaryPacketData[4] = (byte) NSPacketType;// packet type
		primaryPacketData[5] = 0x00; //header flags
		primaryPacketData[6] = 0x00;
		primaryPacketData[7] = 0x00;

		if (NSPacketType == OracleNet8Define.NSPTDA && !isfirstpacket) { // a continued data packet also carries data flags
			primaryPacketData[8] = 0x00; //data flags
			primaryPacketData[9] = 0x00;
			numBytesInPrimaryPacketBuffer = 10;
		} else
			numBytesInPrimaryPacketBuffer = 8;

	}

	/**
	 * Writes the fill count as the big-endian packet length, e.g. 2048 gives 0x08 0x00. For any
	 * packet that is not the last of a request, it also sets bytes 8 and 9 to 0x0020 before the
	 * packet is sent.
	 */
	public final void signalEndOfPacket(boolean islastpacketofrequest) {
		primaryPacketData[0] = (byte) (numBytesInPrimaryPacketBuffer >> 8);
		primaryPacketData[1] = (byte) numBytesInPrimaryPacketBuffer;
		if (!islastpacketofrequest) {
			primaryPacketData[8] = 0x00; // MSB
			primaryPacketData[9] = 0x20; // data flag
		}
	}

	/**
	 * Also patches byte 4 of the packet being filled, so the new type applies to it and not only
	 * to later packets.
	 */
	public void setNSPTPacketType(int packetType) {
		NSPacketType = packetType;
		primaryPacketData[4] = (byte) NSPacketType;
	}

	public void writeBoolean(boolean b) throws UtilException {
		if (b)
			writeByte((byte) 0x01);
		else
			writeByte((byte) 0x00);
	}

	/**
	 * Writes the value as a count byte followed by the minimal big-endian bytes. For example, 300
	 * gives 02 01 2C, and 0 is the single byte 00.
	 */
	public void writeB2(short value) throws UtilException {
		if (value == 0)
			writeZero();
		else if (value < 256) {
			VariableLengthIntArrays[1][1] = (byte) value;
			writeBytes(VariableLengthIntArrays[1], 0, 2);
		} else {
			VariableLengthIntArrays[2][1] = (byte) (value >> 8);
			VariableLengthIntArrays[2][2] = (byte) value;
			writeBytes(VariableLengthIntArrays[2], 0, 3);
		}
	}

	/**
	 * Same length-prefixed form as writeB2, with up to four value bytes. For example, 70000
	 * (0x011170) is below 16777216, so it goes out as 03 01 11 70.
	 */
	public void writeB4(int value) throws UtilException {
		if (value == 0)
			writeZero();
		else if (value < 256) {
			VariableLengthIntArrays[1][1] = (byte) value;
			writeBytes(VariableLengthIntArrays[1], 0, 2);
		} else if (value < 65536) {
			VariableLengthIntArrays[2][1] = (byte) (value >> 8);
			VariableLengthIntArrays[2][2] = (byte) value;
			writeBytes(VariableLengthIntArrays[2], 0, 3);
		} else if (value < 16777216) {
			VariableLengthIntArrays[3][1] = (byte) (value >> 16);
			VariableLengthIntArrays[3][2] = (byte) (value >> 8);
			VariableLengthIntArrays[3][3] = (byte) value;
			writeBytes(VariableLengthIntArrays[3], 0, 4);
		} else {
			VariableLengthIntArrays[4][1] = (byte) (value >> 24);
			VariableLengthIntArrays[4][2] = (byte) (value >> 16);
			VariableLengthIntArrays[4][3] = (byte) (value >> 8);
			VariableLengthIntArrays[4][4] = (byte) value;
			writeBytes(VariableLengthIntArrays[4], 0, 5);
		}
	}

	/**
	 * Same encoding as the int overload, but takes a long and covers values up to 4294967295.
	 */
	public void writeB4(long value) throws UtilException {
		if (value == 0)
			writeZero();
		else if (value < 256) {
			VariableLengthIntArrays[1][1] = (byte) value;
			writeBytes(VariableLengthIntArrays[1], 0, 2);
		} else if (value < 65536) {
			VariableLengthIntArrays[2][1] = (byte) (value >> 8);
			VariableLengthIntArrays[2][2] = (byte) value;
			writeBytes(VariableLengthIntArrays[2], 0, 3);
		} else if (value < 16777216) {
			VariableLengthIntArrays[3][1] = (byte) (value >> 16);
			VariableLengthIntArrays[3][2] = (byte) (value >> 8);
			VariableLengthIntArrays[3][3] = (byte) value;
			writeBytes(VariableLengthIntArrays[3], 0, 4);
		} else if (value < 4294967296L) {
			VariableLengthIntArrays[4][1] = (byte) (value >> 24);
			VariableLengthIntArrays[4][2] = (byte) (value >> 16);
			VariableLengthIntArrays[4][3] = (byte) (value >> 8);
			VariableLengthIntArrays[4][4] = (byte) value;
			writeBytes(VariableLengthIntArrays[4], 0, 5);
		} else
			System.out.println("Error");
	}

	/**
	 * Extends the length-prefixed form to as many as eight value bytes, choosing the width from
	 * the first power-of-256 bound the value is below. For example, 2^40 is not below
	 * 1099511627776, so it takes the six-byte form 06 01 00 00 00 00 00.
	 */
	public void writeB8(long value) throws UtilException {
		if (value == 0)
			writeZero();
		else if (value < 256) {
			VariableLengthIntArrays[1][1] = (byte) value;
			writeBytes(VariableLengthIntArrays[1], 0, 2);
		} else if (value < 65536) {
			VariableLengthIntArrays[2][1] = (byte) (value >> 8);
			VariableLengthIntArrays[2][2] = (byte) value;
			writeBytes(VariableLengthIntArrays[2], 0, 3);
		} else if (value < 16777216) {
			VariableLengthIntArrays[3][1] = (byte) (value >> 16);
			VariableLengthIntArrays[3][2] = (byte) (value >> 8);
			VariableLengthIntArrays[3][3] = (byte) value;
			writeBytes(VariableLengthIntArrays[3], 0, 4);
		} else if (value < 4294967296L) {
			VariableLengthIntArrays[4][1] = (byte) (value >> 24);
			VariableLengthIntArrays[4][2] = (byte) (value >> 16);
			VariableLengthIntArrays[4][3] = (byte) (value >> 8);
			VariableLengthIntArrays[4][4] = (byte) value;
			writeBytes(VariableLengthIntArrays[4], 0, 5);
		} else if (value < 1099511627776L) {
			VariableLengthIntArrays[5][1] = (byte) (value >> 32);
			VariableLengthIntArrays[5][2] = (byte) (value >> 24);
			VariableLengthIntArrays[5][3] = (byte) (value >> 16);
			VariableLengthIntArrays[5][4] = (byte) (value >> 8);
			VariableLengthIntArrays[5][5] = (byte) value;
			writeBytes(VariableLengthIntArrays[5], 0, 6);
		} else if (value < 281474976710656L) {
			VariableLengthIntArrays[6][1] = (byte) (value >> 40);
			VariableLengthIntArrays[6][2] = (byte) (value >> 32);
			VariableLengthIntArrays[6][3] = (byte) (value >> 24);
			VariableLengthIntArrays[6][4] = (byte) (value >> 16);
			VariableLengthIntArrays[6][5] = (byte) (value >> 8);
			VariableLengthIntArrays[6][6] = (byte) value;
			writeBytes(VariableLengthIntArrays[6], 0, 7);
		} else if (value < 72057594037927936L) {
			VariableLengthIntArrays[7][1] = (byte) (value >> 48);
			VariableLengthIntArrays[7][2] = (byte) (value >> 40);
			VariableLengthIntArrays[7][3] = (byte) (value >> 32);
			VariableLengthIntArrays[7][4] = (byte) (value >> 24);
			VariableLengthIntArrays[7][5] = (byte) (value >> 16);
			VariableLengthIntArrays[7][6] = (byte) (value >> 8);
			VariableLengthIntArrays[7][7] = (byte) value;
			writeBytes(VariableLengthIntArrays[7], 0, 8);
		} else {
			VariableLengthIntArrays[8][1] = (byte) (value >> 56);
			VariableLengthIntArrays[8][2] = (byte) (value >> 48);
			VariableLengthIntArrays[8][3] = (byte) (value >> 40);
			VariableLengthIntArrays[8][4] = (byte) (value >> 32);
			VariableLengthIntArrays[8][5] = (byte) (value >> 24);
			VariableLengthIntArrays[8][6] = (byte) (value >> 16);
			VariableLengthIntArrays[8][7] = (byte) (value >> 8);
			VariableLengthIntArrays[8][8] = (byte) value;
			writeBytes(VariableLengthIntArrays[8], 0, 9);
		}
	}

	/**
	 * Returns a stream that writes its data to the given consumer in the chunked form, holding up
	 * to 64 bytes in tempbuf. Nothing is complete until flush() is called once: that writes the
	 * remaining bytes and, if chunks were already sent, the 0 terminator.
	 */
	public OutputStream getCLROutputStream(final OracleDataConsumer mywriterparam, final int bufferSize) throws UtilException {

		return new OutputStream() {
			private OracleDataConsumer thewriter = mywriterparam;

			private byte[] tempbuf = new byte[64]; // since 64 is chunksize
													// in writeCLR

			private int bytesintempbuf = 0;

			private boolean flushed = false; // if stream has been flushed
												// yet

			private boolean firstchunk = true;

			/*
			 * flush() gets called to end this stream.
			 */
			public void flush() throws java.io.IOException {
				// Only the first flush writes anything; later calls do nothing. If no chunk was
				// sent yet, the data goes out as one plain length-prefixed value of at most 64
				// bytes, with no 0xfe marker and no terminator.
				if (!flushed) {

					try {
						thewriter.writeByte((byte) bytesintempbuf);
						thewriter.writeBytes(tempbuf, 0, bytesintempbuf);
						if (!firstchunk)
							thewriter.writeByte((byte) 0x00); // end of chunked data
						flushed = true;
					} catch (UtilException ue) {
						throw ue.createIOException();
					}
				}
			}

			byte[] SingleByteBuffer;

			public void write(int b) throws java.io.IOException // inherited
			// method
			{

				// Allocated on first use and reused for every later single-byte write.
				if (SingleByteBuffer == null)
					SingleByteBuffer = new byte[1];
				SingleByteBuffer[0] = (byte) b;
				write(SingleByteBuffer, 0, 1);
			}

			/*
			 * Full 64-byte chunks are passed on to the writer; the rest
			 * stays in tempbuf until flush(). The writer itself is never
			 * flushed here.
			 */
			public void write(byte[] b, int off, int len) throws java.io.IOException {
				// Chunks are sent only when the pending data is more than 64 bytes, so exactly 64
				// stay buffered until more data or flush arrives. For example, a 150-byte write
				// sends 0xfe, then 64 bytes, then another 64, and keeps 22 for flush, which writes
				// 22, the bytes, then 0.
				int room = 64 - bytesintempbuf;

				try {
					while (len > room) {
						// add only as much as will fit:
						System.arraycopy(b, off, tempbuf, bytesintempbuf, room);
						len -= room;
						off += room;

						// send the current tempbuf:
						bytesintempbuf = 64;

						// The 0xfe marker goes before the first chunk only, so a flush that
						// follows knows to close with a 0 byte.
						if (firstchunk) { // have to put CHUNKED before
											// first length
							thewriter.writeByte((byte) 0xfe);
							firstchunk = false;
						}

						// send length then write:
						thewriter.writeByte((byte) bytesintempbuf);
						thewriter.writeBytes(tempbuf, 0, bytesintempbuf);

						// start afresh with empty tempbuf:
						bytesintempbuf = 0;
						// bufferspace left is stream length:
						room = 64;
					}
					System.arraycopy(b, off, tempbuf, bytesintempbuf, len);
					bytesintempbuf += len;
					room = room - len;

				} catch (UtilException ue) {
					throw ue.createIOException();
				}
			}
		};
	}

	/*
	 * Writes the stream as (possibly chunked) data and returns the number of
	 * data bytes written.
	 */
	public int writeCLR(InputStream src) throws UtilException {
		try {
			byte[] readbuf;
			int numread;
			int CHUNKSIZE = 64;
			int length = 0;

			readbuf = new byte[CHUNKSIZE];
			// readNBytes blocks until 64 bytes arrive or the stream ends, so a short count here
			// means the whole value is in hand.
			numread = src.readNBytes(readbuf, 0, CHUNKSIZE);
			// Fewer than 64 bytes before the end of the stream are the whole value.
			if (numread < CHUNKSIZE) {
				writeByte((byte) numread);
				writeBytes(readbuf, 0, numread);
				length = numread;
			} else { // numread = CHUNKSIZE - possibly with more to come...

				byte[] unparsedbuffer = new byte[CHUNKSIZE];
				// Reads ahead one more piece to tell exactly 64 bytes apart from longer data. Each
				// later piece is whatever read returns, at most 64 bytes.
				int unparsed = src.read(unparsedbuffer);
				if (unparsed <= 0) // nothing more; write what we've
									// got and quit:
				{
					writeByte((byte) CHUNKSIZE);
					writeBytes(readbuf, 0, CHUNKSIZE);
					length = CHUNKSIZE;
				} else // we have chunked:
				{
					writeByte((byte) 0xfe);

					writeByte((byte) CHUNKSIZE);
					writeBytes(readbuf, 0, CHUNKSIZE);
					length = CHUNKSIZE;

					do {
						writeByte((byte) unparsed);
						writeBytes(unparsedbuffer, 0, unparsed);
						length += unparsed;
					} while ((unparsed = src.read(unparsedbuffer)) > 0);
					writeByte((byte) 0);
				}
			}

			return length;
		} catch (java.io.IOException ioe) {
			// A read failure whose message contains this text is reported as error 1017; any other
			// read failure is reported as 1030.
			String indexofstring = "Object has been closed";

			String message = ioe.getMessage();
			boolean terminated = message != null && message.indexOf(indexofstring) != -1;

			if (terminated)
				throw new UtilException(1017);
			else
				throw new UtilException(1030);
		}
	}

	/**
	 * Unlike the other writers, this one always uses the chunked form for non-empty input. An
	 * empty reader writes just the 0 terminator, without the 0xfe marker.
	 */
	public void writeCLR(Reader reader, UtilTransliterator converter) throws UtilException {
		try {
			byte[] b;
			char[] input;
			int numread;
			boolean eof = false;
			boolean firstwrite = true;
			int CHUNKSIZE = 64;
			String tempstring;
			int bytecounter, bytessent;

			input = new char[CHUNKSIZE];

			while (!eof) {
				// read an input Chunk:
				numread = reader.read(input);
				if (numread <= 0) {
					eof = true;
				} else {
					// convert it in memory to a String:
					tempstring = new String(input, 0, numread);

					// translate to a byte array in the target character set:
					b = converter.encode(tempstring);

					if (firstwrite) {
						// send CHUNKED code:
						writeByte((byte) 0xfe);
						firstwrite = false;
					}
					// Up to 64 chars can encode to more than 64 bytes in a multi-byte character
					// set. For example, 100 encoded bytes are sent as a 64-byte piece followed by
					// a 36-byte piece.
					if (b.length <= CHUNKSIZE) {
						// just a regular length value is all
						writeByte((byte) b.length);

						// write the buffer contents and read in the next one:
						writeBytes(b, 0, b.length);
					} else {
						// encoded data is longer than CHUNKSIZE, so break it up
						// into multiple chunks
						bytecounter = 0; // should not exceed b.length here.

						while (bytecounter < b.length) {
							int bytesleft = b.length - bytecounter;

							if (bytesleft > CHUNKSIZE) {
								bytessent = CHUNKSIZE;
							} else {
								bytessent = bytesleft;
							}

							// write the subchunk size then contents:
							writeByte((byte) bytessent);
							writeBytes(b, bytecounter, bytessent);

							bytecounter += bytessent;

						} // while CHUNKs yet unsent and written
					} // if length is over CHUNKSIZE
				} // first else - we didn't get EOF
			} // while !eof

			// now write a 0x0 to indicate data is done:
			writeByte((byte) 0);
		} catch (IOException ioe) {
			throw new UtilException(1030);
		}
	}

	/**
	 * Returns length in every case. Data over 64 bytes goes out chunked; for example, 150 bytes
	 * gives fe, 40 +64 bytes, 40 +64 bytes, 16 +22 bytes, 00 (length bytes in hex).
	 */
	public int writeCLR(byte[] buffer, int offset, int length) throws UtilException {
		if (length > 64) {
			int bytestosend;
			int tempoffset = 0;
			final int CHUNKSIZE = 64;

			writeByte((byte) 0xfe);
			do {
				int bytesleft = length - tempoffset;
				if (bytesleft > CHUNKSIZE)
					bytestosend = CHUNKSIZE;
				else
					// last chunk:
					bytestosend = bytesleft;

				// write the subchunk size then contents - writing to
				// OracleDataConsumer proper:
				writeByte((byte) bytestosend);
				writeBytes(buffer, offset + tempoffset, bytestosend);

				tempoffset += bytestosend;
			} while (tempoffset < length);

			// data done:
			writeByte((byte) 0);

		} else {
			// Fast path that copies the length byte and data straight into the packet when both
			// fit. Otherwise writeByte and writeBytes handle the move to a new packet.
			if (numBytesInPrimaryPacketBuffer + length + 1 <= m_maxPacketSize) {
				primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) length;
				System.arraycopy(buffer, offset, primaryPacketData, numBytesInPrimaryPacketBuffer, length);
				numBytesInPrimaryPacketBuffer += length;
			} else {
				writeByte((byte) length);
				writeBytes(buffer, offset, length);
			}
		}

		return length;
	}

	/**
	 * Splits across packets when needed by falling back to writeByte. The little-endian and 32-
	 * and 64-bit writers below have no such fallback and write straight into the array, so they
	 * need the room already to be there.
	 */
	public final void writeBigEndianInt16(int value) throws UtilException {
		if (numBytesInPrimaryPacketBuffer + 2 <= m_maxPacketSize) {
			primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 8);
			primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) value;
		} else {
			writeByte((byte) (value >> 8));
			writeByte((byte) value);
		}
	}

	public final void writeInt16(int value) throws UtilException { // little
																	// endian
																	// here
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) value;
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 8);
	}

	public final void writeBigEndianInt32(int value) throws UtilException {
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 24);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 16);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 8);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) value;
	}

	public final void writeBigEndianInt64(long value) throws UtilException {
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 56);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 48);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 40);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 32);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 24);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 16);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 8);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) value;
	}

	// little endian...
	public final void writeInt32(int value) throws UtilException {
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) value;
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 8);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 16);
		primaryPacketData[numBytesInPrimaryPacketBuffer++] = (byte) (value >> 24);
	}

	/**
	 * Encodes with the Cp1252 charset if the JVM offers it, then appends the bytes with no length
	 * prefix.
	 */
	public final void writeString(String str) throws UtilException {
		byte[] dataToWrite;
		try {
			dataToWrite = str.getBytes("Cp1252");
		} catch (UnsupportedEncodingException uee) {
			dataToWrite = str.getBytes(); // fall back to the platform default
		}

		writeBytes(dataToWrite, 0, dataToWrite.length);
	}

	/**
	 * When the packet is full, it is sent as a non-final packet and the byte becomes the first
	 * payload byte after the continuation header.
	 */
	public final void writeByte(byte b) throws UtilException {
		if (numBytesInPrimaryPacketBuffer < m_maxPacketSize)
			primaryPacketData[numBytesInPrimaryPacketBuffer++] = b;
		else {
			signalEndOfPacket(MOREPACKETSTOCOME);
			mysend();
			signalStartOfPacket(ISNOTFIRSTPACKET);
			primaryPacketData[numBytesInPrimaryPacketBuffer++] = b;
		}
	}

	/**
	 * Fills the current packet, sends it and calls itself with the rest until the rest fits. For
	 * example, with a 2048-byte maximum, a fill of 2040 and 20 bytes to write, 8 bytes go now and
	 * 12 follow the 10-byte header of the next packet.
	 */
	public final void writeBytes(byte[] buffer, int offset, int length) throws UtilException {
		if (numBytesInPrimaryPacketBuffer + length <= m_maxPacketSize) { // will
																			// not
																			// need
																			// to
																			// split
			if (length < 15)
				// copy few bytes in a loop rather than with arraycopy()
				while (length > 0) {
					primaryPacketData[numBytesInPrimaryPacketBuffer++] = buffer[offset++];
					length--;
				}

			else { // lots of bytes
				System.arraycopy(buffer, offset, primaryPacketData, numBytesInPrimaryPacketBuffer, length);
				numBytesInPrimaryPacketBuffer += length;
			}
		} else { // split (and try again)
			// Both branches below move offset past the copied bytes, so the recursive call picks
			// up right after them.
			int remainingPacketSpace = m_maxPacketSize - numBytesInPrimaryPacketBuffer;
			if (remainingPacketSpace < 15)
				for (int i = 0; i < remainingPacketSpace; i++) { // few bytes, so loop
					primaryPacketData[numBytesInPrimaryPacketBuffer++] = buffer[offset++];
				}
			else { // lots of bytes
				System.arraycopy(buffer, offset, primaryPacketData, numBytesInPrimaryPacketBuffer,
						remainingPacketSpace);
				numBytesInPrimaryPacketBuffer += remainingPacketSpace;
				offset += remainingPacketSpace;
			}
			signalEndOfPacket(MOREPACKETSTOCOME);
			mysend();
			signalStartOfPacket(ISNOTFIRSTPACKET);
			writeBytes(buffer, offset, length - remainingPacketSpace);
		}
	}

	/**
	 * Does the same splitting as the array version, but in a loop, reading each part from the
	 * OracleDataBuffer at the given offset.
	 */
	public void writeBytes(OracleDataBuffer buffer, int offset, int length) throws UtilException {
		while (numBytesInPrimaryPacketBuffer + length > m_maxPacketSize) {
			int bytesToFillBuffer = m_maxPacketSize - numBytesInPrimaryPacketBuffer;
			buffer.read(offset, primaryPacketData, numBytesInPrimaryPacketBuffer, bytesToFillBuffer);
			numBytesInPrimaryPacketBuffer += bytesToFillBuffer;
			signalEndOfPacket(MOREPACKETSTOCOME);
			mysend();
			signalStartOfPacket(ISNOTFIRSTPACKET);
			offset += bytesToFillBuffer;
			length -= bytesToFillBuffer;
		}

		// Skips the read when the loop left nothing, for example when the data ended exactly at a
		// packet boundary.
		if (length != 0) {
			buffer.read(offset, primaryPacketData, numBytesInPrimaryPacketBuffer, length);
			numBytesInPrimaryPacketBuffer += length;
		}
	}

	public final void writeZero() throws UtilException {
		if (numBytesInPrimaryPacketBuffer < m_maxPacketSize)
			primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0x0;
		else {
			signalEndOfPacket(MOREPACKETSTOCOME);
			mysend();
			signalStartOfPacket(ISNOTFIRSTPACKET);
			primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0x0;
		}
	}

	/**
	 * Fills the rest of the current packet with zeros, sends it and writes the remaining count
	 * into the next packet, recursing until the count fits.
	 */
	public final void writeZeros(int numzeros) throws UtilException {
		if (numBytesInPrimaryPacketBuffer + numzeros <= m_maxPacketSize) {
			while (numzeros > 0) {
				primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0x0;
				numzeros--;
			}
		} else {
			int remainingPacketSpace = m_maxPacketSize - numBytesInPrimaryPacketBuffer;
			int zeroCount = remainingPacketSpace;
			while (zeroCount > 0) {
				primaryPacketData[numBytesInPrimaryPacketBuffer++] = 0x0;
				zeroCount--;
			}
			signalEndOfPacket(MOREPACKETSTOCOME);
			mysend();
			signalStartOfPacket(ISNOTFIRSTPACKET);
			writeZeros(numzeros - remainingPacketSpace);
		}
	}

	/**
	 * The header length must already be set by signalEndOfPacket; every caller does that first.
	 * The fill count is reset only after a successful write, so after a failure the packet still
	 * holds its bytes.
	 */
	private final void mysend() throws UtilException {
		try {
			socketOutputStream.write(primaryPacketData, 0, numBytesInPrimaryPacketBuffer);
			socketOutputStream.flush(); // the socket 'buffer' (not data layer)

		} catch (InterruptedIOException ie) { // check this case first, as
												// InterruptedIOException
												// extends IOException
			throw new UtilException(1018, UtilException.getLocalizedReason(1033, (String) null));

		} catch (IOException e) {
			throw new UtilException(1018, e.getMessage());
		}

		numBytesInPrimaryPacketBuffer = 0;
	}

	/**
	 * Sends the last packet of a request, whose bytes 8 and 9 are left as written, then starts the
	 * next request's first packet, which has the 8-byte header.
	 */
	public final void send() throws UtilException {
		signalEndOfPacket(LASTPACKETOFREQUEST);
		mysend();
		signalStartOfPacket(ISFIRSTPACKET);
	}

	// get/set methods for DataConsumer...........
	public void setTransliterator(UtilTransliterator myTransliterator) {
		transliterator = myTransliterator;
	}

	public void setTransliteratorForNationalCharacterSet(UtilTransliterator myTransliterator) {
		transliteratorForNationalCharset = myTransliterator;
	}

	public UtilTransliterator getTransliterator() {
		return transliterator;
	}

	public UtilTransliterator getTransliteratorForNationalCharset() {
		return transliteratorForNationalCharset;
	}

	public int getPosition() throws UtilException {
		throw new UnsupportedOperationException("Method getPosition() not implemented.");
	}

	public void setPosition(int position) throws UtilException {
		throw new UnsupportedOperationException("Method setPosition() not implemented.");
	}
}
