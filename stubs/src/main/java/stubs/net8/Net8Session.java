/*
 * Stand-in for one Net8/TTC server session (part of Net8Server, not the real product): reads each
 * request message, runs its TTC sub-packets and sends the replies.
 *
 * Session API for the call handlers (Net8Lobs, Net8DirectPath): add a case line to the switch in
 * call(ttc, fun) that hands this session to the handler; the handler reads the rest of its
 * request (and any sub-packet that belongs to it, e.g. OALL8's RXD) and writes its reply:
 *   reading the request (the current message, from where the call's body starts):
 *     ub1()          one unsigned byte           bytes(n)   n raw bytes
 *     b()            a B2/B4/B8/SB4 in the variable-length form (count byte, big-endian bytes)
 *     clr()          a CLR value (length byte, or 0xFE and chunks up to a 0 length)
 *     int16be()      2 bytes big-endian          more()     true while request bytes remain
 *   writing the reply (buffered, sent as Data packets when the message is done):
 *     out(b)  outBytes(byte[])  outB(long) (variable-length; negative: count | 0x80)
 *     outCLR(byte[])  outInt16LE(v)  outInt32LE(v)  outInt16BE(v)
 *     rpa()                     TTC code 8: the call's reply data follows
 *     ok(cursor) / error(cursor, code, text)   the TTIOER that ends a call's reply
 *   state: server (Net8Server), sid, serial, db() (this session's H2 connection, opened on first
 *     use, auto-commit off), cursors (last cursor id handed out by OOPEN).
 *   pause() holds a call for server.callDelayMillis, listening for a break; it returns false when
 *     the call was broken (the handshake and the ORA-01013 reply are then already sent, and the
 *     handler must stop).
 */
