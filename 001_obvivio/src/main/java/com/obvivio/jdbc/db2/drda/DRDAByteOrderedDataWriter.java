package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds DSSs in a buffer and sends them. A DSS starts with writePacketHeader (6 bytes: length,
 * 0xD0, format = flags | type, correlation id); objects start with writeCodePoint (length
 * placeholder and code point) and end with writeCodePointLength, which back-patches the length
 * (with 4 extended length bytes above 32767); writePacketLength ends the DSS, splitting one longer
 * than 32767 bytes into continued segments. Lengths are big-endian; the int writes follow the
 * byte order set by setToBigEndian / setToLittleEndian.
 */
public class DRDAByteOrderedDataWriter
{
    private static String footprint = "$Revision:   1.0  $";

    DRDACommunication comm;
    private OutputStream out;
    private byte[] buf = new byte[32768];
    private int count;
    private boolean bigEndian = true;

    public DRDAByteOrderedDataWriter(DRDACommunication comm) throws UtilException
    {
        this.comm = comm;
        try
        {
            out = comm.getSocket().getOutputStream();
        }
        catch (IOException e)
        {
            throw new UtilException(1018, e.getMessage());
        }
    }

    private void ensure(int n)
    {
        if (count + n > buf.length)
        {
            byte[] b = new byte[Math.max(buf.length * 2, count + n)];
            System.arraycopy(buf, 0, b, 0, count);
            buf = b;
        }
    }

    private void put16(int pos, int v)
    {
        buf[pos] = (byte) (v >>> 8);
        buf[pos + 1] = (byte) v;
    }

    public void setToBigEndian()
    {
        bigEndian = true;
    }

    public void setToLittleEndian()
    {
        bigEndian = false;
    }

    /**
     * Starts a DSS of the given type (1 request, 3 object, 4 encrypted object) with the format
     * flags (0x40 chained, 0x10 same correlator) and returns its position.
     */
    public int writePacketHeader(short type, short flags, int correlationId) throws UtilException
    {
        bigEndian = true;
        ensure(6);
        int pos = count;
        buf[pos + 2] = (byte) 0xD0;
        buf[pos + 3] = (byte) (flags | type);
        put16(pos + 4, correlationId);
        count += 6;
        return pos;
    }

    /** Ends the DSS started at pos: writes its length, splitting it into continued segments. */
    public void writePacketLength(int pos) throws UtilException
    {
        int length = count - pos;
        if (length <= 0x7FFF)
        {
            put16(pos, length);
            return;
        }
        // first segment 32767 bytes (length 0xFFFF), then segments with a 2-byte header whose
        // high bit tells that another one follows
        byte[] data = new byte[length - 0x7FFF];
        System.arraycopy(buf, pos + 0x7FFF, data, 0, data.length);
        put16(pos, 0xFFFF);
        count = pos + 0x7FFF;
        int done = 0;
        while (done < data.length)
        {
            int n = Math.min(0x7FFD, data.length - done);
            ensure(n + 2);
            put16(count, (n + 2) | (done + n < data.length ? 0x8000 : 0));
            System.arraycopy(data, done, buf, count + 2, n);
            count += n + 2;
            done += n;
        }
    }

    /** Encrypts the data of the DSS started at pos with the session's DES key, then ends it. */
    public void writeEncryptedPacketLength(int pos) throws UtilException
    {
        byte[] clear = new byte[count - pos - 6];
        System.arraycopy(buf, pos + 6, clear, 0, clear.length);
        byte[] enc = comm.drdaCrypto.encrypt(clear);
        count = pos + 6;
        writeBytes(enc);
        writePacketLength(pos);
    }

    /** Starts an object with its code point and returns its position. */
    public int writeCodePoint(short codePoint) throws UtilException
    {
        ensure(4);
        int pos = count;
        put16(pos + 2, codePoint);
        count += 4;
        return pos;
    }

    /** Writes the length of the object started at pos; above 32767 as 4 extended length bytes. */
    public void writeCodePointLength(int pos) throws UtilException
    {
        int length = count - pos;
        if (length <= 0x7FFF)
        {
            put16(pos, length);
            return;
        }
        ensure(4);
        System.arraycopy(buf, pos + 4, buf, pos + 8, length - 4);
        count += 4;
        put16(pos, 0x8008);
        put16(pos + 4, (length - 4) >>> 16);
        put16(pos + 6, length - 4);
    }

    public void writeInt8(int v) throws UtilException
    {
        ensure(1);
        buf[count++] = (byte) v;
    }

    public void writeInt8(byte v) throws UtilException
    {
        writeInt8((int) v);
    }

