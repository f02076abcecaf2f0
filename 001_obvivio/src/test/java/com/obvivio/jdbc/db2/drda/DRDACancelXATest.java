/*
 * Tests query cancelling and XA branches over DRDA. start() runs a DRDA test server, creates table
 * XT through the server's own JDBC URL, opens one plain connection (ic) and one XA connection
 * (xa), and binds package PKGXA with three sections. run() opens one section with integer
 * parameters and reads column 1. ids() reads the table through ic, so a test can see only what
 * xa's branches have committed. Both connections and the package are shared by all tests, and the
 * tests leave no XA branch open when they end.
 */
package com.obvivio.jdbc.db2.drda;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.DB2ImplResultSet;
import com.obvivio.jdbc.db2base.BaseClassUtility;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseParameter;
import com.obvivio.jdbc.db2base.BaseParameters;
import com.obvivio.jdbcx.db2.DB2Xid;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.drda.DrdaServer;

/** Cancel a running query; XA branches through DRDASyncRequest. */
class DRDACancelXATest {

    /**
     * Started once in start() and closed in stop(); every connection in this class logs in to it.
     */
    static DrdaServer server;
    /**
     * ic binds the package, reads through ids() and is the one that gets cancelled; xa is opened
     * with isXAImplConn set and carries the branches.
     */
    static DB2ImplConnection ic, xa;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port, which connect() reads back with getPort(); the
        // third argument is the one user=password login it accepts.
        server = DrdaServer.start(0, "SAMPLE", "alice=secret");
        // The table is created directly in the server's database before any bind, so the
        // statements bound below can resolve XT.
        try (Connection h2 = DriverManager.getConnection(server.dbUrl)) {
            h2.createStatement().execute("CREATE TABLE XT(ID INT PRIMARY KEY)");
        }
        ic = connect(false);
        xa = connect(true);
        // Bind request on ic for package PKGXA in collection NULLID with isolation "C".
        DRDABindRequest b = new DRDABindRequest(ic, ic.comm, ic.comm.reader, ic.comm.writer,
            "PKGXA", "NULLID", "C", null, null, "", true);
        b.setPackageName("PKGXA");
        // Array index i becomes section i + 1, the number run() and the tests use: 1 inserts an id
        // and returns it, 2 lists the ids in order, 3 counts a 100000 x 100000 cross join (10^10
        // rows), long enough to be cancelled.
        String[] sql = {"SELECT ID FROM FINAL TABLE (INSERT INTO XT VALUES (?))", "SELECT ID FROM XT ORDER BY ID",
            "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B"};
        // Only section 1 has a parameter, the integer it inserts.
        BaseParameters p = new BaseParameters();
        p.set(1, new BaseParameter(Types.INTEGER, BaseData.INTEGER, null));
        // BGNBND, each BNDSQLSTT and ENDBND are written, sent and answered one at a time, in that
        // order.
        b.writeBGNBND();
        send(b);
        for (int i = 0; i < sql.length; i++) {
            b.writeBNDSQLSTT(sql[i], i + 1, i == 0 ? p : null);
            send(b);
        }
        b.writeENDBND(0);
        send(b);
    }

    /**
     * Replies are processed into ic's warnings even when the request belongs to xa, as the
     * local-transaction part of branchesCommitAndRollBack does.
     */
    static void send(DRDARequest r) throws SQLException {
        r.submitRequest();
        r.processReply(ic.warnings);
    }

    static DB2ImplConnection connect(boolean isXA) throws SQLException {
        DB2ImplConnection c = (DB2ImplConnection) BaseClassUtility.getConnection("DB2").implConnection;
        // The flag is set before open() so that the login already sees it;
        // branchesCommitAndRollBack expects the XA manager level this login negotiates.
        c.isXAImplConn = isXA;
        Properties p = new Properties();
        p.setProperty("portNumber", Integer.toString(server.getPort()));
        p.setProperty("serverName", "127.0.0.1");
        p.setProperty("databaseName", "SAMPLE");
        p.setProperty("user", "alice");
        p.setProperty("password", "secret");
        c.open(p);
        return c;
    }

    @AfterAll
    static void stop() throws Exception {
        ic.close();
        xa.close();
        server.close();
    }

    /** Opens section 1 (insert id), 2 (the ids) or 3 (long) of PKGXA and reads its rows. */
    static List<String> run(DB2ImplConnection c, int section, Integer... id) throws SQLException {
        // The section is addressed by database name, collection NULLID, package PKGXA and section
        // number.
        DRDAQueryStatementRequest q = new DRDAQueryStatementRequest(c, c.comm, c.comm.reader,
            c.comm.writer, new DRDAPkgNamCsn(c.databaseName, "NULLID", "PKGXA", section, null));
        q.parameterDescriptions = new BaseParameters();
        // numParams is pre-incremented, so parameters are numbered from 1; with no ids, as for
        // sections 2 and 3, nothing is described.
        for (Integer v : id)
            q.parameterDescriptions.set(++q.numParams, new BaseParameter(Types.INTEGER, BaseData.INTEGER, v));
        // The rows can only be read after the open is written, sent and its reply processed, which
        // fills resultSetArray[0].
        q.openQuery(c.warnings, c.inAutoCommit, (short) 1);
        q.submitRequest();
        q.processReply(c.warnings);
        DB2ImplResultSet rs = q.resultSetArray[0];
        List<String> rows = new ArrayList<String>();
        // Each next() moves one row; column 1 is read as a string.
        while (rs.next())
            rows.add(rs.getData(1, 0).getString(-1, c.exceptions));
        return rows;
    }

    static List<String> ids() throws SQLException {
        // Reads through ic, never xa, so uncommitted work in an XA branch is not visible here.
        return run(ic, 2);
    }

    @Test
    void cancelEndsTheRunningQuery() throws Exception {
        // The long query runs on a pool thread so this thread is free to cancel it.
        CompletableFuture<List<String>> query = CompletableFuture.supplyAsync(() -> {
            try {
                return run(ic, 3);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
        // A cancel is sent every 300 ms until the query ends, so a cancel that arrives before the
        // query has reached the server does not leave the test waiting.
        while (!query.isDone()) {
            Thread.sleep(300);
            ic.cancel();
        }
        // join() wraps the failure in a CompletionException whose cause is the RuntimeException
        // from the lambda, whose cause is the SQLException; hence the two getCause() calls.
        Throwable e = assertThrows(Exception.class, query::join).getCause().getCause();
        assertEquals(6078, ((SQLException) e).getErrorCode());
        assertEquals("HY008", ((SQLException) e).getSQLState());
        // A query on the same connection after the cancel shows that ic is still usable.
        assertNotNull(ids(), "the connection goes on after the cancel");

        // The real token is saved and put back in finally, so later cancels on ic use it.
        byte[] token = ic.cancelToken;
        ic.cancelToken = "ZZ-NOPE!".getBytes();
        try {
            // With the wrong token, the cancel request itself fails with error code 7090.
            assertEquals(7090, assertThrows(SQLException.class, ic::cancel).getErrorCode());
        } finally {
            ic.cancelToken = token;
        }
    }

    @Test
    void branchesCommitAndRollBack() throws Exception {
        assertEquals(7, xa.comm.XAMGRLevel, "EXCSAT asked for the XA manager");
        DB2Xid x1 = new DB2Xid(7, "gtrid-1".getBytes(), "bq".getBytes());
        xa.xaStart(x1, XAResource.TMNOFLAGS);
        assertEquals(List.of("1"), run(xa, 1, 1));
        xa.xaEnd(x1, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, xa.xaPrepare(x1));
        // A prepared but uncommitted branch is listed by recover.
        assertTrue(Arrays.asList(xa.xaRecover()).contains(x1), "prepared, so recovered");
        // Before the commit, ic does not see the id inserted in the branch.
        assertFalse(ids().contains("1"));
        xa.xaCommit(x1, false);
        assertEquals(0, xa.xaRecover().length);
        assertTrue(ids().contains("1"));

        // one phase; rolled back before and after prepare
        DB2Xid x2 = new DB2Xid(7, "gtrid-2".getBytes(), "bq".getBytes());
        // The same xid is reused because each pass ends its branch: i = 2 is committed in one
        // phase, i = 3 rolled back without prepare, i = 4 prepared and then rolled back, so only 2
        // joins 1.
        for (int i = 2; i <= 4; i++) {
            xa.xaStart(x2, XAResource.TMNOFLAGS);
            run(xa, 1, i);
            xa.xaEnd(x2, XAResource.TMSUCCESS);
            if (i == 2)
                xa.xaCommit(x2, true);
            else {
                if (i == 4)
                    xa.xaPrepare(x2);
                xa.xaRollback(x2);
            }
        }
        assertEquals(List.of("1", "2"), ids());

        // the local transaction of the XA connection (XID -1)
        DRDATransactionRequest t = new DRDATransactionRequest(xa, xa.comm, xa.comm.reader, xa.comm.writer);
        // Ids 5 and 6 are inserted outside any branch, into xa's local transaction: the rollback
        // drops 5 and the commit keeps 6.
        run(xa, 1, 5);
        t.rollBackXA();
        send(t);
        run(xa, 1, 6);
        t.commitXA();
        send(t);
        assertEquals(List.of("1", "2", "6"), ids());

        // the sync log's net name: the local address in hex, '.', the port bytes, blanks
        byte[] netName = new DRDASyncLog(xa, x1).getNetName(xa);
        String name = xa.comm.SingleByteServerTransliterator.decode(netName, 0, netName.length);
        // The pattern allows any 8 hex digits for the address but fixes the text after the dot.
        assertTrue(name.matches("[0-9a-f]{8}\\.c350    "), name);
    }

    @Test
    void serverXaErrorsReachTheCaller() throws Exception {
        // A branch with an empty qualifier, used only for the error cases.
        DB2Xid x = new DB2Xid(7, "gtrid-9".getBytes(), new byte[0]);
        // Committing an xid the server never saw gives XAER_NOTA.
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> xa.xaCommit(x, false)).errorCode);
        xa.xaStart(x, XAResource.TMNOFLAGS);
        // Starting the same xid a second time gives XAER_DUPID.
        assertEquals(XAException.XAER_DUPID, assertThrows(XAException.class, () -> xa.xaStart(x, XAResource.TMNOFLAGS)).errorCode);
        // Preparing a branch that was started but never ended gives XAER_PROTO.
        assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> xa.xaPrepare(x)).errorCode);
        // Rolling back leaves xa with no open branch for the other tests.
        xa.xaRollback(x);
    }
}