package stubs.net8;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Net8Session {

    public static final int XA_ACTIVE = 1, XA_IDLE = 2, XA_PREPARED = 3;
    static final int XA_OK = 0, XAER_NOTA = -4, XAER_PROTO = -6, XAER_DUPID = -8;
    static final int TMONEPHASE = 0x40000000;

    public final Net8Server server;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream os;
    private final int sdu;
    public final int sid;
    public int serial = 1;
    public int cursors;
    private Connection db;

    private byte[] msg;
    private int pos;
    private ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private boolean broken, loggedOff;

    Net8Session(Net8Server server, Socket socket, DataInputStream in, OutputStream os, int sdu) {
        this.server = server;
        this.socket = socket;
        this.in = in;
        this.os = os;
        this.sdu = sdu;
        sid = server.nextSid();
    }

    void run() throws IOException {
        try {
            while (!loggedOff) {
                byte[] p = Net8Server.readPacket(in);
                if (p[4] == Net8Server.MARKER) {
                    // A break that came after its call ended: answer with a reset marker only.
                    if (p[8] == 1 && p[10] == 1)
                        marker(2);
                    continue;
                }
                if (p[4] != Net8Server.DATA)
                    return;
                msg = Net8Server.readMessage(in, p);
                pos = 0;
                reply.reset();
                broken = false;
                while (more() && !broken && !loggedOff)
                    subPacket(ub1());
                if (!broken)
                    sendReply();
            }
        } finally {
            if (db != null)
                try {
                    db.close();
                } catch (SQLException e) {
                }
        }
    }

    private void subPacket(int ttc) throws IOException {
        if (ttc == 1) { // protocol negotiation
            while (ub1() != 0) // client's versions
                ;
            while (ub1() != 0) // client's name
                ;
            out(1);
            out(6);
            out(0);
            outBytes(Net8Server.VERSION.getBytes(StandardCharsets.ISO_8859_1));
            out(0);
            outInt16LE(Net8Server.CHARSET);
            out(0); // flags
            outInt16LE(0); // no charset elements
            // compile-time capabilities: their lengths at 5 and 6 (0), the national charset at 9
            byte[] caps = new byte[11];
            caps[9] = (byte) (Net8Server.NCHARSET >> 8);
            caps[10] = (byte) Net8Server.NCHARSET;
            outInt16BE(caps.length);
            outBytes(caps);
            out(0); // compile-time capability string
            out(0); // run-time capability string
            return;
        }
        if (ttc != 3 && ttc != 17) {
            error(0, 3115, "ORA-03115: unsupported TTC code " + ttc);
            pos = msg.length;
            return;
        }
        int fun = ub1();
        ub1(); // sequence number
        call(ttc, fun);
    }

    /** The TTC function dispatch. */
    private void call(int ttc, int fun) throws IOException {
        switch (fun) {
        case 59: // OVERSION
            ub1();
            b();
            ub1();
            ub1();
            if (!pause())
                return;
            byte[] v = Net8Server.VERSION.getBytes(StandardCharsets.UTF_8);
            rpa();
            outB(v.length);
            outCLR(v);
            outB(server.versionNumber);
            ok(0);
            break;
        case 2: // OOPEN
            ub1();
            ub1();
            rpa();
            outB(++cursors);
            ok(cursors);
            break;
        case 107: // OSES: attach the session named by id and serial number
            int id = (int) b();
            int serialNum = (int) b();
            b();
            if (id == sid && serialNum == serial)
                ok(0);
            else
                error(0, 22, "ORA-00022: invalid session ID; access denied");
            break;
        case 67: // ORPC
            for (int i = 0; i < 20; i++)
                if (i == 2 || i == 4 || i == 6 || i == 8 || i == 10 || i == 11 || i == 13 || i == 14 || i == 16)
                    ub1();
                else
                    b();
            if (!pause())
                return;
            rpa();
            outB(2); // the session's id and serial number
            outB(sid);
            outB(serial);
            ok(0);
            break;
        case 15: // OROLLBACK
            try {
                if (db != null)
                    db.rollback();
                ok(0);
            } catch (SQLException e) {
                error(0, 1, e.getMessage());
            }
            break;
        case 9: // OLOGOFF
            ok(0);
            loggedOff = true;
            break;
        case 96: // OLOBOPS
            server.lobs.olobops(this);
            break;
        case 94: // OALL8: the dbms_lob.instr block
            server.lobs.oall8(this);
            break;
        case 103: // OJTASTARTEND, laid out like OJTATRAN: 1 start, 2 end
        case 104: // OJTATRAN: 1 commit, 2 rollback, 3 prepare, 5 forget
            xa(fun, (int) b());
            break;
        case 98: // ODNY
            Net8DirectPath.describe(this);
            break;
        case 128: // direct path prepare, load, finish
        case 129:
        case 130:
            Net8DirectPath.call(this, fun);
            break;
        default:
            error(0, 3115, "ORA-03115: unsupported function " + fun);
            pos = msg.length;
        }
    }

    private void xa(int fun, int op) throws IOException {
        boolean expectReply = ub1() == 1;
        int contextLength = (int) b();
        long formatId = b();
        int gtridLength = (int) b();
        int bqualLength = (int) b();
        ub1();
        b(); // entry size
        b(); // timeout
        int flags = (int) b();
        ub1();
        bytes(contextLength);
        b(); // sent to 10.2 and later servers
        String key = formatId + ":" + hex(bytes(gtridLength)) + ":" + hex(bytes(bqualLength));
        int pad = 128 - gtridLength - bqualLength;
        if (pad > 0)
            bytes(pad);

        int status;
        synchronized (server.branches) {
            Integer state = server.branches.get(key);
            if (fun == 103 && op == 1)
                status = state != null ? XAER_DUPID : set(key, XA_ACTIVE);
            else if (state == null)
                status = XAER_NOTA;
            else if (fun == 103)
                status = state == XA_ACTIVE ? set(key, XA_IDLE) : XAER_PROTO;
            else if (op == 3)
                status = state == XA_IDLE ? set(key, XA_PREPARED) : XAER_PROTO;
            else if (op == 1)
                status = state == XA_PREPARED || (state == XA_IDLE && (flags & TMONEPHASE) != 0) ? set(key, 0) : XAER_PROTO;
            else if (op == 2)
                status = state != XA_ACTIVE ? set(key, 0) : XAER_PROTO;
            else // forget: only a heuristically completed branch may be forgotten
                status = XAER_PROTO;
        }
        if (!expectReply)
            return;
        rpa();
        outB(status);
        if (status == XAER_NOTA)
            error(0, 24756, "ORA-24756: transaction does not exist");
        else if (status != XA_OK)
            error(0, 24776, "ORA-24776: cannot " + op + " the transaction branch in its state");
        else
            ok(0);
    }

    private int set(String key, int state) {
        if (state == 0)
            server.branches.remove(key);
        else
            server.branches.put(key, state);
        return XA_OK;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public Connection db() throws SQLException {
        if (db == null) {
            db = DriverManager.getConnection(server.dbUrl);
            db.setAutoCommit(false);
        }
        return db;
    }

    // ---- break handling

    public boolean pause() throws IOException {
        long end = System.currentTimeMillis() + server.callDelayMillis;
        while (System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                byte[] p = Net8Server.readPacket(in);
                if (p[4] == Net8Server.MARKER && p[8] == 1 && p[10] == 1) {
                    // break: break marker, wait for the client's reset, reset marker, ORA-01013
                    marker(1);
                    do
                        p = Net8Server.readPacket(in);
                    while (!(p[4] == Net8Server.MARKER && p[10] == 2));
                    marker(2);
                    reply.reset();
                    error(0, 1013, "ORA-01013: user requested cancel of current operation");
                    sendReply();
                    broken = true;
                    return false;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return true;
            }
        }
        return true;
    }

    private void marker(int type) throws IOException {
        Net8Server.writePacket(os, Net8Server.MARKER, new byte[] {1, 0, (byte) type});
    }

    // ---- reading the request

    public boolean more() {
        return pos < msg.length;
    }

    public int ub1() {
        return msg[pos++] & 0xff;
    }

    public byte[] bytes(int n) {
        byte[] b = new byte[n];
        System.arraycopy(msg, pos, b, 0, n);
        pos += n;
        return b;
    }

    public long b() {
        int count = ub1();
        boolean negative = (count & 0x80) != 0;
        long v = 0;
        for (int i = 0; i < (count & 0x7f); i++)
            v = (v << 8) | ub1();
        return negative ? -v : v;
    }

    public byte[] clr() {
        int length = ub1();
        if (length != 0xfe)
            return bytes(length == 0xff ? 0 : length);
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        while ((length = ub1()) != 0)
            value.write(bytes(length), 0, length);
        return value.toByteArray();
    }

    public int int16be() {
        return (ub1() << 8) | ub1();
    }

    // ---- writing the reply

    public void out(int b) {
        reply.write(b);
    }

    public void outBytes(byte[] b) {
        reply.write(b, 0, b.length);
    }

    public void outB(long v) {
        long m = Math.abs(v);
        int count = 0;
        for (long t = m; t != 0; t >>>= 8)
            count++;
        out(v < 0 ? count | 0x80 : count);
        for (int i = count - 1; i >= 0; i--)
            out((int) (m >> (8 * i)));
    }

    public void outCLR(byte[] b) {
        if (b.length <= 64) {
            out(b.length);
            outBytes(b);
            return;
        }
        out(0xfe);
        for (int i = 0; i < b.length; i += 64) {
            int n = Math.min(64, b.length - i);
            out(n);
            reply.write(b, i, n);
        }
        out(0);
    }

    public void outInt16LE(int v) {
        out(v);
        out(v >> 8);
    }

    public void outInt32LE(int v) {
        outInt16LE(v);
        outInt16LE(v >> 16);
    }

    public void outInt16BE(int v) {
        out(v >> 8);
        out(v);
    }

    public void rpa() {
        out(8);
    }

    public void ok(int cursor) {
        error(cursor, 0, "");
    }

    public void error(int cursor, int code, String text) {
        out(4);
        outB(cursor);
        outB(0); // current row
        outB(code);
        outCLR(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the reply as Data packets of at most the SDU, each with its two data-flag bytes. */
    private void sendReply() throws IOException {
        byte[] data = reply.toByteArray();
        int offset = 0;
        do {
            int n = Math.min(sdu - 10, data.length - offset);
            byte[] body = new byte[2 + n];
            System.arraycopy(data, offset, body, 2, n);
            Net8Server.writePacket(os, Net8Server.DATA, body);
            offset += n;
        } while (offset < data.length);
        reply.reset();
    }
}
