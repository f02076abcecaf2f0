/*
 * Tests binding a package and running queries on its sections through one shared connection.
 * bind() sends BGNBND, one BNDSQLSTT for each statement (sections 1, 2, ...) and ENDBND. open()
 * opens a section with typed parameters, rows() joins the columns of each row with "|", and
 * endUnitOfWork() ends the transaction with a given type. The tests cover rows spread over several
 * query blocks, CLOB columns, commit and rollback seen in the data, and the SQLSTATE and code of
 * failures. Tests that change ic.queryBlockSize set it back to 32767.
 */
package com.obvivio.jdbc.db2.drda;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.db2util.UtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.DB2ImplResultSet;
import com.obvivio.jdbc.db2base.BaseClassUtility;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseParameter;
import com.obvivio.jdbc.db2base.BaseParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.drda.DrdaServer;

/** Bind a package, open and read queries on its sections, commit and roll back. */
class DRDAQueryTest {

    static DrdaServer server;
    /**
     * Opened in start() and used by every helper and test.
     */
    static DB2ImplConnection ic;

    @BeforeAll
    static void start() throws Exception {
        server = DrdaServer.start(0, "SAMPLE", "alice=secret");
        try (Connection h2 = DriverManager.getConnection(server.dbUrl)) {
            // Table T is filled by the PKGTX statements in commitAndRollbackAreSeenInTheData.
            h2.createStatement().execute("CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20))");
        }
        ic = (DB2ImplConnection) BaseClassUtility.getConnection("DB2").implConnection;
        Properties p = new Properties();
        p.setProperty("portNumber", Integer.toString(server.getPort()));
        p.setProperty("serverName", "127.0.0.1");
        p.setProperty("databaseName", "SAMPLE");
        p.setProperty("user", "alice");
        p.setProperty("password", "secret");
        ic.open(p);
    }

    @AfterAll
    static void stop() throws Exception {
        ic.close();
        server.close();
    }

    /**
     * The isolation is a parameter so that errorsComeBackWithSqlStateAndCode can pass "X".
     */
    static DRDABindRequest bindRequest(String pkg, String isolation) {
        DRDABindRequest b = new DRDABindRequest(ic, ic.comm, ic.comm.reader, ic.comm.writer,
            pkg, "NULLID", isolation, null, null, "", true);
        b.setPackageName(pkg);
        return b;
    }

    /** Binds the statements as sections 1, 2, ...; each "?" described as a parameter. */
    static void bind(String pkg, String... sql) throws Exception {
        DRDABindRequest b = bindRequest(pkg, "C");
        b.writeBGNBND();
        b.submitRequest();
        b.processReply(ic.warnings);
        try {
            for (int i = 0; i < sql.length; i++) {
                BaseParameters parms = null;
                // Counts the "?" marks: split with -1 keeps trailing empty pieces, so "a ? b ?"
                // gives 3 pieces and 2 parameters, each described as VARCHAR.
                for (int k = 0; k < sql[i].split("\\?", -1).length - 1; k++) {
                    // parms stays null for a statement with no "?".
                    if (parms == null)
                        parms = new BaseParameters();
                    parms.set(k + 1, new BaseParameter(Types.VARCHAR, BaseData.STRING, null));
                }
                b.writeBNDSQLSTT(sql[i], i + 1, parms);
                b.submitRequest();
                b.processReply(ic.warnings);
            }
        } finally {
            // ENDBND is sent even after a statement fails to bind; the request's exceptions are
            // cleared first, so that exchange starts without them.
            b.clearExceptions();
            b.writeENDBND(0);
            b.submitRequest();
            b.processReply(ic.warnings);
        }
    }

    static DRDAQueryStatementRequest open(String pkg, int section, Object... values) throws Exception {
        DRDAQueryStatementRequest q = new DRDAQueryStatementRequest(ic, ic.comm, ic.comm.reader,
            ic.comm.writer, new DRDAPkgNamCsn(ic.databaseName, "NULLID", pkg, section, null));
        q.parameterDescriptions = new BaseParameters();
        // Integer values become INTEGER parameters and anything else VARCHAR; for example,
        // open("PKGTX", 1, 2, "two") gives an INTEGER and a VARCHAR.
        for (Object v : values)
            q.parameterDescriptions.set(++q.numParams, v instanceof Integer
                ? new BaseParameter(Types.INTEGER, BaseData.INTEGER, v)
                : new BaseParameter(Types.VARCHAR, BaseData.STRING, v));
        q.openQuery(ic.warnings, ic.inAutoCommit, (short) 1);
        q.submitRequest();
        q.processReply(ic.warnings);
        return q;
    }

