/*
 * Stand-in for the LOB side of a Net8/TTC server (part of Net8Server, not the real product),
 * written from what the client's TTIFUN_OLOBOPS, TTIFUN_OALL8 and TTIRXDDataPacket write and read.
 * LOBs live here by locator, shared by the sessions: temporary BLOBs and CLOBs (created, measured,
 * read, written at an offset, trimmed) and BFILEs (server files: opened, read, closed). OALL8 runs
 * the one block the client sends, dbms_lob.instr, on the stored value.
 *
 * Locator (86 bytes, as the client sizes it): bytes 0-1 its length - 2; byte 6 0x80 for a CLOB
 * kept as UCS-2 (asked for with charset 2000, AL16UTF16, or 2002, its little-endian form); byte 7
 * 0x80 for a temporary LOB, | 0x40 when its UCS-2 is little endian; bytes 10-17 the LOB's id;
 * byte 18 its kind; bytes 32-33 its charset. A UCS-2 CLOB goes to servers older than 10g as
 * tagged chars (tag 0: char 0, tag 1: one byte, tag 2: two bytes high first); any other CLOB is in
 * its charset (2000 UTF-16BE, 31 ISO-8859-1, else the server's AL32UTF8).
 * A query returns the locator with a small value embedded (selectLocator): after byte 92 = 0 the
 * length at 93-94, the marker 1 at 95 and the value from 96 (temporary LOBs); otherwise the
 * length at 94-95, the marker at 101 and the value from 102.
 */
