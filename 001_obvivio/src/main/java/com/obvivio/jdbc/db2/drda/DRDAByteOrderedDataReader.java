package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Reads the reply DSSs of a request. receive loads the first DSS of the reply; a DSS is read
 * whole, its continued segments joined (and an encrypted object DSS decrypted), so the "current
 * packet" is one complete DSS: currentPacketLength is its length with the 6-byte header and
 * numBytesReadFromCurrentPacket the bytes read of it. readCodePoint moves on to the next DSS of
 * the chain when the current one is used up. Reads never cross into the next DSS; ensureBytes
 * joins data across DSSs through the cache: addBytesToCache / cacheRemaining... move bytes of the
 * current DSS into the cache, setToReadFromByteArray puts the cache in front of the rest of the
 * current DSS. The int reads follow interpretAsBigEndian; code points and their lengths are
 * always big-endian.
 */
public class DRDAByteOrderedDataReader
{
    private static String footprint = "$Revision:   1.0  $";

    DRDACommunication comm;
    private InputStream in;

    private byte[] packet = new byte[0];
    public int currentPacketLength;
    public int numBytesReadFromCurrentPacket;
    public boolean morePacketsToProcess;
    // DSS type (1-4) and correlation id of the current DSS
    public int currentPacketType;
    public int currentCorrelationId;

    public int currentCodePoint;
    public int currentCodePointLength;
    // the data length of an object with extended length (0x8008: 4 bytes follow; 0x8004: up to
    // the end of the DSS)
    public int currentCodePointExtendedLength;

    public boolean interpretAsBigEndian = true;
    // DSS continuations are joined when read, so this stays false
    public boolean depacketizingExtendedPacket;
    public int processMode;

    private byte[] cache = new byte[256];
    public int numBytesInByteBuffer;

    // DSSs of the reply chain already taken off the socket
    private LinkedList<byte[]> buffered = new LinkedList<byte[]>();
    // the last DSS taken off the socket was chained to a next one
    private boolean chainOnSocket;

    public DRDAByteOrderedDataReader(DRDACommunication comm) throws UtilException
    {
        this.comm = comm;
        try
        {
            in = comm.getSocket().getInputStream();
        }
        catch (IOException e)
        {
            throw new UtilException(1018, e.getMessage());
        }
    }

    private void readFully(byte[] b, int off, int len) throws UtilException
    {
        try
        {
            while (len > 0)
            {
                int n = in.read(b, off, len);
                if (n < 0)
                    throw new UtilException(1020);
                off += n;
                len -= n;
            }
        }
        catch (IOException e)
        {
            throw new UtilException(1018, e.getMessage());
        }
    }

    /** One whole DSS off the socket, its continued segments joined. */
    private byte[] readDSS() throws UtilException
    {
        byte[] h = new byte[6];
        readFully(h, 0, 6);
        int len = ((h[0] & 0xFF) << 8) | (h[1] & 0xFF);
        boolean continued = (len & 0x8000) != 0;
        len &= 0x7FFF;
        if (len < 6 || (h[2] & 0xFF) != 0xD0)
            throw new UtilException(1018, "bad DSS header");
        byte[] d = new byte[len];
        System.arraycopy(h, 0, d, 0, 6);
        readFully(d, 6, len - 6);
        while (continued)
        {
            readFully(h, 0, 2);
            int l = ((h[0] & 0xFF) << 8) | (h[1] & 0xFF);
            continued = (l & 0x8000) != 0;
            l = (l & 0x7FFF) - 2;
            byte[] n = new byte[d.length + l];
            System.arraycopy(d, 0, n, 0, d.length);
            readFully(n, d.length, l);
            d = n;
        }
        chainOnSocket = (d[3] & 0x40) != 0;
        if ((d[3] & 0x0F) == 4 && comm.drdaCrypto != null)
        {
            byte[] enc = new byte[d.length - 6];
            System.arraycopy(d, 6, enc, 0, enc.length);
            byte[] clear = comm.drdaCrypto.decrypt(enc);
            byte[] n = new byte[6 + clear.length];
            System.arraycopy(d, 0, n, 0, 6);
            System.arraycopy(clear, 0, n, 6, clear.length);
            d = n;
        }
        return d;
    }