    /** The rows as "col1|col2|...". */
    static List<String> rows(DRDAQueryStatementRequest q) throws SQLException {
        DB2ImplResultSet rs = q.resultSetArray[0];
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            // The column count comes from the description sent with the open.
            for (int i = 1; i <= q.columnDescriptions.count(); i++)
                sb.append(i > 1 ? "|" : "").append(rs.getData(i, 0).getString(-1, ic.exceptions));
            rows.add(sb.toString());
        }
        return rows;
    }

    /**
     * As commitAndRollbackAreSeenInTheData shows, type 1 keeps the work (commit) and type 2
     * discards it (rollback).
     */
    static void endUnitOfWork(int type) throws SQLException {
        DRDATransactionRequest t = new DRDATransactionRequest(ic, ic.comm, ic.comm.reader, ic.comm.writer);
        t.submitRequest(type);
        t.processReply(ic.warnings);
    }

    @Test
    void bindsThenReadsRowsAcrossBlocks() throws Exception {
        bind("PKGROWS", "SELECT X, CONCAT('row ', X) FROM SYSTEM_RANGE(1, ?)");
        DRDAQueryStatementRequest q = open("PKGROWS", 1, 3);
        assertEquals(2, q.getResultType());
        assertEquals(Types.BIGINT, ((DRDAColumn) q.columnDescriptions.get(1)).type);
        assertEquals(List.of("1|row 1", "2|row 2", "3|row 3"), rows(q));
        assertFalse(q.isCursorOpen, "+100 ends the rows and the server closed the cursor");
        assertFalse(q.continuingQuery);

        // With a block size of 100, 250 rows cannot fit in one block, so the rest are fetched with
        // CNTQRY; the finally block restores the setting.
        ic.queryBlockSize = 100;
        try {
            q = open("PKGROWS", 1, 250);
            List<String> r = rows(q);
            assertEquals(250, r.size());
            assertEquals("250|row 250", r.get(249));
            assertTrue(q.continuingQuery, "the rows came in several blocks (CNTQRY)");
        } finally {
            ic.queryBlockSize = 32767;
        }
        endUnitOfWork(1);
    }

    @Test
    void readsLobsThroughExtdtaWithParameters() throws Exception {
        // REPEAT of "ab" X * 10000 times gives 20000 characters in row 1 and 40000 in row 2; the
        // third column is a null CLOB.
        bind("PKGLOB", "SELECT CAST(REPEAT(?, X * 10000) AS CLOB), X, CAST(NULL AS CLOB) FROM SYSTEM_RANGE(1, 2)");
        DRDAQueryStatementRequest q = open("PKGLOB", 1, "ab");
        DB2ImplResultSet rs = q.resultSetArray[0];
        for (int x = 1; x <= 2; x++) {
            assertTrue(rs.next());
            String clob = rs.getData(1, 0).getString(-1, ic.exceptions);
            assertEquals(x * 20000, clob.length());
            assertTrue(clob.startsWith("abab") && clob.endsWith("ab"));
            assertEquals(x, ((Number) rs.getData(2, 0).getObject()).intValue());
            assertTrue(rs.getData(3, 0).isNull());
        }
        assertFalse(rs.next());
        endUnitOfWork(1);
    }

    @Test
    void commitAndRollbackAreSeenInTheData() throws Exception {
        bind("PKGTX", "SELECT ID FROM FINAL TABLE (INSERT INTO T VALUES (?, ?))",
            "SELECT NAME FROM T WHERE ID >= ? ORDER BY ID");
        // Id 1 is inserted, then rolled back (2), so reading ids >= 0 returns nothing.
        assertEquals(List.of("1"), rows(open("PKGTX", 1, 1, "one")));
        endUnitOfWork(2);
        assertEquals(List.of(), rows(open("PKGTX", 2, 0)));

        // Id 2 is committed (1); the following rollback (2) has nothing to discard, so "two" is
        // read.
        assertEquals(List.of("2"), rows(open("PKGTX", 1, 2, "two")));
        endUnitOfWork(1);
        endUnitOfWork(2);
        assertEquals(List.of("two"), rows(open("PKGTX", 2, 0)));

        // closed while still open: CLSQRY with the commit chained
        ic.queryBlockSize = 32;
        DRDAQueryStatementRequest q = open("PKGTX", 1, 3, "three");
        ic.queryBlockSize = 32767;
        assertTrue(q.resultSetArray[0].next());
        assertTrue(q.isCursorOpen);
        // Closing the result set sends CLSQRY with the commit chained; "three" survives the
        // rollback that follows only because of that commit.
        q.chainCommit = true;
        q.resultSetArray[0].close();
        assertFalse(q.isCursorOpen);
        endUnitOfWork(2);
        assertEquals(List.of("two", "three"), rows(open("PKGTX", 2, 0)));
        endUnitOfWork(1);
    }

    @Test
    void errorsComeBackWithSqlStateAndCode() throws Exception {
        // The bind fails at BNDSQLSTT on the unknown table; bind() still sends ENDBND.
        SQLException e = assertThrows(SQLException.class, () -> bind("PKGERR", "SELECT * FROM NO_SUCH_TABLE"));
        assertEquals("42704", e.getSQLState());
        assertEquals(-204, e.getErrorCode());

        // The bind accepts the division; the error comes only when rows are read and X = 2 divides
        // by zero.
        bind("PKGERR", "SELECT 10 / (X - 2) FROM SYSTEM_RANGE(1, 3)");
        e = assertThrows(SQLException.class, () -> rows(open("PKGERR", 1)));
        assertEquals("22012", e.getSQLState());
        assertEquals(-802, e.getErrorCode());
        endUnitOfWork(2);

        // Isolation "X" is refused while BGNBND is being written, before anything is sent, with
        // reason 7072; writer.empty() discards what was written so the next request does not carry
        // it.
        UtilException u = assertThrows(UtilException.class, () -> bindRequest("PKGISO", "X").writeBGNBND());
        assertEquals(7072, u.getReason());
        ic.comm.writer.empty();

        // After PKGERR is dropped, opening its section fails, and a second drop fails when its
        // reply is processed.
        DRDABindRequest drop = bindRequest("PKGERR", "C");
        drop.writeDRPPKG();
        drop.submitRequest();
        drop.processReply(ic.warnings);
        e = assertThrows(SQLException.class, () -> open("PKGERR", 1));
        assertEquals("51002", e.getSQLState());
        assertEquals(-805, e.getErrorCode());
        drop.writeDRPPKG();
        drop.submitRequest();
        e = assertThrows(SQLException.class, () -> drop.processReply(ic.warnings));
        assertEquals(-204, e.getErrorCode());
    }
}
