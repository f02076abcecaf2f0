/*
 * Tests the DRDA login exchange against a test server with three accounts, one of them named after
 * the user the JVM runs as. connect() builds the login properties from the mechanism, the user,
 * the password and any further name/value pairs, then opens a fresh connection. The tests check
 * that each security mechanism logs in and negotiates the same server attributes, that mechanism 5
 * changes a password, which logins are refused and with what message, and what happens when the
 * server's mechanism set is narrowed. The server and its mutable accounts and mechanism set are
 * shared by all tests.
 */
package com.obvivio.jdbc.db2.drda;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.BaseClassUtility;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.drda.DrdaServer;

/** The login (EXCSAT, ACCSEC, SECCHK, ACCRDB) against the DRDA stand-in. */
class DRDALoginTest {

    static DrdaServer server;

    @BeforeAll
    static void start() throws Exception {
        // The account named after user.name gives the mechanism 4 login with an empty password an
        // existing user to resolve to.
        server = DrdaServer.start(0, "SAMPLE", "alice=secret", "bob=old",
            System.getProperty("user.name") + "=unused");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static DB2ImplConnection connect(String mechanism, String user, String password, String... more)
        throws SQLException {
        DB2ImplConnection ic = (DB2ImplConnection) BaseClassUtility.getConnection("DB2").implConnection;
        Properties p = new Properties();
        p.setProperty("serverName", "127.0.0.1");
        p.setProperty("portNumber", Integer.toString(server.getPort()));
        p.setProperty("databaseName", "SAMPLE");
        p.setProperty("user", user);
        p.setProperty("password", password);
        p.setProperty("securityMechanism", mechanism);
        // Extra arguments are read as name, value pairs; because they are set last, a pair such as
        // databaseName overrides the default above.
        for (int i = 0; i < more.length; i += 2)
            p.setProperty(more[i], more[i + 1]);
        ic.open(p);
        return ic;
    }

    @Test
    void logsInWithEachMechanism() throws Exception {
        // The same credentials work with each mechanism; only 13 turns on data encryption.
        for (String m : new String[] {"3", "4", "7", "9", "13"}) {
            DB2ImplConnection ic = connect(m, "alice", "secret");
            DRDACommunication comm = ic.comm;
            assertEquals(m.equals("13"), comm.encryptData, m);
            // Every mechanism has to negotiate the same levels, server identity and code pages.
            assertEquals(7, comm.SQLAMLevel);
            assertEquals(5, comm.CMNTCPIPLevel);
            assertEquals("QDB2/JVM", comm.ServerClassName);
            assertEquals("SQL11050", comm.ServerProductID);
            assertEquals(11, comm.serverMajorVersion);
            assertEquals(5, comm.serverMinorVersion);
            assertEquals("QTDSQLJVM", comm.ServerTypDefname);
            assertEquals(1208, comm.sbcs);
            assertEquals(1200, comm.dbcs);
            assertTrue(comm.isUnicodeDB);
            // The cancel host and port reported after login equal the address that was dialled.
            assertEquals("127.0.0.1", ic.cancelHost);
            assertEquals(Integer.toString(server.getPort()), ic.cancelPort);
            assertEquals(8, ic.cancelToken.length);
            ic.close();
        }
        // 4 sends the user the program runs as
        DB2ImplConnection ic = connect("4", "alice", "");
        assertEquals(System.getProperty("user.name"), ic.user);
        ic.close();

        // 5 changes the password
        connect("5", "bob", "old", "newPassword", "new").close();
        connect("3", "bob", "new").close();
        SQLException e = assertThrows(SQLException.class, () -> connect("3", "bob", "old"));
        assertTrue(e.getMessage().contains("password is invalid"), e.getMessage());
    }

    @Test
    void refusesWrongLogins() {
        // wrong password, clear and encrypted: 7037 with its reason
        for (String m : new String[] {"3", "9"}) {
            SQLException e = assertThrows(SQLException.class, () -> connect(m, "alice", "wrong"));
            assertEquals("Login to database SAMPLE failed: The password is invalid.", e.getMessage());
            assertEquals("28000", e.getSQLState());
        }
        SQLException e = assertThrows(SQLException.class, () -> connect("7", "nobody", "secret"));
        assertEquals("Login to database SAMPLE failed: The user ID is invalid.", e.getMessage());

        // a database the server does not have
        e = assertThrows(SQLException.class, () -> connect("3", "alice", "secret", "databaseName", "OTHER"));
        assertEquals("Database OTHER was not found.", e.getMessage());
    }

    @Test
    void refusedMechanismGives7108() {
        // The server's mechanism set is shared, so it is narrowed only for this test and restored
        // in finally.
        server.mechanisms.remove(7);
        server.mechanisms.remove(4);
        try {
            for (String m : new String[] {"7", "4"}) {
                SQLException e = assertThrows(SQLException.class, () -> connect(m, "alice", "secret"));
                assertEquals("The server does not accept the security mechanism.", e.getMessage());
                assertEquals("08000", e.getSQLState());
            }
        } finally {
            server.mechanisms.add(7);
            server.mechanisms.add(4);
        }
    }
}