    private void nextPacket() throws UtilException
    {
        packet = buffered.isEmpty() ? readDSS() : buffered.removeFirst();
        currentPacketLength = packet.length;
        numBytesReadFromCurrentPacket = 6;
        currentPacketType = packet[3] & 0x0F;
        currentCorrelationId = ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF);
        morePacketsToProcess = (packet[3] & 0x40) != 0;
    }

    /** Loads the first DSS of the reply. */
    public void receive() throws UtilException
    {
        interpretAsBigEndian = true;
        nextPacket();
    }

    /** Takes the rest of the reply chain off the socket, so that another reader can use it. */
    public boolean bufferAllData() throws UtilException
    {
        while (chainOnSocket)
            buffered.add(readDSS());
        return true;
    }

    /** Drops what is left of the reply (the cache stays). */
    public void empty() throws UtilException
    {
        buffered.clear();
        while (chainOnSocket)
            readDSS();
        numBytesReadFromCurrentPacket = currentPacketLength;
        morePacketsToProcess = false;
        interpretAsBigEndian = true;
    }

    public void discardCurrentPacket()
    {
        numBytesReadFromCurrentPacket = currentPacketLength;
    }

    public int getNumBytesLeftInCurrentPacket()
    {
        return currentPacketLength - numBytesReadFromCurrentPacket;
    }

    /** Moves to the next DSS of the chain. */
    public void signalStartOfPacket(boolean start) throws UtilException
    {
        nextPacket();
    }

    public int getNextExtendedPacketLength()
    {
        return 0;
    }

    private void need(int n) throws UtilException
    {
        if (currentPacketLength - numBytesReadFromCurrentPacket < n)
            throw new UtilException(1002);
    }

    /**
     * Reads the header of the next object (going on to the next DSS of the chain when needed) and
     * returns its code point; currentCodePointLength is its length field.
     */
    public int readCodePoint() throws UtilException
    {
        if (currentPacketLength - numBytesReadFromCurrentPacket < 4 && morePacketsToProcess)
            nextPacket();
        if (currentPacketLength - numBytesReadFromCurrentPacket < 4)
            throw new UtilException(1001);
        currentCodePointLength = u16();
        currentCodePoint = u16();
        currentCodePointExtendedLength = 0;
        if (currentCodePointLength == 0x8004)
            currentCodePointExtendedLength = getNumBytesLeftInCurrentPacket();
        else if ((currentCodePointLength & 0x8000) != 0)
            for (int i = 4; i < (currentCodePointLength & 0x7FFF); i++)
                currentCodePointExtendedLength = (currentCodePointExtendedLength << 8) | readUnsignedInt8();
        return currentCodePoint;
    }

    private int u16() throws UtilException
    {
        need(2);
        int v = ((packet[numBytesReadFromCurrentPacket] & 0xFF) << 8) |
            (packet[numBytesReadFromCurrentPacket + 1] & 0xFF);
        numBytesReadFromCurrentPacket += 2;
        return v;
    }

    public byte readInt8() throws UtilException
    {
        need(1);
        return packet[numBytesReadFromCurrentPacket++];
    }

    public int readUnsignedInt8() throws UtilException
    {
        return readInt8() & 0xFF;
    }

    public short readInt16() throws UtilException
    {
        int v = u16();
        if (!interpretAsBigEndian)
            v = ((v & 0xFF) << 8) | (v >>> 8);
        return (short) v;
    }

    public int readInt32() throws UtilException
    {
        int a = readInt16() & 0xFFFF;
        int b = readInt16() & 0xFFFF;
        return interpretAsBigEndian ? (a << 16) | b : (b << 16) | a;
    }

    public long readInt64() throws UtilException
    {
        long a = readInt32() & 0xFFFFFFFFL;
        long b = readInt32() & 0xFFFFFFFFL;
        return interpretAsBigEndian ? (a << 32) | b : (b << 32) | a;
    }

    public int readBytes(byte[] b, int offset, int length) throws UtilException
    {
        need(length);
        System.arraycopy(packet, numBytesReadFromCurrentPacket, b, offset, length);
        numBytesReadFromCurrentPacket += length;
        return length;
    }

    public void readAndDiscardBytes(int length) throws UtilException
    {
        need(length);
        numBytesReadFromCurrentPacket += length;
    }

    /** A DDM character value (EBCDIC) of length bytes. */
    public String readString(int length) throws UtilException
    {
        need(length);
        String s = comm.defaultCCSIDTransliterator.decode(packet, numBytesReadFromCurrentPacket, length);
        numBytesReadFromCurrentPacket += length;
        return s;
    }

    public InputStream getInputStream(int length) throws UtilException
    {
        byte[] b = new byte[length];
        readBytes(b, 0, length);
        return new ByteArrayInputStream(b);
    }

    /** Moves length bytes of the current DSS into the cache. */
    public void addBytesToCache(int length) throws UtilException
    {
        if (numBytesInByteBuffer + length > cache.length)
        {
            byte[] c = new byte[Math.max(cache.length * 2, numBytesInByteBuffer + length)];
            System.arraycopy(cache, 0, c, 0, numBytesInByteBuffer);
            cache = c;
        }
        readBytes(cache, numBytesInByteBuffer, length);
        numBytesInByteBuffer += length;
    }

    /** Moves the rest of the current DSS into the cache and returns how many bytes that was. */
    public int cacheRemainingBytes() throws UtilException
    {
        int n = getNumBytesLeftInCurrentPacket();
        addBytesToCache(n);
        return n;
    }

    public int cacheRemainingBytesInCurrentPacket(boolean extendedNull) throws UtilException
    {
        return cacheRemainingBytes();
    }

    /** The cached bytes are read next, followed by the rest of the current DSS. */
    public void setToReadFromByteArray()
    {
        int rest = currentPacketLength - numBytesReadFromCurrentPacket;
        byte[] p = new byte[numBytesInByteBuffer + rest];
        System.arraycopy(cache, 0, p, 0, numBytesInByteBuffer);
        System.arraycopy(packet, numBytesReadFromCurrentPacket, p, numBytesInByteBuffer, rest);
        packet = p;
        currentPacketLength = p.length;
        numBytesReadFromCurrentPacket = 0;
        numBytesInByteBuffer = 0;
    }
}