    public void writeInt16(int v) throws UtilException
    {
        ensure(2);
        if (bigEndian)
            put16(count, v);
        else
        {
            buf[count] = (byte) v;
            buf[count + 1] = (byte) (v >>> 8);
        }
        count += 2;
    }

    public void writeInt16(short v) throws UtilException
    {
        writeInt16((int) v);
    }

    public void writeInt32(int v) throws UtilException
    {
        if (bigEndian)
        {
            writeInt16(v >>> 16);
            writeInt16(v);
        }
        else
        {
            writeInt16(v);
            writeInt16(v >>> 16);
        }
    }

    public void writeInt64(long v) throws UtilException
    {
        if (bigEndian)
        {
            writeInt32((int) (v >>> 32));
            writeInt32((int) v);
        }
        else
        {
            writeInt32((int) v);
            writeInt32((int) (v >>> 32));
        }
    }

    public void writeBytes(byte[] b) throws UtilException
    {
        writeBytes(b, 0, b.length);
    }

    public void writeBytes(byte[] b, int offset, int length) throws UtilException
    {
        ensure(length);
        System.arraycopy(b, offset, buf, count, length);
        count += length;
    }

    /** A DDM character value, in EBCDIC (CCSID 500). */
    public void writeString(String s) throws UtilException
    {
        writeEncodedString(s, comm.defaultCCSIDTransliterator);
    }

    /** Like writeString; for user ids and passwords. */
    public void writeSensitiveString(String s) throws UtilException
    {
        writeString(s == null ? "" : s);
    }

    public void writeEncodedString(String s, UtilTransliterator xltor) throws UtilException
    {
        writeBytes(xltor.encode(s));
    }

    /** The encoded string cut or padded with pad to exactly length bytes. */
    public void writeFixedLengthEncodedString(String s, UtilTransliterator xltor, int length, byte pad)
        throws UtilException
    {
        byte[] b = xltor.encode(s == null ? "" : s);
        int n = Math.min(b.length, length);
        writeBytes(b, 0, n);
        for (int i = n; i < length; i++)
            writeInt8(pad);
    }

    /** A 4-byte length, then the encoded string. */
    public void writeEncodedStringWithLength32(String s, UtilTransliterator xltor) throws UtilException
    {
        byte[] b = xltor.encode(s);
        writeInt32(b.length);
        writeBytes(b);
    }

    private void writeNames(DRDAPkgNamCsn p) throws UtilException
    {
        writeFixedLengthEncodedString(p.databaseName, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        writeFixedLengthEncodedString(p.collectionId, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
        writeFixedLengthEncodedString(p.packageName, comm.defaultCCSIDTransliterator, 18, (byte) 0x40);
    }

    /** PKGNAM: database, collection and package name, 18 bytes each. */
    public void writePKGNAM(DRDAPkgNamCsn p) throws UtilException
    {
        int pos = writeCodePoint((short) DRDAConstants.PKGNAM);
        writeNames(p);
        writeCodePointLength(pos);
    }

    /** PKGNAMCT: PKGNAM and the 8-byte consistency token. */
    public void writePKGNAMCT(DRDAPkgNamCsn p) throws UtilException
    {
        int pos = writeCodePoint((short) DRDAConstants.PKGNAMCT);
        writeNames(p);
        writeFixedLengthEncodedString(p.consistencyToken, comm.defaultCCSIDTransliterator, 8, (byte) 0x40);
        writeCodePointLength(pos);
    }

    /** PKGNAMCSN: PKGNAMCT and the 2-byte section number. */
    public void writePKGNAMCSN(DRDAPkgNamCsn p) throws UtilException
    {
        int pos = writeCodePoint((short) DRDAConstants.PKGNAMCSN);
        writeNames(p);
        writeFixedLengthEncodedString(p.consistencyToken, comm.defaultCCSIDTransliterator, 8, (byte) 0x40);
        boolean save = bigEndian;
        bigEndian = true;
        writeInt16(p.sectionNumber);
        bigEndian = save;
        writeCodePointLength(pos);
    }

    /** The PKGNAMCSN of a result set a stored procedure returned. */
    public void writeSP_PKGNAMCSN(DRDAPkgNamCsn p) throws UtilException
    {
        writePKGNAMCSN(p);
    }

    /** Sends what was built and empties the buffer. */
    public void send() throws UtilException
    {
        try
        {
            out.write(buf, 0, count);
            out.flush();
        }
        catch (IOException e)
        {
            throw new UtilException(1018, e.getMessage());
        }
        finally
        {
            count = 0;
            bigEndian = true;
        }
    }

    public void empty() throws UtilException
    {
        count = 0;
        bigEndian = true;
    }
}