package stubs.net8;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class Net8Lobs {

    static final int GETLEN = 1, READ = 2, TRIM = 0x20, WRITE = 0x40, OPEN = 0x100, CREATETEMP = 0x110, CLOSE = 0x200;
    static final int BLOB = 1, CLOB = 2, BFILE = 3;
    static final int HEADER = 86, MAX_EMBEDDED = 4000;

    /** One LOB: bytes for a BLOB, chars for a CLOB, a file for a BFILE. */
    static class Lob {
        int kind, charset;
        boolean ucs2, little, open;
        byte[] bytes = new byte[0];
        StringBuilder chars = new StringBuilder();
        Path file;
        byte[] header;
    }

    private final Net8Server server;
    private final Map<Integer, Lob> lobs = new HashMap<Integer, Lob>();
    private int lastId;

    Net8Lobs(Net8Server server) {
        this.server = server;
    }

    /** True when the server reports at least major.minor (its packed version number). */
    private boolean atLeast(int major, int minor) {
        return server.versionNumber >= (major << 24 | minor << 20);
    }

    private synchronized Lob create(int kind, int charset) {
        Lob lob = new Lob();
        lob.kind = kind;
        lob.charset = charset;
        lob.ucs2 = kind == CLOB && (charset == 2000 || charset == 2002);
        lob.little = lob.ucs2 && charset == 2002;
        int id = ++lastId;
        byte[] h = new byte[HEADER];
        h[1] = (byte) (HEADER - 2);
        h[6] = (byte) (lob.ucs2 ? 0x80 : 0);
        h[7] = (byte) (kind == BFILE ? 0 : 0x80 | (lob.little ? 0x40 : 0));
        for (int i = 0; i < 4; i++)
            h[10 + i] = (byte) (id >> (24 - 8 * i));
        h[18] = (byte) kind;
        h[32] = (byte) (charset >> 8);
        h[33] = (byte) charset;
        lob.header = h;
        lobs.put(id, lob);
        return lob;
    }

    private synchronized Lob find(byte[] locator) {
        if (locator == null || locator.length < HEADER)
            return null;
        int id = 0;
        for (int i = 0; i < 4; i++)
            id = (id << 8) | (locator[10 + i] & 0xff);
        return lobs.get(id);
    }

    /** A BFILE locator for a file on the server, as BFILENAME gives it. */
    public byte[] bfile(String path) {
        Lob lob = create(BFILE, 0);
        lob.file = Paths.get(path);
        return lob.header.clone();
    }

    /** The locator a query of this LOB returns: the value embedded when it is small enough. */
    public byte[] selectLocator(byte[] locator) {
        Lob lob = find(locator);
        synchronized (lob) {
            byte[] value = lob.kind == CLOB ? encode(lob, lob.chars.toString()) : lob.bytes;
            if (lob.kind == BFILE || value.length > MAX_EMBEDDED)
                return lob.header.clone();
            boolean longForm = lob.header[7] == (byte) 0x80;
            int lengthAt = longForm ? 93 : 94, markerAt = longForm ? 95 : 101;
            byte[] l = new byte[markerAt + 1 + value.length];
            System.arraycopy(lob.header, 0, l, 0, HEADER);
            l[0] = (byte) ((l.length - 2) >> 8);
            l[1] = (byte) (l.length - 2);
            l[lengthAt] = (byte) (value.length >> 8);
            l[lengthAt + 1] = (byte) value.length;
            l[markerAt] = 1;
            System.arraycopy(value, 0, l, markerAt + 1, value.length);
            return l;
        }
    }

    /** The locator sent back in place of one of length n: embedded again when it still fits. */
    private byte[] locatorFor(Lob lob, int n) {
        byte[] l = n > HEADER ? selectLocator(lob.header) : lob.header;
        if (l.length == n)
            return l;
        byte[] same = new byte[n];
        System.arraycopy(lob.header, 0, same, 0, Math.min(n, HEADER));
        return same;
    }

    // ---- the client's CLOB encodings

    private int encoding(Lob lob) {
        if (!lob.ucs2)
            return 3;
        return !atLeast(10, 0) ? 2 : lob.little ? 0 : 1;
    }

    private Charset charset(int id) {
        return id == 2000 ? StandardCharsets.UTF_16BE : id == 31 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
    }

    byte[] encode(Lob lob, String s) {
        switch (encoding(lob)) {
        case 0:
            return s.getBytes(StandardCharsets.UTF_16LE);
        case 1:
            return s.getBytes(StandardCharsets.UTF_16BE);
        case 2:
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (char c : s.toCharArray()) {
                if (c == 0)
                    out.write(0);
                else if (c < 256) {
                    out.write(1);
                    out.write(c);
                } else {
                    out.write(2);
                    out.write(c >> 8);
                    out.write(c);
                }
            }
            return out.toByteArray();
        default:
            return s.getBytes(charset(lob.charset));
        }
    }

    String decode(Lob lob, byte[] b) {
        switch (encoding(lob)) {
        case 0:
            return new String(b, StandardCharsets.UTF_16LE);
        case 1:
            return new String(b, StandardCharsets.UTF_16BE);
        case 2:
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length;) {
                int tag = b[i++];
                if (tag == 0)
                    sb.append((char) 0);
                else if (tag == 1)
                    sb.append((char) (b[i++] & 0xff));
                else {
                    sb.append((char) (((b[i] & 0xff) << 8) | (b[i + 1] & 0xff)));
                    i += 2;
                }
            }
            return sb.toString();
        default:
            return new String(b, charset(lob.charset));
        }
    }

    // ---- OLOBOPS

    /** One LOB operation, laid out as TTIFUN_OLOBOPS writes it for this server's version. */
    void olobops(Net8Session s) throws IOException {
        boolean v10 = atLeast(10, 0);
        boolean hasSource = s.ub1() != 0;
        int sourceLength = (int) s.b();
        boolean hasDestination = s.ub1() != 0;
        int destinationLength = (int) s.b();
        long sourceOffset = s.b();
        long destinationOffset = s.b();
        boolean hasCharset = s.ub1() != 0;
        boolean hasAmount = s.ub1() != 0;
        boolean hasNull = s.ub1() != 0;
        int op = (int) s.b();
        boolean hasScn = s.ub1() != 0;
        int scnLength = (int) s.b();
        if (v10) {
            sourceOffset = s.b();
            destinationOffset = s.b();
            hasAmount = s.ub1() != 0;
            if (atLeast(10, 2))
                s.bytes(6);
        }
        byte[] source = hasSource ? s.bytes(sourceLength) : null;
        byte[] destination = hasDestination ? s.bytes(destinationLength) : null;
        int charset = hasCharset ? (int) s.b() : 0;
        long amount = 0;
        if (hasAmount && !v10)
            amount = s.b();
        for (int i = 0; hasScn && i < scnLength; i++)
            s.b();
        if (hasAmount && v10)
            amount = s.b();
        byte[] data = new byte[0];
        if (op == WRITE && s.more() && s.ub1() == 14) // the LOB data sub-packet
            data = s.clr();

        Lob lob = op == CREATETEMP ? create(destinationOffset == 113 ? BLOB : CLOB, charset) : find(source);
        if (lob == null) {
            s.error(0, 22922, "ORA-22922: nonexistent LOB value");
            return;
        }
        byte[] read = null;
        synchronized (lob) {
            String failure = null;
            try {
            switch (op) {
            case CREATETEMP:
                break;
            case GETLEN:
                amount = length(lob);
                break;
            case READ:
                if (lob.kind == BFILE && !lob.open) {
                    failure = "ORA-22289: cannot perform FILEREAD operation on an unopened file or LOB";
                    break;
                }
                long from = Math.min(Math.max(sourceOffset, 1) - 1, length(lob));
                int n = (int) Math.min(amount, length(lob) - from);
                if (lob.kind == CLOB)
                    read = encode(lob, lob.chars.substring((int) from, (int) from + n));
                else {
                    read = new byte[n];
                    System.arraycopy(value(lob), (int) from, read, 0, n);
                }
                amount = n;
                break;
            case TRIM:
            case WRITE:
                if (lob.kind == BFILE)
                    failure = "ORA-22286: insufficient privileges on file or directory to perform FILEWRITE operation";
                else if (op == TRIM && amount > length(lob))
                    failure = "ORA-22926: specified trim length is greater than current LOB value's length";
                else if (op == TRIM && lob.kind == CLOB)
                    lob.chars.setLength((int) amount);
                else if (op == TRIM)
                    lob.bytes = java.util.Arrays.copyOf(lob.bytes, (int) amount);
                else
                    amount = write(lob, sourceOffset, data);
                break;
            case OPEN:
            case CLOSE:
                if (lob.kind == BFILE && op == OPEN && !Files.isReadable(lob.file))
                    failure = "ORA-22288: file or LOB operation FILEOPEN failed: " + lob.file;
                else
                    lob.open = op == OPEN;
                break;
            default:
                failure = "ORA-03115: unsupported LOB operation " + op;
            }
            } catch (IOException e) {
                failure = "ORA-22288: file or LOB operation FILEREAD failed: " + e.getMessage();
            }
            if (failure != null) {
                s.error(0, Integer.parseInt(failure.substring(4, 9)), failure);
                return;
            }
        }
        if (op == READ) {
            s.out(14);
            s.outCLR(read);
        }
        s.rpa();
        if (source != null)
            s.outBytes(locatorFor(lob, source.length));
        if (destination != null)
            s.outBytes(destination);
        if (hasCharset)
            s.outB(charset);
        if (hasAmount)
            s.outB(amount);
        if (hasNull)
            s.outB(0);
        s.ok(0);
    }

    private long length(Lob lob) throws IOException {
        return lob.kind == CLOB ? lob.chars.length() : value(lob).length;
    }

    private byte[] value(Lob lob) throws IOException {
        return lob.kind == BFILE ? Files.readAllBytes(lob.file) : lob.bytes;
    }

    /** Writes data at the 1-based offset (in chars for a CLOB), padding a gap with blanks or zeros. */
    private long write(Lob lob, long offset, byte[] data) {
        int at = (int) offset - 1;
        if (lob.kind == CLOB) {
            String s = decode(lob, data);
            while (lob.chars.length() < at)
                lob.chars.append(' ');
            lob.chars.replace(at, Math.min(at + s.length(), lob.chars.length()), s);
            return s.length();
        }
        if (lob.bytes.length < at + data.length)
            lob.bytes = java.util.Arrays.copyOf(lob.bytes, at + data.length);
        System.arraycopy(data, 0, lob.bytes, at, data.length);
        return data.length;
    }

    // ---- OALL8: begin :rslt := dbms_lob.instr(:lctr,:ptrn,:offset,:occ); end;

    void oall8(Net8Session s) throws IOException {
        s.b(); // options
        int cursor = (int) s.b();
        s.b(); // text length
        String sql = new String(s.clr(), StandardCharsets.UTF_8);
        int n = (int) s.b();
        int[] types = new int[n];
        int[] directions = new int[n];
        for (int i = 0; i < n; i++) {
            types[i] = (int) s.b();
            directions[i] = s.ub1();
            s.b(); // maximum length
            s.b(); // charset
            s.ub1(); // charset form
        }
        byte[][] values = new byte[n][];
        if (s.more() && s.ub1() == 7)
            for (int i = 0; i < n; i++)
                if ((directions[i] & 0x20) != 0) {
                    if (types[i] >= 112 && types[i] <= 114)
                        s.b();
                    values[i] = s.clr();
                }
        if (!sql.replaceAll("\\s+", "").equalsIgnoreCase("begin:rslt:=dbms_lob.instr(:lctr,:ptrn,:offset,:occ);end;") || n != 5) {
            s.error(cursor, 6550, "ORA-06550: only dbms_lob.instr is run here");
            return;
        }
        Lob lob = find(values[1]);
        if (lob == null) {
            s.error(cursor, 22922, "ORA-22922: nonexistent LOB value");
            return;
        }
        long found;
        synchronized (lob) {
            if (lob.kind == BFILE && !lob.open) {
                s.error(cursor, 22289, "ORA-22289: cannot perform FILEREAD operation on an unopened file or LOB");
                return;
            }
            found = instr(lob, values[2], (int) fromNumber(values[3]), (int) fromNumber(values[4]));
        }
        s.out(7);
        s.outCLR(toNumber(found));
        s.outB(0); // not null
        s.ok(cursor);
    }

    /** The 1-based position of the occurrence-th match at or after start, or 0. */
    private long instr(Lob lob, byte[] pattern, int start, int occurrence) throws IOException {
        if (lob.kind == CLOB) {
            String p = new String(pattern, charset(lob.charset == 2000 ? 2000 : lob.charset == 31 ? 31 : 873));
            int at = start - 1;
            while ((at = lob.chars.indexOf(p, at)) >= 0 && --occurrence > 0)
                at++;
            return at + 1;
        }
        byte[] v = value(lob);
        for (int i = start - 1; i >= 0 && i + pattern.length <= v.length; i++) {
            int j = 0;
            while (j < pattern.length && v[i + j] == pattern[j])
                j++;
            if (j == pattern.length && --occurrence == 0)
                return i + 1;
        }
        return 0;
    }

    // ---- NUMBER: exponent byte, base-100 digits (positive: 0xC1 + e and d + 1; negative:
    // 0x3E - e, 101 - d and a trailing 102); zero is 0x80.

    /** A count (never negative) as a NUMBER. */
    static byte[] toNumber(long value) {
        if (value == 0)
            return new byte[] {(byte) 0x80};
        java.util.LinkedList<Integer> digits = new java.util.LinkedList<Integer>();
        for (long v = value; v > 0; v /= 100)
            digits.addFirst((int) (v % 100));
        byte[] n = new byte[digits.size() + 1];
        n[0] = (byte) (0xC0 + digits.size());
        while (digits.getLast() == 0)
            digits.removeLast();
        for (int i = 0; i < digits.size(); i++)
            n[1 + i] = (byte) (digits.get(i) + 1);
        return java.util.Arrays.copyOf(n, digits.size() + 1);
    }

    static long fromNumber(byte[] b) {
        int first = b[0] & 0xff;
        if (first == 0x80)
            return 0;
        boolean negative = (first & 0x80) == 0;
        int e = negative ? 0x3E - first : first - 0xC1;
        long v = 0;
        for (int i = 1; i <= e + 1; i++) {
            int d = 0;
            if (i < b.length && !(negative && (b[i] & 0xff) == 102))
                d = negative ? 101 - (b[i] & 0xff) : (b[i] & 0xff) - 1;
            v = v * 100 + d;
        }
        return negative ? -v : v;
    }
}
