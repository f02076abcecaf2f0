/*
 * Tests the Oracle connection's Net8 protocol against a server restarted in-process for each test.
 * The tests cover negotiated version and charsets, single function calls, a refused service, a
 * redirect, an oversized connect string, an XA branch from start to a second commit, and breaking
 * a running call. Connections come from the base connection factory, configured with host, port,
 * service and user properties. Calls go through callServer, which raises an SQLException carrying
 * the server's error code when a call fails.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.jdbc.db2base.BaseClassUtility;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.oracle.net8.OracleNet8Define;
import com.obvivio.jdbc.oracle.net8.TTIFUN_OJTATRAN;
import com.obvivio.jdbc.oracle.net8.TTIFUN_OROLLBACK;
import com.obvivio.jdbc.oracle.net8.TTIFUN_ORPC;
import com.obvivio.jdbc.oracle.net8.TTIFUN_OSES;

import java.sql.SQLException;
import java.util.Properties;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.net8.Net8Server;

class OracleNet8Test {

    Net8Server server;

    @BeforeEach
    void start() throws Exception {
        server = Net8Server.start(0, "XE");
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    /**
     * Takes the port as an argument so a test can also connect to a second, redirecting server.
     */
    static OracleImplConnection open(int port, String service, String user) throws SQLException {
        BaseConnection c = BaseClassUtility.getConnection("Oracle");
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("serviceName", service);
        p.setProperty("user", user);
        c.implConnection.open(p);
        return (OracleImplConnection) c.implConnection;
    }

    @Test
    void connectNegotiateAndSessionCalls() throws Exception {
        OracleImplConnection c = open(server.getPort(), "XE", "scott");
        assertEquals(Net8Server.VERSION, c.oracleServerVersionString);
        // The driver's numeric form of the server's version string.
        assertEquals(1102000400L, c.oracleServerVersion);
        assertEquals(873, c.currentOraCharset);
        assertEquals(871, c.originalReportedOraNCharset);
        // The negotiated transliterator decodes UTF-8: bytes C3 A9 give é, matching charset 873.
        assertEquals("h\u00e9", c.comm.transliterator.decode(new byte[] {'h', (byte) 0xc3, (byte) 0xa9}, 0, 3));
        short cursor = c.getCursorID();
        assertTrue(cursor > 0);
        // A second call returns the same id, so the cursor id is kept, not allocated again on each
        // call.
        assertEquals(cursor, c.getCursorID());

        c.callServer(new TTIFUN_ORPC());
        c.callServer(new TTIFUN_OROLLBACK());
        c.callServer(new TTIFUN_OSES("1", "1"));
        // The same session call with "99" as its first argument is rejected with code 22.
        SQLException e = assertThrows(SQLException.class, () -> c.callServer(new TTIFUN_OSES("99", "1")));
        assertEquals(22, e.getErrorCode());
        c.close();
    }

    @Test
    void refuseRedirectAndLongConnectString() throws Exception {
        SQLException e = assertThrows(SQLException.class, () -> open(server.getPort(), "NOPE", "scott"));
        assertEquals(7100, e.getErrorCode());
        // The refusal message names the requested service.
        assertTrue(e.getMessage().contains("NOPE"), e.getMessage());

        // A second server that redirects clients to the first; the open below only succeeds if the
        // driver follows the redirect.
        Net8Server front = Net8Server.start(0, "XE");
        front.setRedirect("127.0.0.1", server.getPort());
        try {
            open(front.getPort(), "XE", "scott").close();
        } finally {
            front.close();
        }

        // Over 229 bytes the connect string goes in its own Data packet, and it is longer than
        // the SDU, so it spans several.
        StringBuilder user = new StringBuilder();
        // Appends "someone" (7 characters) 1286 times, giving a 9002-character user name.
        while (user.length() < 9000)
            user.append("someone");
        open(server.getPort(), "XE", user.toString()).close();
    }

    /**
     * Format 77, global id {1, 2, n} and qualifier {9}, so each n gives a distinct branch.
     */
    static Xid xid(final int n) {
        return new Xid() {
            public int getFormatId() { return 77; }
            public byte[] getGlobalTransactionId() { return new byte[] {1, 2, (byte) n}; }
            public byte[] getBranchQualifier() { return new byte[] {9}; }
        };
    }

    /**
     * FUNCode picks which function the same request class sends: branch start and end, or prepare
     * and commit.
     */
    static TTIFUN_OJTATRAN xa(OracleImplConnection c, int fun, byte op, int flags, Xid xid) {
        TTIFUN_OJTATRAN t = new TTIFUN_OJTATRAN(c);
        t.FUNCode = fun;
        t.setInfo(op, 60, flags, null, xid);
        return t;
    }

    @Test
    void xaPrepareCommitAndUnknownXid() throws Exception {
        OracleImplConnection c = open(server.getPort(), "XE", "scott");
        int startEnd = OracleNet8Define.FUN_OJTASTARTEND, tran = OracleNet8Define.FUN_OJTATRAN;
        // The branch is started and ended before it is prepared.
        c.callServer(xa(c, startEnd, OracleNet8Define.JTA_OP_START, 0, xid(1)));
        c.callServer(xa(c, startEnd, OracleNet8Define.JTA_OP_END, 0, xid(1)));
        TTIFUN_OJTATRAN prepare = xa(c, tran, OracleNet8Define.JTA_OP_PREPARE, 0, xid(1));
        c.callServer(prepare);
        // xaRet is 0 when the XA operation succeeds.
        assertEquals(0, prepare.xaRet);
        TTIFUN_OJTATRAN commit = xa(c, tran, OracleNet8Define.JTA_OP_COMMIT, 0, xid(1));
        c.callServer(commit);
        assertEquals(0, commit.xaRet);

        // committed: the branch is gone
        TTIFUN_OJTATRAN again = xa(c, tran, OracleNet8Define.JTA_OP_COMMIT, 0, xid(1));
        SQLException e = assertThrows(SQLException.class, () -> c.callServer(again));
        assertEquals(24756, e.getErrorCode());
        // -4 equals XAException.XAER_NOTA; callServer also throws with code 24756.
        assertEquals(-4, again.xaRet);
        c.close();
    }

    @Test
    void breakDuringCall() throws Exception {
        OracleImplConnection c = open(server.getPort(), "XE", "scott");
        // Each call now waits 5 s on the server, and the thread below cancels from outside after
        // 300 ms.
        server.callDelayMillis = 5000;
        Thread breaker = new Thread(() -> {
            try {
                Thread.sleep(300);
                c.cancel();
            } catch (Exception e) {
            }
        });
        breaker.start();
        long t = System.currentTimeMillis();
        SQLException e = assertThrows(SQLException.class, () -> c.callServer(new TTIFUN_ORPC()));
        assertEquals("HY008", e.getSQLState());
        assertEquals(1013, e.getErrorCode());
        // Finishing in under 4 s shows the call ended on the break, not after the 5 s delay.
        assertTrue(System.currentTimeMillis() - t < 4000);
        // The pending cancel is cleared once the break has been handled.
        assertFalse(c.cancelPending);

        // a break on a call whose reply is not read: the handshake is done before the next request
        c.NSPTDAPacket.appendTTISubPacket(new TTIFUN_ORPC());
        c.NSPTDAPacket.sendRequestNoReply();
        c.cancel();
        c.callServer(new TTIFUN_OROLLBACK());
        assertFalse(c.cancelPending);

        // a break while no call runs is cleared before the next request
        server.callDelayMillis = 0;
        c.cancel();
        c.callServer(new TTIFUN_OROLLBACK());
        assertFalse(c.cancelPending);
        c.close();
    }
}
