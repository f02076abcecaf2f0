/*
 * Runs OracleImplDDBulkLoad end to end against a local Net8Server and checks the outcome by
 * reading the server's H2 in-memory database over a second JDBC connection. Before each test a
 * fresh server, the EMP table and an opened OracleImplConnection are set up, and stop closes them
 * in reverse order. The tests cover a load split over several buffers, a table in its own schema,
 * bad rows within and past the error tolerance, a row limit, a timeout that cancels the call, and
 * a load held open in non-autocommit statement mode until it is finished by hand.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.jdbc.db2base.BaseClassUtility;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.oraclebase.BaseBulkReader;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.net8.Net8Server;

class OracleDDBulkLoadTest {

    Net8Server server;
    Connection db;
    OracleImplConnection c;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server take a free port, and the H2 URL is keyed on that port so it
        // opens the same named in-memory database; DB_CLOSE_DELAY=-1 keeps that database alive
        // while connections come and go.
        server = Net8Server.start(0, "XE");
        // the stand-in's tables: its embedded database, looked at directly
        db = DriverManager.getConnection("jdbc:h2:mem:net8_" + server.getPort() + ";DB_CLOSE_DELAY=-1");
        db.createStatement().execute("CREATE TABLE EMP (ID INT NOT NULL, NAME VARCHAR(8), PAY NUMERIC(10,2), HIRED DATE)");
        BaseConnection bc = BaseClassUtility.getConnection("Oracle");
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(server.getPort()));
        p.setProperty("serviceName", "XE");
        p.setProperty("user", "scott");
        bc.implConnection.open(p);
        c = (OracleImplConnection) bc.implConnection;
    }

    @AfterEach
    void stop() throws Exception {
        c.close();
        db.close();
        server.close();
    }

    /**
     * Row i (0-based) is ID i+1, name "n"+(i+1), pay -12.5+i and day 1+i%9, so rows(7) ends with
     * 7, n7, -6.50 and 1997-02-07; the modulo keeps the day one digit for the "1997-02-0" prefix.
     */
    static BaseBulkReader rows(int n) {
        Object[][] rows = new Object[n][];
        for (int i = 0; i < n; i++)
            rows[i] = new Object[] {i + 1, "n" + (i + 1), new BigDecimal("-12.5").add(BigDecimal.valueOf(i)), "1997-02-0" + (1 + i % 9)};
        return new BaseBulkReader(rows);
    }

    /**
     * Each row is rendered as "id name pay date;" in ID order, so split(";").length counts the
     * loaded rows.
     */
    String table() throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM EMP ORDER BY ID")) {
            while (rs.next())
                sb.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getBigDecimal(3))
                        .append(' ').append(rs.getDate(4)).append(';');
        }
        return sb.toString();
    }

    OracleImplDDBulkLoad load(long batchSize) {
        OracleImplDDBulkLoad load = new OracleImplDDBulkLoad(c);
        load.setTableName("emp");
        load.setBatchSize(batchSize);
        return load;
    }

    @Test
    void loadInSeveralBuffers() throws Exception {
        // With a batch size of 3, seven rows go as buffers of 3, 3 and 1, so the count of 7 also
        // proves the last partial buffer is sent.
        OracleImplDDBulkLoad load = load(3);
        assertEquals(7, load.load(rows(7)));
        assertEquals(7, load.rowsInserted);
        String t = table();
        assertTrue(t.startsWith("1 n1 -12.50 1997-02-01;2 n2 -11.50 1997-02-02;"), t);
        assertTrue(t.endsWith("7 n7 -6.50 1997-02-07;"), t);
        // An empty reader loads nothing and returns 0 without error.
        assertEquals(0, load.load(rows(0)));

        load.reset(); // describes the next table again
        load.setTableName("NOPE");
        assertEquals(6167, assertThrows(SQLException.class, () -> load.load(rows(1))).getErrorCode());

        db.createStatement().execute("CREATE SCHEMA HR; CREATE TABLE HR.EMP (ID INT, NAME VARCHAR(8))");
        load.reset();
        load.setTableName("hr.emp"); // described in its own schema, not as the EMP above
        assertEquals(1, load.load(new BaseBulkReader(new Object[][] {{8, "hr"}})));
        try (ResultSet rs = db.createStatement().executeQuery("SELECT ID, NAME FROM HR.EMP")) {
            assertTrue(rs.next());
            assertEquals("hr", rs.getString(2));
        }
    }

    @Test
    void badRowsWithinAndPastTolerance() throws Exception {
        OracleImplDDBulkLoad load = load(100);
        StringWriter log = new StringWriter();
        load.setLogWriter(log);
        load.setErrorTolerance(1);
        BaseBulkReader reader = new BaseBulkReader(new Object[][] {
            {1, "a", 1, null}, {2, "too long a name", 2, null}, {3, "c", 3, null}});
        // With a tolerance of 1, row 2's name is longer than VARCHAR(8) and is rejected, counted
        // once and recorded by its reader number, while rows 1 and 3 are still inserted.
        assertEquals(2, load.load(reader));
        assertEquals(1, load.errorCount);
        assertEquals(2L, load.discardList.get(0));
        assertTrue(log.toString().startsWith("Row 2: Column NAME: value too large"), log.toString());
        assertEquals("1 a 1.00 null;3 c 3.00 null;", table());

        // Counts are cleared at the start of each load, so this reader starts again from zero
        // failures; once its failures pass the tolerance of 1 the load throws, and even the valid
        // row 5 never reaches the table.
        BaseBulkReader bad = new BaseBulkReader(new Object[][] {{4, "d", "x", null}, {5, "e", 5, null}, {null, "f", 6, null}});
        SQLException e = assertThrows(SQLException.class, () -> load.load(bad));
        assertEquals(6175, e.getErrorCode());
        assertTrue(log.toString().contains("Row 1: Column PAY: not a number: x"), log.toString());
        assertTrue(log.toString().endsWith("Error tolerance limit exceeded.\n"));
        assertEquals("1 a 1.00 null;3 c 3.00 null;", table()); // the load was aborted
    }

    @Test
    void rowLimitWithRowsLeft() throws Exception {
        // A limit of 2 on a five-row reader inserts exactly 2 rows, leaves a warning for the
        // unread rows, and still finishes the direct-path load.
        OracleImplDDBulkLoad load = load(2);
        load.setRowLimit(2);
        assertEquals(2, load.load(rows(5)));
        assertEquals(6173, load.publicWarnings.get().getErrorCode());
        assertEquals(2, table().split(";").length);
        assertFalse(load.m_prepared, "the load was finished");
    }

    @Test
    void aLoadTheServerHoldsPastItsTimeoutIsCancelled() throws Exception {
        // Each server call is held for 3000 ms, past the 1-second timeout, so the load fails and
        // the connection records the cancel; with the delay removed, the same connection loads
        // again.
        server.callDelayMillis = 3000;
        OracleImplDDBulkLoad load = load(10);
        load.setTimeout(1);
        assertEquals(6161, assertThrows(SQLException.class, () -> load.load(rows(2))).getErrorCode());
        assertTrue(c.bulkLoadCancelled);
        server.callDelayMillis = 0;
        load.setTimeout(0);
        assertEquals(2, load.load(rows(2)), "the break was answered; the connection goes on");
    }

    @Test
    void parameterBatchModeKeepsTheLoadUntilLater() throws Exception {
        // With autocommit off and the load built on a statement, the load is parked on the
        // connection and its rows stay uncommitted until directPathFinish is called.
        c.connection.exposedAutoCommitMode = false;
        OracleImplDDBulkLoad load = new OracleImplDDBulkLoad(new OracleImplStatement(c, "insert into emp values (?,?,?,?)"));
        load.setTableName("EMP");
        assertEquals(3, load.load(rows(3)));
        assertSame(load, c.savedBulkLoad);
        assertEquals("", table()); // not yet committed
        load.directPathFinish((byte) 2);
        assertEquals(3, table().split(";").length);
    }
}
